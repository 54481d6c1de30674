/*
 * buffer() hands out one reused 260-byte array for the terminal's answer. fill reads the
 * big-endian length from the first two bytes and copies that many following bytes into a new data
 * array.
 */
package app.codec;

/**
 * The card's answer to an {@link IccReader#transceive} command: the terminal answers a 2-byte
 * length and the response APDU (its data and the two status bytes).
 */
public class ResponseBuffer {
    private final byte[] buffer = new byte[2 + 256 + 2];

    /**
     * The response APDU.
     */
    public byte[] data;

    byte[] buffer() {
        return buffer;
    }

    void fill(byte[] answer) {
        data = new byte[ByteUtil.readShort(answer, 0)];
        System.arraycopy(answer, 2, data, 0, data.length);
    }
}
