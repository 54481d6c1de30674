package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility for reading/writing key block object.
 */
public class KeyBlock
{
    /**
     * key A, 512 bytes
     */
    public final byte[] keyA = new byte[512];
    
    /**
     * length of key A in bits
     */
    public int bitLengthB;
    
    /**
     * key B, 512 bytes
     */
    public final byte[] keyB = new byte[512];
    
    /**
     * reserved data 128 bytes
     */
    public final byte[] reserved = new byte[128];

    /**
     * Reads a key block data from buffer.
     * @param value the buffer
     */
    public void fromBytes(byte[] value)
    {
        ByteBuffer b = ByteBuffer.wrap(value);
        b.order(ByteOrder.BIG_ENDIAN);

        bitLengthB = b.getInt();
        byte[] k = new byte[keyA.length];
        b.get(k);
        System.arraycopy(k, keyA.length - (bitLengthB / 0x08), keyA, 0, bitLengthB / 0x08);

        bitLengthD = b.getInt();
        k = new byte[keyB.length];
        b.get(k);
        System.arraycopy(k, keyB.length - (bitLengthD / 0x08), keyB, 0, bitLengthD / 0x08);
        
        b.get(reserved);
    }

    /**
     * Writes key block data to byte array.
     * @return the byte array
     */
    public byte[] toBytes()
    {
        ByteBuffer b = ByteBuffer.allocate(0x0800);
        ((Buffer) b).clear();
        b.order(ByteOrder.BIG_ENDIAN);

        b.putInt(bitLengthB);
        b.put(new byte[keyA.length - (bitLengthB / 0x08)]);
        b.put(keyA, 0, bitLengthB / 0x08);

        b.putInt(bitLengthD);
        b.put(new byte[keyB.length - (bitLengthD / 0x08)]);
        b.put(keyB, 0, bitLengthD / 0x08);

        b.put(reserved);
        
        ((Buffer) b).flip();

        byte[] result = new byte[b.limit()];
        b.get(result);
        return result;
    }
    
    /**
     * length of key B in bits
     */
    public int bitLengthD;
}
