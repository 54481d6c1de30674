/*
 * Turns device status codes in the -0x09xxxx range into exceptions with built messages.
 * describeError chooses the message: when CommandException.flag is 0 it first converts the
 * incoming value to GENERAL_FAILURE minus that value, and otherwise it matches the raw value. The
 * constructor always stores GENERAL_FAILURE minus the value, except for -0xFFFF, whatever the
 * flag. The message table z has eleven entries and is filled by the static block when the class
 * loads.
 */
package app.codec;

/**
 * This exception is thrown to indicate a device status error.
 * Possible codes are listed through constants in this class.
 */
public class StatusException extends Exception
{
    /**
     * Each constant is GENERAL_FAILURE minus a small offset, from 1 for BAD_PARAMETER up to 0xFE
     * for CONNECTION_LOST; GENERAL_FAILURE itself has no case in describeError.
     */
    public static final int GENERAL_FAILURE = -0x090000;
    public static final int BAD_PARAMETER = -0x090001;
    public static final int COMMAND_FAILED = -0x090002;
    public static final int DEVICE_BUSY = -0x090003;
    public static final int NOT_SUPPORTED = -0x090004;
    public static final int CARD_FAILURE = -0x090008;
    public static final int AUTH_FAILURE = -0x0900F0;
    public static final int NO_CARD = -0x0900FC;
    public static final int CONNECTION_LOST = -0x0900FE;

    private static final long serialVersionUID = 1L;

    /**
     * Error code.
     */
    public int errorCode;

    /**
     * The constructor. It automatically creates an error message from the error code.
     * @param errorCode The error code.
     */
    StatusException(int errorCode)
    {
        // describeError is static, so it can run inside the super call, before errorCode is
        // assigned.
        super(describeError(errorCode));
        // Codes other than -0xFFFF are stored relative to GENERAL_FAILURE
        this.errorCode = errorCode == -0xFFFF ? -0xFFFF : GENERAL_FAILURE - errorCode;
    }

    /**
     * Describes an error code with an error message.
     * @param errorCode The error code.
     * @return The error message.
     */
    private static String describeError(int errorCode)
    {
        // With flag 0, a passed 1 becomes -0x090000 - 1 = BAD_PARAMETER and selects z[6], while a
        // passed -0x090001 becomes 1 and matches no case; -0xFFFF is never converted.
        errorCode = CommandException.flag == 0 && errorCode != -0xFFFF ? GENERAL_FAILURE - errorCode : errorCode;

        String errorMessage = "";
        // Values that match no case keep the empty prefix, so the message is only the formatted
        // suffix.
        switch (errorCode)
        {
            case -0xFFFF:
                errorMessage = z[3];
                break;

            case BAD_PARAMETER:
                errorMessage = z[6];
                break;

            case COMMAND_FAILED:
                errorMessage = z[9];
                break;

            case DEVICE_BUSY:
                errorMessage = z[4];
                break;

            case NOT_SUPPORTED:
                errorMessage = z[2];
                break;

            case CARD_FAILURE:
                errorMessage = z[8];
                break;

            case AUTH_FAILURE:
                errorMessage = z[10];
                break;

            case NO_CARD:
                errorMessage = z[7];
                break;

            case CONNECTION_LOST:
                errorMessage = z[1];
                break;
        }

        // For BAD_PARAMETER the arguments are -589825 and 589825, since 0x090001 = 589825.
        return errorMessage + String.format(z[5], errorCode, -errorCode);
    }

    /**
     * Prints the error stack to STDERR.
     */
    @Override
    public void printStackTrace()
    {
        // Prints the stored errorCode, which with a nonzero flag differs from the value the switch
        // saw: a passed -0x090002 matches COMMAND_FAILED, but 2 is stored.
        System.err.println(z[0] + errorCode);
        super.printStackTrace();
    }

    /**
     * Eleven entries, indices 0 to 10, each read by describeError or printStackTrace.
     */
    private static final String[] z;

    static
    {
        String[] z_ = new String[11];
        int i = 0;
        String s = "";
        // step -1 hits default and stores slot 0, case n stores slot n+1, and case 9 stores slot
        // 10 and leaves the loop, so there are eleven passes.
        int step = -1;
        decode:
        for (; ;)
        {
            char[] cc = s.toCharArray();
            int k = 0;
            // Each character is XORed with a five-character rolling key; an empty string stays empty
            while (k < cc.length)
            {
                char c2;
                // k % 5 picks the key character, so the key repeats every five characters.
                switch (k % 5)
                {
                    case 0:
                        c2 = '|';
                        break;

                    case 1:
                        c2 = 'E';
                        break;

                    case 2:
                        c2 = 'q';
                        break;

                    case 3:
                        c2 = '$';
                        break;

                    default:
                        c2 = '0';
                        break;
                }
                cc[k] = (char) (cc[k] ^ c2);
                k++;
            }

            String s2 = (new String(cc)).intern();
            switch (step)
            {
                default:
                    z_[i] = s2;
                    i = 1;
                    s = "";
                    step = 0;
                    break;

                case 0:
                    z_[i] = s2;
                    i = 2;
                    s = "";
                    step = 1;
                    break;

                case 1:
                    z_[i] = s2;
                    i = 3;
                    s = "";
                    step = 2;
                    break;

                case 2:
                    z_[i] = s2;
                    i = 4;
                    s = "";
                    step = 3;
                    break;

                case 3:
                    z_[i] = s2;
                    i = 5;
                    s = "";
                    step = 4;
                    break;

                case 4:
                    z_[i] = s2;
                    i = 6;
                    s = "";
                    step = 5;
                    break;

                case 5:
                    z_[i] = s2;
                    i = 7;
                    s = "";
                    step = 6;
                    break;

                case 6:
                    z_[i] = s2;
                    i = 8;
                    s = "";
                    step = 7;
                    break;

                case 7:
                    z_[i] = s2;
                    i = 9;
                    s = "";
                    step = 8;
                    break;

                case 8:
                    z_[i] = s2;
                    i = 10;
                    s = "";
                    step = 9;
                    break;

                case 9:
                    z_[i] = s2;
                    break decode;
            }
        }
        // Published only after all eleven slots are filled.
        z = z_;
    }
}
