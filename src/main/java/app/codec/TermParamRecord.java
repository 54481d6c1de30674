/*
 * toBytes writes a fixed 25-byte record, and parse reads one at offset. The AID area always spans
 * 16 bytes, so selFlag sits at 17 whatever the AID length.
 */
package app.codec;

/**
 * An EMV application of the terminal: AID length (1 byte) and AID (16), selection flag (1),
 * priority (1), application version (2), floor limit (4).
 */
public class TermParamRecord {
    public byte[] aid = new byte[0];
    public byte selFlag;
    public byte priority;
    public byte[] version = new byte[2];
    public int floorLimit;

    public byte[] toBytes() {
        byte[] data = new byte[25];
        data[0] = (byte) aid.length;
        System.arraycopy(aid, 0, data, 1, aid.length);
        data[17] = selFlag;
        data[18] = priority;
        System.arraycopy(version, 0, data, 19, 2);
        // Big-endian, so a floor limit of 5000 is written as 00 00 13 88.
        ByteUtil.writeInt(floorLimit, data, 21);
        return data;
    }

    public void parse(byte[] data, int offset) {
        // The length byte is signed, so a value above 127 makes the allocation throw.
        aid = new byte[data[offset]];
        System.arraycopy(data, offset + 1, aid, 0, aid.length);
        selFlag = data[offset + 17];
        priority = data[offset + 18];
        System.arraycopy(data, offset + 19, version, 0, 2);
        floorLimit = ByteUtil.readInt(data, offset + 21);
    }
}
