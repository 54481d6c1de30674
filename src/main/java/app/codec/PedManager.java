/*
 * A lazily built singleton that sends PIN device commands through the shared TerminalProtocol
 * instance. It turns a non-zero status into a PedManagerException.
 */
package app.codec;

import android.content.Context;

import java.io.IOException;

/**
 * The terminal's PIN entry device.
 */
public class PedManager {
    private static PedManager instance = null;

    private final TerminalProtocol transport;

    private PedManager(Context context) {
        transport = TerminalProtocol.getInstance(context);
    }

    public static PedManager getInstance(Context context) {
        if (instance == null) {
            instance = new PedManager(context);
        }
        return instance;
    }

    /**
     * Reads the PED's version.
     * @return The version, as the terminal answers it: a length byte and that many characters.
     * @throws PedManagerException If the terminal answers a non-zero status.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     */
    public String getVersion() throws PedManagerException, IOException, CommandException {
        CommandResult result = new CommandResult();
        // 33 bytes: one length byte and up to 32 characters. Reply data longer than that makes
        // transceive throw CODE_OVERFLOW.
        byte[] answer = new byte[0x21];
        transport.transceive(CommandCode.PED_GET_VER, new byte[0], result, answer);
        if (result.status != 0)
            throw new PedManagerException(result.status);
        // answer[0] is the character count, so a count of 5 takes bytes 1 to 5. The bytes are
        // decoded with the platform's default charset.
        return new String(answer, 1, answer[0]);
    }
}
