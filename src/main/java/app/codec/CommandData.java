/*
 * Keeps the APDU array passed to the constructor, and getData hands back that same array, not a
 * copy.
 */
package app.codec;

/**
 * An ISO 7816 command APDU for {@link IccReader#transceive}.
 */
public class CommandData {
    private final byte[] data;

    public CommandData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
