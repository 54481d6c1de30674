/*
 * Keeps one shared set of connection settings for the reader: the communication type, server
 * address and port, Bluetooth address and receive timeout. The first getInstance call builds the
 * object, keeps that call's Context, and reads any saved values from SharedPreferences over the
 * field defaults. Later calls return the same object and ignore their Context. save writes the
 * fields back to the preferences and copies them into the shared ConfigStore before asking it to
 * persist, so load must have run first; the constructor guarantees this.
 */
package com.weltavel.mpos.pax.d180;

import android.content.Context;
import android.content.SharedPreferences;

import app.codec.ConfigStore;

public class Configuration {
    /**
     * Decoded once when the class loads. Index 1 is the preferences file name, indexes 0 and 2 to
     * 5 are preference keys, and indexes 6 to 8 are the initial values of the string fields below.
     */
    private static final String[] lookupKeys = de(new String[]{"",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""});
    private ConfigStore cfg;
    public String commType = lookupKeys[8];
    public String serverAddr = lookupKeys[7];
    public int serverPort = 10297;
    public String bluetoothMac = lookupKeys[6];
    public int receiveTimeout = 2000;

    private static Configuration instance = null;
    Context context;

    private Configuration(Context context){
        this.cfg = ConfigStore.getInstance(context);
        this.context = context;
        load();
    }

    public static Configuration getInstance(Context context){
        if (instance == null)
            instance = new Configuration(context);
        return instance;
    }

    private SharedPreferences settings;

    public void load()
    {
        // load assigns the settings object that save later uses. Each read falls back to the
        // field's current value when the key has never been stored.
        settings = context.getSharedPreferences(lookupKeys[1], Context.MODE_PRIVATE);
        commType = settings.getString(lookupKeys[2], commType);
        serverAddr = settings.getString(lookupKeys[3], serverAddr);
        serverPort = settings.getInt(lookupKeys[0], serverPort);
        receiveTimeout = settings.getInt(lookupKeys[5], receiveTimeout);
        bluetoothMac = settings.getString(lookupKeys[4], bluetoothMac);
    }

    public void save()
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(lookupKeys[2], commType);
        editor.putString(lookupKeys[3], serverAddr);
        editor.putInt(lookupKeys[0], serverPort);
        editor.putInt(lookupKeys[5], receiveTimeout);
        editor.putString(lookupKeys[4], bluetoothMac);
        editor.commit();
        // The values are copied into the ConfigStore only after the preferences commit, so a save
        // leaves both stores holding the same values.
        cfg.mode = commType;
        cfg.host = serverAddr;
        cfg.port = serverPort;
        cfg.btAddress = bluetoothMac;
        cfg.timeout = receiveTimeout;
        this.cfg.persist();
    }

    // XOR-decodes obfuscated strings with a repeating five-step key
    private static String[] de(String[] ss) {
        String[] data = new String[ss.length];
        for (int i = 0; i < ss.length; i++) {
            char[] chars = ss[i].toCharArray();
            int key = 0;
            int j = 0;
            while (j < chars.length) {
                int k = j;
                while (true) {
                    // The key index restarts at zero for each string and advances once per
                    // character, so character k takes the XOR value chosen by k mod 5. For
                    // example, character 7 uses the branch for remainder 2.
                    chars[k] = (char) (chars[k] ^ ((key % 5 != 0) ? ((key % 5 != 1) ? ((key % 5 != 2) ? ((key % 5 != 3) ? '$' : ')') : '\f') : '@') : '\021'));
                    k++;
                    key++;
                    j = k;
                    if (j >= chars.length)
                        break;
                }
            }
            data[i] = new String(chars).intern();
        }
        return data;
    }
}
