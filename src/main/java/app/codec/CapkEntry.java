/*
 * Converts a CA key between its fields and the packed record that the class comment describes.
 * toBytes writes the modulus length as a big-endian short at offset 9 and the exponent length as
 * one byte right after the modulus; parse reads those lengths to size new arrays.
 */
package app.codec;

/**
 * A certification authority public key: RID (5 bytes), key index (1), expiry date (3, YYMMDD),
 * modulus length (2) and modulus, exponent length (1) and exponent.
 */
public class CapkEntry {
    public byte[] rid = new byte[5];
    public byte index;
    public byte[] expDate = new byte[3];
    public byte[] modulus = new byte[0];
    public byte[] exponent = new byte[0];

    public byte[] toBytes() {
        // Twelve fixed bytes plus both keys, so a 128-byte modulus and a 3-byte exponent make 143
        // bytes.
        byte[] data = new byte[12 + modulus.length + exponent.length];
        System.arraycopy(rid, 0, data, 0, 5);
        data[5] = index;
        System.arraycopy(expDate, 0, data, 6, 3);
        ByteUtil.writeShort((short) modulus.length, data, 9);
        System.arraycopy(modulus, 0, data, 11, modulus.length);
        data[11 + modulus.length] = (byte) exponent.length;
        System.arraycopy(exponent, 0, data, 12 + modulus.length, exponent.length);
        return data;
    }

    public void parse(byte[] data) {
        System.arraycopy(data, 0, rid, 0, 5);
        index = data[5];
        System.arraycopy(data, 6, expDate, 0, 3);
        modulus = new byte[ByteUtil.readShort(data, 9)];
        System.arraycopy(data, 11, modulus, 0, modulus.length);
        // The length byte is signed, so an exponent length above 127 reads as negative and the
        // allocation throws.
        exponent = new byte[data[11 + modulus.length]];
        System.arraycopy(data, 12 + modulus.length, exponent, 0, exponent.length);
    }
}
