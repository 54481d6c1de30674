/*
 * Wraps an integer error code in an exception whose message is built by describeCode. The code
 * picks an optional prefix from the table z, then adds z[3] used as a format string with the code
 * and its negation. The static block fills z when the class loads, so the table is ready before
 * any constructor or printStackTrace runs. The public static flag is shared state: StatusException
 * reads it to decide how codes are mapped.
 */
package app.codec;

/**
 * A {@code CommandException} represents an error that may occur during a command transaction.
 */
public class CommandException extends Exception
{
    /**
     * All codes are negative; describeCode has a case for each of these four, and any other code
     * gets only the formatted suffix.
     */
    public static final int CODE_CANCEL = -2;
    public static final int CODE_TIMEOUT = -3;
    public static final int CODE_CRC_ERROR = -4;
    public static final int CODE_OVERFLOW = -5;

    private static final long serialVersionUID = 1L;

    /**
     * Control flag checked by the status exceptions; zero by default.
     */
    public static int flag;

    /**
     * Error code.
     */
    public int errorCode = -0xFFFF;

    /**
     * Constructor.
     * @param errorCode Error code.
     */
    public CommandException(int errorCode)
    {
        super(describeCode(errorCode));
        // Set after super because super must come first; this replaces the -0xFFFF default in the
        // only constructor.
        this.errorCode = errorCode;
    }

    /**
     * Converts an error code to an error message.
     * @param errorCode Error code.
     * @return The error message.
     */
    private static String describeCode(int errorCode)
    {
        String error = "";

        // error starts empty, so += and = give the same result here.
        switch (errorCode)
        {
            case CODE_CANCEL:
                error += z[1];
                break;

            case CODE_TIMEOUT:
                error += z[4];
                break;

            case CODE_CRC_ERROR:
                error = z[2];
                break;

            case CODE_OVERFLOW:
                error = z[0];
                break;

            default:
                break;
        }

        // Both the code and its negation are passed, e.g. CODE_TIMEOUT gives -3 and 3; the
        // placeholders in z[3] decide which are shown.
        return error + String.format(z[3], errorCode, -errorCode);
    }

    /**
     * Prints the error stack to STDERR.
     */
    @Override
    public void printStackTrace()
    {
        // Writes the z[5] prefix and the decimal code before the standard trace.
        System.err.println(z[5] + errorCode);
        super.printStackTrace();
    }

    /**
     * Six entries, indices 0 to 5, all read by describeCode or printStackTrace.
     */
    private static final String z[];

    static
    {
        String[] z_ = new String[6];
        String s = "";
        // i is the step and j the target slot: step -1 hits default and stores slot 0, case n
        // stores slot n+1, and case 4 stores slot 5 and leaves the loop, so there are six passes.
        int i = -1;
        int j = 0;
        decode:
        for (; ;)
        {
            char[] ac = s.toCharArray();
            int k = 0;
            // Each character is XORed with a five-character rolling key; an empty string stays empty
            while (k < ac.length)
            {
                char c1;
                // k % 5 picks the key character, so position 5 reuses the key for position 0.
                switch (k % 5)
                {
                    case 0:
                        c1 = '\023';
                        break;

                    case 1:
                        c1 = '\023';
                        break;

                    case 2:
                        c1 = 'a';
                        break;

                    case 3:
                        c1 = 'D';
                        break;

                    default:
                        c1 = 'A';
                        break;
                }
                ac[k] = (char) (ac[k] ^ c1);
                k++;
            }

            // Interning makes equal strings share one instance.
            String s2 = (new String(ac)).intern();
            switch (i)
            {
                default:
                    z_[j] = s2;
                    j = 1;
                    s = "";
                    i = 0;
                    break;

                case 0:
                    z_[j] = s2;
                    j = 2;
                    s = "";
                    i = 1;
                    break;

                case 1:
                    z_[j] = s2;
                    j = 3;
                    s = "";
                    i = 2;
                    break;

                case 2:
                    z_[j] = s2;
                    j = 4;
                    s = "";
                    i = 3;
                    break;

                case 3:
                    z_[j] = s2;
                    j = 5;
                    s = "";
                    i = 4;
                    break;

                case 4:
                    z_[j] = s2;
                    break decode;
            }
        }
        // Assigned only after all six slots are filled; being final, z is set exactly once.
        z = z_;
    }
}
