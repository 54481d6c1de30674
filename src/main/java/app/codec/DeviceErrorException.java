/*
 * Hands the status to CommandException's constructor as its error code. The constructor is
 * package-private, so only this package creates these.
 */
package app.codec;

/**
 * The base system's error: the terminal answered a non-zero status to a command. It is a
 * {@link CommandException}, whose error code is that status, because every caller of
 * {@link TerminalProtocol#transceive} declares that type.
 */
public class DeviceErrorException extends CommandException {
    private static final long serialVersionUID = 1L;

    DeviceErrorException(int status) {
        super(status);
    }
}
