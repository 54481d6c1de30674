/*
 * Exception whose message and stored code come from a raw code offset from ERROR_CODE_BASE when
 * ErrorFlags.flag is zero, so raw 5 becomes -458757. A code of -65535 is kept as is and gets an
 * extra leading message entry. printStackTrace prints a prefix and the stored code before the
 * trace.
 */
package app.codec;

public class StreamException extends Exception {
    public static final int ERROR_CODE_BASE = -458752;
    private static final long serialVersionUID = 1;
    private static final String[] messageTable = {decode(""), decode(""), decode("")};
    public int code;

    StreamException(int code) {
        super(buildMessage(code));
        this.code = ErrorFlags.flag != 0 ? -65535 : code == -65535 ? -65535 : ERROR_CODE_BASE - code;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            chars[k] = (char) (chars[k] ^ (m == 0 ? 94 : m == 1 ? 93 : m == 2 ? 45 : m == 3 ? 63 : 22));
        }
        return new String(chars).intern();
    }

    private static String buildMessage(int code) {
        int shifted;
        if (ErrorFlags.flag == 0 && code != -65535) {
            shifted = ERROR_CODE_BASE - code;
        } else {
            shifted = code;
        }
        // The format entry receives the shifted code and its negation, for example -458757 and
        // 458757.
        return (shifted == -65535 ? messageTable[0] : "") + String.format(messageTable[1], shifted, -shifted);
    }

    @Override
    public void printStackTrace() {
        System.err.println(messageTable[2] + this.code);
        super.printStackTrace();
    }
}
