/*
 * Builds a checked exception whose message is chosen from a table by an error code. Before lookup,
 * the code is mapped through FlowState.mode. With mode 0, a raw code n becomes ERROR_BASE - n. Any
 * other mode, or -65535, leaves only -65535.
 */
package app.codec;

public class ResultException2 extends Exception {
  /**
   * Each ERROR_n equals ERROR_BASE - n; for example, ERROR_240 is -262144 - 240.
   */
  public static final int ERROR_BASE = -262144;
  public static final int ERROR_1 = -262145;
  public static final int ERROR_2 = -262146;
  public static final int ERROR_3 = -262147;
  public static final int ERROR_4 = -262148;
  public static final int ERROR_5 = -262149;
  public static final int ERROR_240 = -262384;
  public static final int ERROR_254 = -262398;
  private static final long serialVersionUID = 1L;
  private static final String[] strings;

  static {
    // getMessage reads this table by fixed index, so entry order ties each message to its code.
    String[] strs = new String[10];
    for (int index = 0; index < strs.length; index++) {
      // each entry is XOR-decoded with a repeating five-value key
      char[] chars = "".toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 71;
            break;
          case 1:
            key = 96;
            break;
          case 2:
            key = 65;
            break;
          case 3:
            key = 43;
            break;
          default:
            key = 125;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      }
      strs[index] = new String(chars).intern();
    }
    strings = strs;
  }

  public int code;

  /**
   * The stored code uses the same mapping as the message. With a non-zero mode it is always
   * -65535, whatever was passed in.
   */
  public ResultException2(int code) {
    super(getMessage(code));
    int mode = FlowState.mode;
    this.code = -65535;
    if (mode == 0 && code != -65535)
      this.code = ERROR_BASE - code;

  }

  /**
   * With mode 0, a raw code of 240 becomes -262384, matches ERROR_240 and selects strings[6].
   */
  private static String getMessage(int code) {
    int mode = FlowState.mode;
    if (mode == 0 && code != -65535)
      code = ERROR_BASE - code;

    String string = "";
    switch (code) {
      // Codes outside the known set return only the formatted suffix, with no mode override.
      default:
        return string + String.format(strings[4], code, -code);

      case ERROR_5: {
        string = strings[7];
        break;
      }
      case ERROR_4: {
        string = strings[1];
        break;
      }
      case ERROR_3: {
        string = strings[0];
        break;
      }
      case ERROR_254: {
        string = strings[5];
        break;
      }
      case ERROR_240: {
        string = strings[6];
        break;
      }
      case ERROR_2: {
        string = strings[8];
        break;
      }
      case ERROR_1: {
        string = strings[3];
        break;
      }
      case -65535: {
        string = strings[2];
        break;
      }
    }

    // a non-zero mode replaces every known message with strings[2]
    if (mode != 0)
      string = strings[2];
    // Appends the mapped code and its negation, such as -262384 and 262384.
    return string + String.format(strings[4], code, -code);
  }

  @Override
  public void printStackTrace() {
    // Writes a table prefix and the stored code to standard error ahead of the normal trace.
    System.err.println(strings[9] + code);
    super.printStackTrace();
  }
}
