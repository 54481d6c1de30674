/*
 * Builds an exception whose message and numeric code depend on the global Settings.mode. The
 * constructor passes the raw code to getErrMsg. In mode 0, getErrMsg shifts the code down by
 * 786432 and picks a text from the static messages table, then appends messages[0] formatted with
 * that code. The constructor applies the same shift to store errorCode. The static initializer
 * fills the table during class initialization, before any constructor runs, and printStackTrace
 * prefixes the stored code with messages[27].
 */
package app.codec;

public class ErrorCodeException extends Exception {
   private static final long serialVersionUID = 1L;
   public static final int ERROR_CODE_0 = -786432;
   public static final int ERROR_CODE_1 = -786433;
   public static final int ERROR_CODE_2 = -786434;
   public static final int ERROR_CODE_3 = -786435;
   public static final int ERROR_CODE_4 = -786436;
   public static final int ERROR_CODE_5 = -786437;
   public static final int ERROR_CODE_6 = -786438;
   public static final int ERROR_CODE_7 = -786439;
   public static final int ERROR_CODE_8 = -786440;
   public static final int ERROR_CODE_9 = -786441;
   public static final int ERROR_CODE_10 = -786442;
   public static final int ERROR_CODE_11 = -786443;
   public static final int ERROR_CODE_12 = -786444;
   public static final int ERROR_CODE_13 = -786445;
   public static final int ERROR_CODE_14 = -786446;
   public static final int ERROR_CODE_15 = -786447;
   public static final int ERROR_CODE_16 = -786448;
   public static final int ERROR_CODE_17 = -786449;
   public static final int ERROR_CODE_18 = -786450;
   public static final int ERROR_CODE_19 = -786451;
   public static final int ERROR_CODE_20 = -786452;
   public static final int ERROR_CODE_21 = -786453;
   public static final int ERROR_CODE_22 = -786454;
   public static final int ERROR_CODE_23 = -786455;
   public static final int ERROR_CODE_24 = -786456;
   public static final int ERROR_CODE_30 = -786462;
   /**
    * Holds 28 entries, indices 0 to 27, filled one-to-one from the encoded array in the static
    * block; index 3 is the text shared by -65535 and, outside mode 0, by every listed code.
    */
   private static final String[] messages = new String[27 + 1];

   /**
    * Stays -65535 unless Settings.mode is 0 and the argument differs from -65535, in which case it
    * holds the argument minus 786432.
    */
   public int errorCode;

   public ErrorCodeException(int errCode) {
      super(getErrMsg(errCode));
      errorCode = -65535;
      // Repeats the shift done in getErrMsg, so in mode 0 an argument of -2 is stored as -786434,
      // equal to ERROR_CODE_2.
      if (Settings.mode == 0 && errCode != -65535)
         errorCode = errCode - 786432;
   }

   private static String getErrMsg(int errCode) {
      int mode = Settings.mode;
      // In mode 0 callers pass small codes, e.g. -7 becomes -786439, matches ERROR_CODE_7 and
      // selects messages[7]; -65535 is left unshifted so it still reaches its own case.
      if (mode == 0 && errCode != -65535)
         errCode = errCode - 786432;

      String errMsg;
      // with a non-zero mode every known code maps to the generic message
      switch (errCode) {
         case ERROR_CODE_1:
            errMsg = mode != 0 ? messages[3] : messages[23];
            break;
         case ERROR_CODE_2:
            errMsg = mode != 0 ? messages[3] : messages[2];
            break;
         case ERROR_CODE_3:
            errMsg = mode != 0 ? messages[3] : messages[11];
            break;
         case ERROR_CODE_4:
            errMsg = mode != 0 ? messages[3] : messages[22];
            break;
         case ERROR_CODE_5:
            errMsg = mode != 0 ? messages[3] : messages[4];
            break;
         case ERROR_CODE_6:
            errMsg = mode != 0 ? messages[3] : messages[12];
            break;
         case ERROR_CODE_7:
            errMsg = mode != 0 ? messages[3] : messages[7];
            break;
         case ERROR_CODE_8:
            errMsg = mode != 0 ? messages[3] : messages[19];
            break;
         case ERROR_CODE_9:
            errMsg = mode != 0 ? messages[3] : messages[21];
            break;
         case ERROR_CODE_10:
            errMsg = mode != 0 ? messages[3] : messages[24];
            break;
         case ERROR_CODE_11:
            errMsg = mode != 0 ? messages[3] : messages[16];
            break;
         case ERROR_CODE_12:
            errMsg = mode != 0 ? messages[3] : messages[8];
            break;
         case ERROR_CODE_13:
            errMsg = mode != 0 ? messages[3] : messages[13];
            break;
         case ERROR_CODE_14:
            errMsg = mode != 0 ? messages[3] : messages[15];
            break;
         case ERROR_CODE_15:
            errMsg = mode != 0 ? messages[3] : messages[6];
            break;
         case ERROR_CODE_16:
            errMsg = mode != 0 ? messages[3] : messages[20];
            break;
         case ERROR_CODE_17:
            errMsg = mode != 0 ? messages[3] : messages[26];
            break;
         case ERROR_CODE_18:
            errMsg = mode != 0 ? messages[3] : messages[5];
            break;
         case ERROR_CODE_19:
            errMsg = mode != 0 ? messages[3] : messages[18];
            break;
         case ERROR_CODE_20:
            errMsg = mode != 0 ? messages[3] : messages[1];
            break;
         case ERROR_CODE_21:
            errMsg = mode != 0 ? messages[3] : messages[14];
            break;
         case ERROR_CODE_22:
            errMsg = mode != 0 ? messages[3] : messages[17];
            break;
         case ERROR_CODE_23:
            errMsg = mode != 0 ? messages[3] : messages[9];
            break;
         case ERROR_CODE_24:
            errMsg = mode != 0 ? messages[3] : messages[10];
            break;
         case ERROR_CODE_30:
            errMsg = mode != 0 ? messages[3] : messages[25];
            break;
         // Taken in every mode, since -65535 is never shifted.
         case -65535:
            errMsg = messages[3];
            break;
         // Any unmatched value, including ERROR_CODE_0 and the unlisted codes 25 to 29, gets no
         // leading text, only the suffix appended below.
         default:
            errMsg = "";
      }

      // messages[0] serves as the format pattern and receives the code after any shift plus its
      // negation, e.g. -786434 and 786434.
      errMsg += String.format(messages[0], errCode, -errCode);
      return errMsg;
   }

   @Override
   public void printStackTrace() {
      // Writes messages[27] followed by the stored errorCode to standard error before the usual
      // trace.
      System.err.println(messages[27] + errorCode);
      super.printStackTrace();
   }

   static {
      // messages are stored XOR-encoded with a repeating five-value key
      String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
      };
      // Each encoded entry i decodes into messages[i], so both arrays must keep the same length of
      // 28.
      for (int i = 0; i < encoded.length; i++) {
         char[] chars = encoded[i].toCharArray();
         for (int j = 0; j < chars.length; j++) {
            int key;
            // The key cycles with the character position, e.g. position 7 gives 7 % 5 = 2 and uses
            // 22.
            switch (j % 5) {
               case 0:
                  key = 36;
                  break;
               case 1:
                  key = 127;
                  break;
               case 2:
                  key = 22;
                  break;
               case 3:
                  key = 34;
                  break;
               default:
                  key = 54;
            }
            chars[j] = (char) (chars[j] ^ key);
         }
         // Interning makes equal decoded texts share one String instance.
         messages[i] = new String(chars).intern();
      }
   }
}
