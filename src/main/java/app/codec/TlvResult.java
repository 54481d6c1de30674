/*
 * A plain holder: the constructor stores the four references as given without copying the arrays,
 * so a caller that later changes one of them changes this result too.
 */
package app.codec;

/**
 * TLV data read by {@link EmvKernel#getTlvData}, with the header and trailer that come with
 * enciphered data.
 */
public class TlvResult {
    public final CipherMode mode;
    public final byte[] data;
    public final byte[] header;
    public final byte[] trailer;

    public TlvResult(CipherMode mode, byte[] data, byte[] header, byte[] trailer) {
        this.mode = mode;
        this.data = data;
        this.header = header;
        this.trailer = trailer;
    }
}
