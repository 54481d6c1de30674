/*
 * One process-wide instance holds five public link settings, read from a private SharedPreferences
 * file when the instance is built. Callers change the fields directly, and only persist writes
 * them back, all five at once.
 */
package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The link settings that {@link DeviceConnection} and {@link TerminalProtocol} use. They are
 * loaded from this store's preferences when it is first made; {@link #persist()} keeps them for
 * the next start. Until then they are the defaults of the SDK's Configuration.
 */
public class ConfigStore {
    private static final String PREFS = "app.codec.ConfigStore";
    private static ConfigStore instance = null;

    /**
     * The link's mode, the name that {@link DeviceConnection} matches.
     */
    public String mode;
    /**
     * Server address and port of the TCP link.
     */
    public String host;
    public int port;
    /**
     * Address of the Bluetooth device.
     */
    public String btAddress;
    /**
     * Read timeout in milliseconds; a long command extends it while it runs.
     */
    public int timeout;

    private final SharedPreferences prefs;

    private ConfigStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mode = prefs.getString("mode", "");
        host = prefs.getString("host", "");
        // Keys that were never stored fall back to empty strings, port 10297 and a 2000 ms
        // timeout.
        port = prefs.getInt("port", 10297);
        btAddress = prefs.getString("btAddress", "");
        timeout = prefs.getInt("timeout", 2000);
    }

    /**
     * The context is used only by the first call; later calls return the same instance.
     */
    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    /**
     * Keeps the current settings for the next start.
     */
    public void persist() {
        // apply() queues the write in the background and returns without waiting for it to finish.
        prefs.edit()
                .putString("mode", mode)
                .putString("host", host)
                .putInt("port", port)
                .putString("btAddress", btAddress)
                .putInt("timeout", timeout)
                .apply();
    }
}
