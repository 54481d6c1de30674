package app.codec;

/**
 * The outcome of one command exchange with the terminal.
 */
public class CommandResult {
    /**
     * The status that the terminal answered, zero on success. {@link #code} holds the same value:
     * {@link TerminalProtocol} sets both.
     */
    public int status;

    /**
     * The terminal's status under the name that the keyboard and card readers read.
     */
    public int code;
}
