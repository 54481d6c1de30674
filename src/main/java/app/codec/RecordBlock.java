/*
 * Holds a mode byte and a 128-byte data area that are read from and written to little-endian byte
 * arrays. The static Flags.alternate and the per-instance flagged field choose which layout parse
 * and serialize use.
 */
package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordBlock {
  public byte mode;
  public boolean flagged = false;
  public final byte[] data;

  public RecordBlock() {
    this.data = new byte[128];
  }

  public void parse(byte[] arr) {
    boolean alternate = Flags.alternate;
    ByteBuffer buffer = ByteBuffer.wrap(arr);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // A flagged record is read without a mode byte. An input array longer than 128 bytes makes the
    // get throw.
    if (!alternate && this.flagged) {
      buffer.get(this.data, 0, arr.length);
      return;
    }
    this.mode = buffer.get();
    // Reads exactly 128 bytes, so the input needs at least 129 bytes.
    buffer.get(this.data);
  }

  public byte[] serialize() {
    boolean alternate = Flags.alternate;
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    ((Buffer) buffer).clear();
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(this.mode);
    int modeValue = this.mode;
    if (alternate) {
      byte[] zeros = new byte[modeValue];
      buffer.get(zeros);
      return zeros;
    }
    // The mode byte is signed, so stored values of 128 or more are negative and take the default
    // case.
    switch (modeValue) {
      case 0:
        // mode 0 writes the data only when flagged
        if (!this.flagged) {
          break;
        }
      case 1:
      case 2:
        // For example, data[0]=4 writes a length of 5, then data[0..4].
        buffer.put((byte) (this.data[0] + 1));
        buffer.put(this.data, 0, this.data[0] + 1);
        break;
      default:
        int prefixLength = this.data[0];
        // For example, data[0]=3 and data[5]=2 give a length of 8, and data[0..7] is written.
        byte extraLength = this.data[prefixLength + 1 + 1];
        buffer.put((byte) (extraLength + prefixLength + 1 + 2));
        buffer.put(this.data, 0, prefixLength + extraLength + 1 + 2);
    }
    ((Buffer) buffer).flip();
    byte[] result = new byte[buffer.limit()];
    buffer.get(result);
    return result;
  }
}
