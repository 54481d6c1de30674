package app.codec;

/**
 * This exception is thrown to indicate a device status error.
 * Possible codes are listed through constants in this class.
 */
public class DeviceStatusException extends Exception
{
    private static final long serialVersionUID = 1L;
    public static final int STATUS_NO_ANSWER = -0x060000;
    public static final int STATUS_BAD_LENGTH = -0x060001;
    public static final int STATUS_BAD_CHECKSUM = -0x060002;
    public static final int STATUS_BAD_STATE = -0x060003;
    public static final int STATUS_LOW_POWER = -0x060004;
    public static final int STATUS_NOT_READY = -0x060005;
    public static final int STATUS_ABORTED = -0x060006;
    public static final int STATUS_UNKNOWN = -0x060007;
    
    /**
     * Error code.
     */
    public int errorCode;

    /**
     * The constructor. It automatically creates an error message from the error code.
     * @param errorCode The error code.
     */
    DeviceStatusException(int errorCode)
    {
        super(describeError(errorCode));
        // Codes other than -0xFFFF are stored relative to STATUS_NO_ANSWER
        this.errorCode = errorCode == -0xFFFF ? -0xFFFF : STATUS_NO_ANSWER - errorCode;
    }

    /**
     * Describes an error code with an error message.
     * @param errorCode The error code.
     * @return The error message.
     */
    private static String describeError(int errorCode)
    {
        errorCode = CommandException.flag == 0 && errorCode != -0xFFFF ? STATUS_NO_ANSWER - errorCode : errorCode;

        String errorMessage = "";
        switch (errorCode)
        {
            case STATUS_BAD_LENGTH:
                errorMessage = CommandException.flag != 0 ? z[0] : z[2];
                break;

            case -0xFFFF:
                errorMessage = z[0];
                break;
        }

        return errorMessage + String.format(z[1], errorCode, -errorCode);
    }

    /**
     * Prints the error stack to STDERR.
     */
    @Override
    public void printStackTrace()
    {
        System.err.println(z[3] + errorCode);
        super.printStackTrace();
    }

    private static final String[] z;
    
    static
      {
         String[] z_ = new String[4];
         int i = 0;
         String s = "";
         int i1 = -1;
         decode:
         for (;;)
           {
              char[] cc = s.toCharArray();
              int j = 0;
              // Each character is XORed with a five-character rolling key; an empty string stays empty
              while (j < cc.length)
                {
                   char c2;
                   switch (j % 5)
                     {
                      case 0:
                         c2 = 'z';
                         break;
                      case 1:
                         c2 = '\001';
                         break;
                      case 2:
                         c2 = '>';
                         break;
                      case 3:
                         c2 = 'Z';
                         break;
                      default:
                         c2 = '3';
                         break;
                     }
                   cc[j] = (char) (cc[j] ^ c2);
                   j++;
                }

              String s2 = (new String(cc)).intern();
              switch (i1)
                {
                 default:
                    z_[i] = s2;
                    i = 1;
                    s = "";
                    i1 = 0;
                    break;
                 case 0:
                    z_[i] = s2;
                    i = 2;
                    s = "";
                    i1 = 1;
                    break;
                 case 1:
                    z_[i] = s2;
                    i = 3;
                    s = "";
                    i1 = 2;
                    break;
                 case 2:
                    z_[i] = s2;
                    break decode;
                }
           }
         z = z_;
      }
}
