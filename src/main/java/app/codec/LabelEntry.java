/*
 * toBytes writes a fixed 33-byte record, and parse reads one at offset. The length byte sizes the
 * AID, which sits in bytes 1 to 16, zero-padded after it. The label always starts at byte 17, so a
 * 7-byte AID leaves bytes 8 to 16 unused.
 */
package app.codec;

/**
 * An application of the card's candidate list: AID length (1 byte) and AID (16), label (16).
 */
public class LabelEntry {
    public byte[] aid = new byte[0];
    public byte[] label = new byte[16];

    public byte[] toBytes() {
        byte[] data = new byte[33];
        data[0] = (byte) aid.length;
        System.arraycopy(aid, 0, data, 1, aid.length);
        System.arraycopy(label, 0, data, 17, 16);
        return data;
    }

    public void parse(byte[] data, int offset) {
        aid = new byte[data[offset]];
        System.arraycopy(data, offset + 1, aid, 0, aid.length);
        System.arraycopy(data, offset + 17, label, 0, 16);
    }
}
