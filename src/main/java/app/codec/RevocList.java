/*
 * toBytes packs a fixed 9-byte record: index at 0, RID at 1 to 5 and serial at 6 to 8.
 */
package app.codec;

/**
 * A revoked issuer certificate: CA key index (1 byte), its RID (5) and the certificate's serial
 * number (3).
 */
public class RevocList {
    public byte index;
    public byte[] rid = new byte[5];
    public byte[] serial = new byte[3];

    public byte[] toBytes() {
        byte[] data = new byte[9];
        data[0] = index;
        System.arraycopy(rid, 0, data, 1, 5);
        System.arraycopy(serial, 0, data, 6, 3);
        return data;
    }
}
