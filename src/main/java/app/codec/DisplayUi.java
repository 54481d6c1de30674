/*
 * A lazily built singleton that sends display commands through the shared TerminalProtocol
 * instance. It turns a non-zero status from the terminal into a DeviceStatusException.
 */
package app.codec;

import android.content.Context;

import java.io.IOException;

/**
 * The terminal's display settings.
 */
public class DisplayUi {
    private static DisplayUi instance = null;

    private final TerminalProtocol transport;

    private DisplayUi(Context context) {
        transport = TerminalProtocol.getInstance(context);
    }

    public static DisplayUi getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayUi(context);
        }
        return instance;
    }

    /**
     * Sets the display's backlight.
     * @param setting The backlight setting.
     * @throws DeviceStatusException If the terminal answers a non-zero status.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     */
    public void setBacklight(int setting) throws DeviceStatusException, IOException, CommandException {
        CommandResult result = new CommandResult();
        // The cast keeps the low 8 bits, so a setting of 300 is sent as 44. The empty reply buffer
        // makes transceive throw CODE_OVERFLOW if the terminal returns any data.
        transport.transceive(CommandCode.UI_BACKLIGHT, new byte[] { (byte) setting }, result, new byte[0]);
        if (result.status != 0)
            throw new DeviceStatusException(result.status);
    }
}
