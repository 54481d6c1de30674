/*
 * Builds an exception whose message and numeric code both come from one integer passed to the
 * constructor, reshaped by the static Settings.flag. The constructor hands the raw code to
 * describeCode, which picks a line from the MESSAGES table decoded once in the static block and
 * appends a formatted code suffix. The constructor then stores a matching errorCode, which
 * printStackTrace prints ahead of the standard trace. The constructor and describeCode each read
 * Settings.flag on their own, so the message and errorCode agree only if the flag holds the same
 * value across both reads.
 */
package app.codec;

public class CodedException
  extends Exception
{
  /**
   * Each constant is the negative of the number in its name. With flag 0, a raw code of -2 is
   * shifted to -655362 and so matches ERROR_655362 in describeCode.
   */
  public static final int ERROR_655360 = -655360;
  public static final int ERROR_655361 = -655361;
  public static final int ERROR_655362 = -655362;
  public static final int ERROR_655363 = -655363;
  public static final int ERROR_655364 = -655364;
  public static final int ERROR_655365 = -655365;
  public static final int ERROR_655366 = -655366;
  public static final int ERROR_655367 = -655367;
  public static final int ERROR_655368 = -655368;
  public static final int ERROR_655369 = -655369;
  public static final int ERROR_655372 = -655372;
  public static final int ERROR_655374 = -655374;
  public static final int ERROR_655375 = -655375;
  public static final int ERROR_655376 = -655376;
  public static final int ERROR_655377 = -655377;
  public static final int ERROR_655378 = -655378;
  public static final int ERROR_655379 = -655379;
  public static final int ERROR_655380 = -655380;
  public static final int ERROR_655381 = -655381;
  public static final int ERROR_655382 = -655382;
  public static final int ERROR_655383 = -655383;
  public static final int ERROR_655384 = -655384;
  public static final int ERROR_655385 = -655385;
  public static final int ERROR_655386 = -655386;
  public static final int ERROR_655387 = -655387;
  public static final int ERROR_655390 = -655390;
  public static final int ERROR_655391 = -655391;
  public static final int ERROR_655392 = -655392;
  public static final int ERROR_655393 = -655393;
  public static final int ERROR_655394 = -655394;
  public static final int ERROR_655395 = -655395;
  public static final int ERROR_655396 = -655396;
  public static final int ERROR_655397 = -655397;
  public static final int ERROR_655398 = -655398;
  public static final int ERROR_655399 = -655399;
  public static final int ERROR_655400 = -655400;
  public static final int ERROR_655401 = -655401;
  public static final int ERROR_655402 = -655402;
  private static final long serialVersionUID = 1L;
  /**
   * Slot 21 is the format for the code suffix, slot 39 is the printStackTrace prefix, and slot 23
   * is the message for -65535. The other slots are chosen per code in describeCode.
   */
  private static final String[] MESSAGES;
  /**
   * Holds the shifted code, or -65535 when the flag is nonzero or the raw code was -65535. It is
   * public and not final, so callers can overwrite it.
   */
  public int errorCode;
  
  static
  {
    // Every slot decodes the same literal, and intern() makes identical results share one
    // instance.
    String[] strings = new String[40];
    for (int slot = 0; slot < strings.length; slot++)
    {
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;
      // each character is XORed with a repeating five-character key
      while (index < length)
      {
        chars[index] = (char) (chars[index] ^ "\\+@4s".charAt(index % 5));
        index++;
      }
      strings[slot] = new String(chars).intern();
    }
    MESSAGES = strings;
  }
  
  public CodedException(int code)
  {
    // describeCode is static because it runs inside the super call, before any field of this
    // object is assigned.
    super(describeCode(code));
    int flag = Settings.flag;
    // Starting at -65535 means a nonzero flag leaves errorCode at -65535 whatever code was passed.
    int value = -65535;
    if (flag == 0)
    {
      errorCode = -65535;
      if (code == -65535) {
        return;
      }
      // Shifts into the constants' range: a code of 0 gives -655360, and a code of -42 gives
      // -655402.
      value = code - 655360;
    }
    errorCode = value;
  }
  
  private static String describeCode(int code)
  {
    int flag = Settings.flag;
    // Applies the same shift as the constructor, so the switch sees the value errorCode will hold.
    // In both places -65535 is left unshifted.
    if (flag == 0 && code != -65535) {
      code -= 655360;
    }
    String message;
    boolean known = true;
    switch (code)
    {
    case -65535: 
      message = MESSAGES[23];
      break;
    case ERROR_655402: 
      message = MESSAGES[6];
      break;
    case ERROR_655401: 
      message = MESSAGES[17];
      break;
    case ERROR_655400: 
      message = MESSAGES[35];
      break;
    case ERROR_655399: 
      message = MESSAGES[29];
      break;
    case ERROR_655398: 
      message = MESSAGES[11];
      break;
    case ERROR_655397: 
      message = MESSAGES[24];
      break;
    case ERROR_655396: 
      message = MESSAGES[8];
      break;
    case ERROR_655395: 
      message = MESSAGES[19];
      break;
    case ERROR_655394: 
      message = MESSAGES[2];
      break;
    case ERROR_655393: 
      message = MESSAGES[15];
      break;
    case ERROR_655392: 
      message = MESSAGES[32];
      break;
    case ERROR_655391: 
      message = MESSAGES[36];
      break;
    case ERROR_655390: 
      message = MESSAGES[30];
      break;
    case ERROR_655387: 
      message = MESSAGES[16];
      break;
    case ERROR_655386: 
      message = MESSAGES[37];
      break;
    case ERROR_655385: 
      message = MESSAGES[9];
      break;
    case ERROR_655384: 
      message = MESSAGES[0];
      break;
    case ERROR_655383: 
      message = MESSAGES[28];
      break;
    case ERROR_655382: 
      message = MESSAGES[10];
      break;
    case ERROR_655381: 
      message = MESSAGES[7];
      break;
    case ERROR_655380: 
      message = MESSAGES[5];
      break;
    case ERROR_655379: 
      message = MESSAGES[27];
      break;
    case ERROR_655378: 
      message = MESSAGES[26];
      break;
    case ERROR_655377: 
      message = MESSAGES[31];
      break;
    case ERROR_655376: 
      message = MESSAGES[12];
      break;
    case ERROR_655375: 
      message = MESSAGES[14];
      break;
    case ERROR_655374: 
      message = MESSAGES[18];
      break;
    case ERROR_655372: 
      message = MESSAGES[3];
      break;
    case ERROR_655369: 
      message = MESSAGES[22];
      break;
    case ERROR_655368: 
      message = MESSAGES[38];
      break;
    case ERROR_655367: 
      message = MESSAGES[25];
      break;
    case ERROR_655366: 
      message = MESSAGES[1];
      break;
    case ERROR_655365: 
      message = MESSAGES[4];
      break;
    case ERROR_655364: 
      message = MESSAGES[13];
      break;
    case ERROR_655363: 
      message = MESSAGES[20];
      break;
    case ERROR_655362: 
      message = MESSAGES[33];
      break;
    case ERROR_655361: 
      message = MESSAGES[34];
      break;
    // Unmatched codes, including -655360, which has no case of its own, get an empty prefix and
    // only the suffix.
    default: 
      message = "";
      known = false;
    }
    // with the flag set, every known code falls through to the same message
    if (known && flag != 0) {
      message = MESSAGES[23];
    }
    // The suffix formats the possibly shifted code and its negation, for example -655362 and
    // 655362.
    return message + String.format(MESSAGES[21], code, -code);
  }
  
  @Override
  public void printStackTrace()
  {
    // Writes the stored errorCode, not the raw constructor argument. Only the no-argument
    // printStackTrace is overridden, so the PrintStream and PrintWriter overloads do not print
    // this line.
    System.err.println(MESSAGES[39] + errorCode);
    super.printStackTrace();
  }
}
