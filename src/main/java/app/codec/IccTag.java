/*
 * toBytes writes the tag big-endian and then the length, so tag 0x9F02 with length 6 becomes 9F 02
 * 06.
 */
package app.codec;

/**
 * A tag that the kernel reads from the card: the tag (2 bytes) and its largest length (1).
 */
public class IccTag {
    public short tag;
    public byte maxLength;

    public byte[] toBytes() {
        byte[] data = new byte[3];
        ByteUtil.writeShort(tag, data, 0);
        data[2] = maxLength;
        return data;
    }
}
