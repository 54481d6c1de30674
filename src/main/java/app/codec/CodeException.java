/*
 * Builds a checked exception whose message is looked up from a string table by a numeric error
 * code, after the code is mapped through the shared FlowState.mode. The constructor and getMessage
 * apply the same mapping: with mode 0, a raw code n becomes ERROR_BASE - n; otherwise only -65535
 * is used. The table is filled once, when the class loads.
 */
package app.codec;

public class CodeException extends Exception {
  /**
   * Each ERROR_n constant equals ERROR_BASE - n, so a raw code of 3 maps to ERROR_3 (-327683).
   */
  public static final int ERROR_BASE = -327680;
  public static final int ERROR_1 = -327681;
  public static final int ERROR_2 = -327682;
  public static final int ERROR_3 = -327683;
  public static final int ERROR_4 = -327684;
  public static final int ERROR_5 = -327685;
  public static final int ERROR_19 = -327699;
  public static final int ERROR_20 = -327700;
  public static final int ERROR_21 = -327701;
  public static final int ERROR_22 = -327702;
  public static final int ERROR_23 = -327703;
  public static final int ERROR_24 = -327704;
  public static final int ERROR_25 = -327705;
  public static final int ERROR_26 = -327706;
  public static final int ERROR_27 = -327707;
  public static final int ERROR_28 = -327708;
  public static final int ERROR_255 = -327935;
  private static final long serialVersionUID = 1L;
  private static final String[] strings;

  static {
    // The table has 19 entries, and getMessage picks entries by fixed index, so any reordering
    // changes which message belongs to which code.
    String[] strs = new String[19];
    for (int index = 0; index < strs.length; index++) {
      // each entry is XOR-decoded with a repeating five-value key
      char[] chars = "".toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 121;
            break;
          case 1:
            key = 110;
            break;
          case 2:
            key = 52;
            break;
          case 3:
            key = 45;
            break;
          default:
            key = 32;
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
   * With mode 0, a raw code of 19 is stored as -327699 (ERROR_19). With any other mode, or a raw
   * code of -65535, the stored code is -65535.
   */
  CodeException(int code) {
    super(CodeException.getMessage(code));
    int mode = FlowState.mode;
    this.code = -65535;
    if (mode == 0 && code != -65535)
      this.code = ERROR_BASE - code;
  }

  private static String getMessage(int code) {
    int mode = FlowState.mode;
    if (mode == 0 && code != -65535)
      code = ERROR_BASE - code;

    String string;
    // The default case returns at once, so unknown codes get only the formatted suffix and skip
    // the mode override below.
    switch (code) {
      default:
        string = "";
        return string + String.format(strings[4], code, -code);

      case ERROR_19:
        string = strings[8];
        break;

      case ERROR_20:
        string = strings[12];
        break;

      case ERROR_21:
        string = strings[9];
        break;

      case ERROR_22:
        string = strings[1];
        break;

      case ERROR_23:
        string = strings[15];
        break;

      case ERROR_24:
        string = strings[10];
        break;

      case ERROR_25:
        string = strings[6];
        break;

      case ERROR_26:
        string = strings[17];
        break;

      case ERROR_27:
        string = strings[7];
        break;

      case ERROR_28:
        string = strings[18];
        break;

      case ERROR_255:
        string = strings[13];
        break;

      case ERROR_3:
        string = strings[2];
        break;

      case ERROR_4:
        string = strings[11];
        break;

      case ERROR_5:
        string = strings[14];
        break;

      case ERROR_2:
        string = strings[5];
        break;

      case ERROR_1:
        string = strings[3];
        break;

      case -65535:
        string = strings[16];
        break;
    }

    // a non-zero mode replaces every known message with strings[16]
    if (mode != 0)
      string = strings[16];
    // The suffix formats the mapped code and its negation, for example -327683 and 327683.
    return string + String.format(strings[4], code, -code);
  }

  @Override
  public void printStackTrace() {
    // Prints a table prefix followed by the numeric code before the standard trace.
    System.err.println(strings[0] + code);
    super.printStackTrace();
  }
}
