package app.codec;

public class CodeException extends Exception {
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

  CodeException(int code) {
    super(CodeException.getMessage(code));
    int mode = FlowState.mode;
    this.code = -65535;
    if (mode == 0 && code != -65535)
      this.code = -327680 - code;
  }

  private static String getMessage(int code) {
    int mode = FlowState.mode;
    if (mode == 0 && code != -65535)
      code = -327680 - code;

    String string;
    switch (code) {
      default:
        string = "";
        return new StringBuilder(String.valueOf(string)).append(String.format(strings[4], code, -code)).toString();

      case -327699:
        string = strings[8];
        break;

      case -327700:
        string = strings[12];
        break;

      case -327701:
        string = strings[9];
        break;

      case -327702:
        string = strings[1];
        break;

      case -327703:
        string = strings[15];
        break;

      case -327704:
        string = strings[10];
        break;

      case -327705:
        string = strings[6];
        break;

      case -327706:
        string = strings[17];
        break;

      case -327707:
        string = strings[7];
        break;

      case -327708:
        string = strings[18];
        break;

      case -327935:
        string = strings[13];
        break;

      case -327683:
        string = strings[2];
        break;

      case -327684:
        string = strings[11];
        break;

      case -327685:
        string = strings[14];
        break;

      case -327682:
        string = strings[5];
        break;

      case -327681:
        string = strings[3];
        break;

      case -65535:
        string = strings[16];
        break;
    }

    // a non-zero mode replaces every known message with strings[16]
    if (mode != 0)
      string = strings[16];
    return new StringBuilder(String.valueOf(string)).append(String.format(strings[4], code, -code)).toString();
  }

  @Override
  public void printStackTrace() {
    System.err.println(new StringBuilder(strings[0]).append(code).toString());
    super.printStackTrace();
  }
}
