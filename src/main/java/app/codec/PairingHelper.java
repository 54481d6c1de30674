/*
 * One changed flag is shared under this object's monitor. reset clears it, and bondChanged sets it
 * and wakes waiters. waitForBond returns once the device is bonded, the deadline passes, or a
 * change has left the device unbonded.
 */
package app.codec;

import android.bluetooth.BluetoothDevice;

/**
 * Lets {@link DeviceConnection} wait until a device that it asked to pair is bonded.
 * {@link PairReceiver} wakes it when the bond state changes.
 */
class PairingHelper {
    private boolean changed;

    synchronized void reset() {
        changed = false;
    }

    synchronized void bondChanged() {
        changed = true;
        notifyAll();
    }

    /**
     * Waits until the device is bonded, its bonding has failed or the time is up.
     * @param timeout The longest wait in milliseconds.
     * @param device The device being paired.
     * @throws InterruptedException If the wait is interrupted.
     */
    synchronized void waitForBond(int timeout, BluetoothDevice device) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            long left = deadline - System.currentTimeMillis();
            // BOND_NONE counts as failure only after bondChanged has run, so a device that reports
            // no bond before any state change keeps the wait going.
            if (left <= 0 || (changed && device.getBondState() == BluetoothDevice.BOND_NONE))
                return;
            // wait releases the monitor so bondChanged can run; after any wakeup the loop rechecks
            // the bond state and the time left.
            wait(left);
        }
    }
}
