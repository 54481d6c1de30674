/*
 * Carries a status that isTransportError places in the transport range; the constructor is
 * package-private, so only app.codec code creates one.
 */
package app.codec;

/**
 * A transport error that the terminal reported as a command's status.
 */
public class TransportException extends ErrorCodeException2 {
    private static final long serialVersionUID = 1L;

    TransportException(int status) {
        super(status);
    }

    /**
     * Tells whether a status is one of the transport error codes of {@link ErrorCodeException2}.
     * @param status The status that the terminal answered.
     * @return {@code true} for a transport error.
     */
    public static boolean isTransportError(int status) {
        // Statuses arrive offset by 65536, so the code is the status minus 65536, and both ends of
        // the range are included.
        int code = status - 65536;
        return code <= ERROR_CODE_LOWER_B && code >= ERROR_CODE_R;
    }
}
