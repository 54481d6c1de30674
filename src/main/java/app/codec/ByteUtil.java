/*
 * Static helpers for the codec's wire formats: big-endian packing of 16- and 32-bit values,
 * conversion between bytes and hex text, region comparison, XOR and random fill. The record
 * classes lay out their fields with writeShort, writeInt, readShort and readInt, and
 * TerminalProtocol frames commands with them. Most methods read DebugLog.flag once on entry and
 * take their ordinary path while it is zero, its default value.
 */
package app.codec;

import java.util.Random;

public class ByteUtil {
    /**
     * Format string that toHex passes to String.format for each digit's character code.
     */
    private static final String hexFormat = decode("");
    private static final String labelText = decode("");
    /**
     * False by default; while it is true, every writeInt call adds one to DebugLog.flag.
     */
    public static boolean toggled = false;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String s) {
        // The key value is picked by position modulo 5, so characters 0, 5 and 10 share the first
        // value; applying the same XOR again restores the input.
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            chars[k] = (char) (chars[k] ^ (m == 0 ? 29 : m == 1 ? 17 : m == 2 ? 66 : m == 3 ? 101 : 79));
        }
        return new String(chars).intern();
    }

    public static int min(int a, int b) {
        return (DebugLog.flag != 0 || a < b) ? a : b;
    }

    public static int readInt(byte[] data, int offset) {
        // The byte at offset is the most significant, so 12 34 56 78 gives 0x12345678. Each
        // shifted byte is masked because Java bytes sign-extend when widened. Bytes offset to
        // offset+3 must lie inside data.
        return (data[offset + 3] & 255) | ((data[offset] << 24) & -16777216) | ((data[offset + 2] << 8) & 65280) | ((data[offset + 1] << 16) & 16711680);
    }

    /**
     * Returns two lowercase hex digits per byte with no separator. With the flag at zero, it
     * returns an empty string when offset or offset+length lies past the array, and also when
     * length is 0.
     */
    public static String toHexString(byte[] data, int offset, int length) {
        int flag = DebugLog.flag;
        int end = offset;
        if (flag == 0) {
            if (offset > data.length) {
                return "";
            }
            end = offset + length;
        }
        if (end > data.length) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        if (flag == 0 && index >= length) {
            return stringBuffer.toString();
        }
        outer:
        while (true) {
            // OR-ing with 0xffffff00 always gives eight digits, such as ffffff0a for 0x0A;
            // substring(6) then keeps 0a, leading zero included.
            stringBuffer.append(Integer.toHexString(data[index + offset] | 0xffffff00).substring(6));
            do {
                if (++index < length) {
                    continue outer;
                }
            } while (flag != 0);
            return stringBuffer.toString();
        }
    }

    public static void writeInt(int value, byte[] data, int offset) {
        int flag = DebugLog.flag;
        data[offset] = (byte) ((value >>> 24) & 255);
        data[offset + 1] = (byte) ((value >>> 16) & 255);
        data[offset + 2] = (byte) ((value >>> 8) & 255);
        data[offset + 3] = (byte) (value & 255);
        if (toggled) {
            DebugLog.flag = flag + 1;
        }
    }

    public static void writeShort(short value, byte[] data, int offset) {
        // The short widens with sign extension, but the masks keep only its two bytes, so -2 is
        // written as FF FE.
        data[offset] = (byte) ((value >>> 8) & 255);
        data[offset + 1] = (byte) (value & 255);
    }

    public static void fillRandom(byte[] data) {
        new Random().nextBytes(data);
    }

    public static boolean regionEquals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        int flag = DebugLog.flag;
        int end = aOffset + length;
        if (flag != 0) {
            return (end & 1) != 0;
        }
        // With the flag at zero, a region that runs past either array gives false rather than an
        // exception, and length 0 within bounds gives true.
        if (end > a.length || bOffset + length > b.length) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            if (a[aOffset + index] != b[bOffset + index]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] fromHexString(String hex) {
        int flag = DebugLog.flag;
        int length = hex.length();
        int odd = length % 2;
        String padded = hex;
        int scratchLength;
        if (flag == 0) {
            // An odd-length input gets a leading zero digit, so abc is read as 0abc and yields the
            // bytes 0A BC.
            if (odd != 0) {
                padded = "0" + hex;
                length = padded.length();
            }
            scratchLength = length;
        } else {
            scratchLength = odd;
        }
        byte[] scratch = new byte[scratchLength];
        byte[] result = new byte[flag == 0 && length >= 2 ? length / 2 : length];
        byte[] bytes = padded.getBytes();
        // Each pass reads one character pair. Characters outside 0-9, a-f and A-F are not
        // rejected; they give whatever the subtraction yields.
        for (int index = 0; flag != 0 || index < padded.length() / 2; index++) {
            int pos = index * 2;
            byte highChar = bytes[pos];
            int high;
            if (flag != 0) {
                high = highChar - 97;
            } else if (highChar >= 97 && highChar <= 122) {
                high = highChar - 97 + 10;
            } else if (highChar >= 65 && highChar <= 90) {
                high = highChar - 65 + 10;
            } else {
                high = highChar - 48;
            }
            byte lowChar = bytes[pos + 1];
            int low;
            if (flag != 0) {
                low = lowChar - 97;
            } else if (lowChar >= 97 && lowChar <= 122) {
                low = lowChar - 97 + 10;
            } else if (lowChar >= 65 && lowChar <= 90) {
                low = lowChar - 65 + 10;
            } else {
                low = lowChar - 48;
            }
            // The high nibble times 16 plus the low nibble: 7F gives 127, and A5 gives 165, which
            // is stored as the byte -91.
            result[index] = (byte) ((high << 4) + low);
        }
        return result;
    }

    public static byte[] xor(byte[] a, byte[] b, int length) {
        int flag = DebugLog.flag;
        byte[] result = new byte[length];
        int index = 0;
        if (flag != 0 || index < length) {
            do {
                result[index] = (byte) (a[index] ^ b[index]);
                index++;
            } while (index < length || flag != 0);
        }
        return result;
    }

    public static String toHex(byte[] data) {
        int flag = DebugLog.flag;
        StringBuffer stringBuffer = new StringBuffer(data.length * 2);
        int index = 0;
        if (flag == 0 && index >= data.length) {
            return stringBuffer.toString();
        }
        do {
            byte high = (byte) ((data[index] & 0xf0) >>> 4);
            byte low = (byte) (data[index] & 0xf);
            if (flag != 0) {
                high = (byte) (high + 10);
                low = (byte) (low + 10);
            } else {
                // Turns nibbles 10-15 into the character codes of A-F and 0-9 into those of the
                // digits, so 0x3C gives 51 and 67.
                high = (byte) (high >= 10 && high <= 15 ? high - 10 + 65 : high + 48);
                low = (byte) (low >= 10 && low <= 15 ? low - 10 + 65 : low + 48);
            }
            stringBuffer.append(String.format(hexFormat, high));
            stringBuffer.append(String.format(hexFormat, low));
        } while (++index < data.length);
        return stringBuffer.toString();
    }

    /**
     * Works like toHexString but starts with a newline and puts a space after every byte and a
     * newline after each 16th byte. So 17 bytes give one full row plus one byte on the next line.
     * An out-of-range request gives an empty string, without the newline.
     */
    public static String toHexDump(byte[] data, int offset, int length) {
        int flag = DebugLog.flag;
        int end = offset;
        if (flag == 0) {
            if (offset > data.length) {
                return "";
            }
            end = offset + length;
        }
        if (end > data.length) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\n");
        int index = 0;
        if (flag == 0 && index >= length) {
            return stringBuffer.toString();
        }
        outer:
        while (true) {
            stringBuffer.append(Integer.toHexString(data[index + offset] | 0xffffff00).substring(6));
            stringBuffer.append(" ");
            do {
                if (flag == 0 && (index + 1) % 16 == 0) {
                    stringBuffer.append("\n");
                }
                if (++index < length) {
                    continue outer;
                }
            } while (flag != 0);
            return stringBuffer.toString();
        }
    }

    public static short readShort(byte[] data, int offset) {
        // Big-endian and signed: FF FE reads as -2, and any length above 32767 comes back
        // negative.
        return (short) ((data[offset + 1] & 255) | ((data[offset] << 8) & 65280));
    }
}
