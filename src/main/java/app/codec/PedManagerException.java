/*
 * Passes the status to ErrorCodeException's constructor. The constructor is package-private, so
 * only this package creates these.
 */
package app.codec;

/**
 * The PIN entry device's error: the terminal answered a non-zero status to a PED command.
 */
public class PedManagerException extends ErrorCodeException {
    private static final long serialVersionUID = 1L;

    PedManagerException(int status) {
        super(status);
    }
}
