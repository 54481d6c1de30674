/*
 * Looks up a public no-argument method named createBond on the given class, invokes it on device
 * and unboxes the Boolean it returns.
 */
package app.codec;

/**
 * Calls methods that an object's public type may not show.
 */
class ReflectUtil {
    /**
     * Asks a Bluetooth device to start bonding.
     * @param type The device's class.
     * @param device The device.
     * @return {@code true} if the bonding started.
     * @throws Exception If the call fails.
     */
    static boolean createBond(Class<?> type, Object device) throws Exception {
        return (Boolean) type.getMethod("createBond").invoke(device);
    }
}
