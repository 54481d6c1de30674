/*
 * toBytes packs the fields into a fixed 32-byte block, and parse reads the same offsets back,
 * copying into the existing arrays rather than replacing them.
 */
package app.codec;

/**
 * The terminal's EMV parameters, as {@link EmvKernel#setParams} sends them and
 * {@link EmvKernel#getParams} reads them: country code (2 bytes), currency code (2), currency
 * exponent (1), terminal type (1), capabilities (3), merchant id (15), terminal id (8).
 */
public class EmvParams {
    public byte[] countryCode = new byte[2];
    public byte[] currencyCode = new byte[2];
    public byte currencyExponent;
    public byte terminalType;
    public byte[] capabilities = new byte[3];
    public byte[] merchantId = new byte[15];
    public byte[] terminalId = new byte[8];

    public byte[] toBytes() {
        // 2+2+1+1+3+15+8 bytes, placed at offsets 0, 2, 4, 5, 6, 9 and 24.
        byte[] data = new byte[32];
        System.arraycopy(countryCode, 0, data, 0, 2);
        System.arraycopy(currencyCode, 0, data, 2, 2);
        data[4] = currencyExponent;
        data[5] = terminalType;
        System.arraycopy(capabilities, 0, data, 6, 3);
        System.arraycopy(merchantId, 0, data, 9, 15);
        System.arraycopy(terminalId, 0, data, 24, 8);
        return data;
    }

    /**
     * data must hold at least 32 bytes. Because the arrays are reused, any code holding a
     * reference to one of them sees the parsed values.
     */
    public void parse(byte[] data) {
        System.arraycopy(data, 0, countryCode, 0, 2);
        System.arraycopy(data, 2, currencyCode, 0, 2);
        currencyExponent = data[4];
        terminalType = data[5];
        System.arraycopy(data, 6, capabilities, 0, 3);
        System.arraycopy(data, 9, merchantId, 0, 15);
        System.arraycopy(data, 24, terminalId, 0, 8);
    }
}
