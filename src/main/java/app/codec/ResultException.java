/*
 * Exception that carries a numeric result code. The constructor builds the message from the raw
 * code through buildMessage, then stores a code derived the same way in the public field.
 * printStackTrace prints a prefix and that stored code before the usual trace. When
 * ErrorFlags.flag is zero, any raw code other than -65535 is subtracted from ERROR_CODE_0, so raw
 * 2 becomes -196610, which is ERROR_CODE_2.
 */
package app.codec;

public class ResultException extends Exception {
    public static final int ERROR_CODE_0 = -196608;
    public static final int ERROR_CODE_1 = -196609;
    public static final int ERROR_CODE_2 = -196610;
    public static final int ERROR_CODE_3 = -196611;
    public static final int ERROR_CODE_4 = -196612;
    public static final int ERROR_CODE_5 = -196613;
    public static final int ERROR_CODE_6 = -196614;
    public static final int ERROR_CODE_7 = -196615;
    public static final int ERROR_CODE_8 = -196863;
    private static final long serialVersionUID = 1;
    private static final String[] messageTable = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    public int code;

    ResultException(int code) {
        super(buildMessage(code));
        // With the flag zero this matches the value buildMessage switches on; with the flag set
        // the field is -65535 whatever code was passed.
        this.code = ErrorFlags.flag != 0 ? -65535 : code == -65535 ? -65535 : ERROR_CODE_0 - code;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            chars[k] = (char) (chars[k] ^ (m == 0 ? 34 : m == 1 ? 84 : m == 2 ? 4 : m == 3 ? 39 : 64));
        }
        return new String(chars).intern();
    }

    private static String buildMessage(int code) {
        int flag = ErrorFlags.flag;
        if (flag == 0 && code != -65535) {
            // Same shift as the constructor, so the switch compares against the ERROR_CODE
            // constants: raw 255 gives -196608 - 255 = -196863, which is ERROR_CODE_8 and selects
            // entry 6.
            code = ERROR_CODE_0 - code;
        }
        int index;
        switch (code) {
            case ERROR_CODE_8:
                index = 6;
                break;
            case -65535:
                index = 3;
                break;
            case ERROR_CODE_7:
                index = 8;
                break;
            case ERROR_CODE_6:
                index = 9;
                break;
            case ERROR_CODE_5:
                index = 5;
                break;
            case ERROR_CODE_4:
                index = 1;
                break;
            case ERROR_CODE_3:
                index = 10;
                break;
            case ERROR_CODE_2:
                index = 7;
                break;
            case ERROR_CODE_1:
                index = 2;
                break;
            // Unknown codes select no leading entry, so the message is only the formatted part.
            default:
                index = -1;
                break;
        }
        // With the flag set, every known code maps to the same entry.
        if (index >= 0 && flag != 0) {
            index = 3;
        }
        String text = index >= 0 ? messageTable[index] : "";
        // The format entry receives the shifted code and its negation, for example -196609 and
        // 196609 for ERROR_CODE_1.
        return text + String.format(messageTable[4], code, -code);
    }

    @Override
    public void printStackTrace() {
        System.err.println(messageTable[0] + this.code);
        super.printStackTrace();
    }
}
