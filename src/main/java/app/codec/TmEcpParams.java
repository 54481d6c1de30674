/*
 * toBytes lays out seven bytes: the support flag at index 0, then the six limit bytes at indices 1
 * to 6.
 */
package app.codec;

/**
 * The terminal's electronic cash options: support flag (1 byte) and transaction limit (6, BCD).
 */
public class TmEcpParams {
    public byte support;
    public byte[] limit = new byte[6];

    public byte[] toBytes() {
        byte[] data = new byte[7];
        data[0] = support;
        System.arraycopy(limit, 0, data, 1, 6);
        return data;
    }
}
