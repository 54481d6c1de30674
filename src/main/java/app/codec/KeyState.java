package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyState {
  public final byte[] bufferB;
  public final byte[] bufferD;
  public int bitsB;
  public int bitsD;
  public byte flag;
  public final byte[] tail = new byte[8];
  public KeyState() {
    this.bufferB = new byte[256]; // 2048 bits / 8 bits per byte
    this.bufferD = new byte[4]; // 32 bits / 8 bits per byte
  }

  public void parse(byte[] data) {
    // Wraps the byte array into a ByteBuffer
    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.order(ByteOrder.BIG_ENDIAN);

    this.bitsB = buffer.getInt();
    byte[] tempBuffer = new byte[bufferB.length];
    buffer.get(tempBuffer);
    System.arraycopy(tempBuffer, bufferB.length - (this.bitsB / Byte.SIZE), bufferB, 0, this.bitsB / Byte.SIZE);

    this.bitsD = buffer.getInt();
    byte[] tempBuffer2 = new byte[bufferD.length];
    buffer.get(tempBuffer2);
    System.arraycopy(tempBuffer2, bufferD.length - (this.bitsD / Byte.SIZE), bufferD, 0, this.bitsD / Byte.SIZE);

    this.flag = buffer.get();
    buffer.get(tail);
  }

  public byte[] serialize() {
    ByteBuffer buffer = ByteBuffer.allocate(1024);

    ((Buffer) buffer).clear();
    buffer.order(ByteOrder.BIG_ENDIAN);

    buffer.putInt(bitsB);

    // padding gets automatically filled with zeros when allocated
    // Pads the beginning with null bytes
    byte[] paddingB = new byte[bufferB.length - bitsB / Byte.SIZE];
    buffer.put(paddingB);

    // Writes bufferB to buffer the bytes that are actually being used
    buffer.put(bufferB, 0, bitsB / Byte.SIZE);

    // same as above but with different buffer
    buffer.putInt(bitsD);
    byte[] paddingD = new byte[bufferD.length - bitsD / Byte.SIZE];
    buffer.put(paddingD);
    buffer.put(bufferD, 0, bitsD / Byte.SIZE);

    buffer.put(flag);
    buffer.put(tail);

    ((Buffer) buffer).flip();

    byte[] result = new byte[buffer.limit()];
    buffer.get(result);

    return result;
  }
}
