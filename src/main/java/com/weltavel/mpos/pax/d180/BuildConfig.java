package com.weltavel.mpos.pax.d180;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = -1;
    public static final String APPLICATION_ID = de("");
    public static final String BUILD_TYPE = de("");
    public static final String FLAVOR = "";
    public static final String VERSION_NAME = "";

    // XOR-decodes an obfuscated string with a repeating five-step key
    private static String de(String s){
        char[] chars = s.toCharArray();
        int key = 0;
        int i = 0;
        boolean r = true;
        while(i >= chars.length || r){
            for(int j = i ; j < chars.length ; j++, key++) {
                switch (key % 5) {
                    case 0:
                        chars[j] = (char) (chars[j] ^ 0x15);
                        break;
                    case 1:
                        chars[j] = (char) (chars[j] ^ 0x55);
                        break;
                    case 2:
                        chars[j] = (char) (chars[j] ^ 0x2B);
                        break;
                    case 3:
                        chars[j] = (char) (chars[j] ^ 0x16);
                        break;
                    default:
                        chars[j] = (char) (chars[j] ^ 0x16);
                }
            }
            return new String(chars).intern();
        }
        return "";
    }
}
