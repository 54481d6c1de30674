package app.codec;

/**
 * The outcome of one command exchange with the terminal.
 */
public class CommandResult {
    /**
     * The status that the terminal answered, zero on success.
     */
    public int status;
}
