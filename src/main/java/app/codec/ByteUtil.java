package app.codec;

import java.util.Random;

public class ByteUtil {
    private static final String hexFormat = decode("");
    private static final String labelText = decode("");
    public static boolean toggled = false;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            chars[k] = (char) (chars[k] ^ (m == 0 ? 29 : m == 1 ? 17 : m == 2 ? 66 : m == 3 ? 101 : 79));
        }
        return new String(chars).intern();
    }

    public static int min(int i, int i2) {
        return (DebugLog.flag != 0 || i < i2) ? i : i2;
    }

    public static int readInt(byte[] bArr, int i) {
        return (bArr[i + 3] & 255) | ((bArr[i] << 24) & -16777216) | ((bArr[i + 2] << 8) & 65280) | ((bArr[i + 1] << 16) & 16711680);
    }

    public static String toHexString(byte[] bArr, int i, int i2) {
        int i3 = DebugLog.flag;
        int end = i;
        if (i3 == 0) {
            if (i > bArr.length) {
                return "";
            }
            end = i + i2;
        }
        if (end > bArr.length) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        int i4 = 0;
        if (i3 == 0 && i4 >= i2) {
            return stringBuffer.toString();
        }
        outer:
        while (true) {
            stringBuffer.append(Integer.toHexString(bArr[i4 + i] | 0xffffff00).substring(6));
            do {
                if (++i4 < i2) {
                    continue outer;
                }
            } while (i3 != 0);
            return stringBuffer.toString();
        }
    }

    public static void writeInt(int i, byte[] bArr, int i2) {
        int i3 = DebugLog.flag;
        bArr[i2] = (byte) ((i >>> 24) & 255);
        bArr[i2 + 1] = (byte) ((i >>> 16) & 255);
        bArr[i2 + 2] = (byte) ((i >>> 8) & 255);
        bArr[i2 + 3] = (byte) (i & 255);
        if (toggled) {
            DebugLog.flag = i3 + 1;
        }
    }

    public static void writeShort(short s, byte[] bArr, int i) {
        bArr[i] = (byte) ((s >>> 8) & 255);
        bArr[i + 1] = (byte) (s & 255);
    }

    public static void fillRandom(byte[] bArr) {
        new Random().nextBytes(bArr);
    }

    public static boolean regionEquals(byte[] bArr, int i, byte[] bArr2, int i2, int i3) {
        int i4 = DebugLog.flag;
        int end = i + i3;
        if (i4 != 0) {
            return (end & 1) != 0;
        }
        if (end > bArr.length || i2 + i3 > bArr2.length) {
            return false;
        }
        for (int i5 = 0; i5 < i3; i5++) {
            if (bArr[i + i5] != bArr2[i2 + i5]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] fromHexString(String str) {
        int i2 = DebugLog.flag;
        int length = str.length();
        int odd = length % 2;
        String str2 = str;
        int scratchLength;
        if (i2 == 0) {
            if (odd != 0) {
                str2 = "0" + str;
                length = str2.length();
            }
            scratchLength = length;
        } else {
            scratchLength = odd;
        }
        byte[] scratch = new byte[scratchLength];
        byte[] bArr2 = new byte[i2 == 0 && length >= 2 ? length / 2 : length];
        byte[] bytes = str2.getBytes();
        for (int i3 = 0; i2 != 0 || i3 < str2.length() / 2; i3++) {
            int i4 = i3 * 2;
            byte highChar = bytes[i4];
            int high;
            if (i2 != 0) {
                high = highChar - 97;
            } else if (highChar >= 97 && highChar <= 122) {
                high = highChar - 97 + 10;
            } else if (highChar >= 65 && highChar <= 90) {
                high = highChar - 65 + 10;
            } else {
                high = highChar - 48;
            }
            byte lowChar = bytes[i4 + 1];
            int low;
            if (i2 != 0) {
                low = lowChar - 97;
            } else if (lowChar >= 97 && lowChar <= 122) {
                low = lowChar - 97 + 10;
            } else if (lowChar >= 65 && lowChar <= 90) {
                low = lowChar - 65 + 10;
            } else {
                low = lowChar - 48;
            }
            bArr2[i3] = (byte) ((high << 4) + low);
        }
        return bArr2;
    }

    public static byte[] xor(byte[] bArr, byte[] bArr2, int i) {
        int i2 = DebugLog.flag;
        byte[] bArr3 = new byte[i];
        int i3 = 0;
        if (i2 != 0 || i3 < i) {
            do {
                bArr3[i3] = (byte) (bArr[i3] ^ bArr2[i3]);
                i3++;
            } while (i3 < i || i2 != 0);
        }
        return bArr3;
    }

    public static String toHex(byte[] bArr) {
        int i = DebugLog.flag;
        StringBuffer stringBuffer = new StringBuffer(bArr.length * 2);
        int i2 = 0;
        if (i == 0 && i2 >= bArr.length) {
            return stringBuffer.toString();
        }
        do {
            byte high = (byte) ((bArr[i2] & 0xf0) >>> 4);
            byte low = (byte) (bArr[i2] & 0xf);
            if (i != 0) {
                high = (byte) (high + 10);
                low = (byte) (low + 10);
            } else {
                high = (byte) (high >= 10 && high <= 15 ? high - 10 + 65 : high + 48);
                low = (byte) (low >= 10 && low <= 15 ? low - 10 + 65 : low + 48);
            }
            stringBuffer.append(String.format(hexFormat, Byte.valueOf(high)));
            stringBuffer.append(String.format(hexFormat, Byte.valueOf(low)));
        } while (++i2 < bArr.length);
        return stringBuffer.toString();
    }

    public static String toHexDump(byte[] bArr, int i, int i2) {
        int i3 = DebugLog.flag;
        int end = i;
        if (i3 == 0) {
            if (i > bArr.length) {
                return "";
            }
            end = i + i2;
        }
        if (end > bArr.length) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\n");
        int i4 = 0;
        if (i3 == 0 && i4 >= i2) {
            return stringBuffer.toString();
        }
        outer:
        while (true) {
            stringBuffer.append(Integer.toHexString(bArr[i4 + i] | 0xffffff00).substring(6));
            stringBuffer.append(" ");
            do {
                if (i3 == 0 && (i4 + 1) % 16 == 0) {
                    stringBuffer.append("\n");
                }
                if (++i4 < i2) {
                    continue outer;
                }
            } while (i3 != 0);
            return stringBuffer.toString();
        }
    }

    public static short readShort(byte[] bArr, int i) {
        return (short) ((bArr[i + 1] & 255) | ((bArr[i] << 8) & 65280));
    }
}
