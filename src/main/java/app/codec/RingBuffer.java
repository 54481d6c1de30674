/*
 * Fixed-capacity circular byte buffer whose read and write indices are guarded by the instance
 * lock. One slot always stays unused, so writePos equal to readPos means empty. write copies into
 * the free space, wrapping to the array start if needed, and truncates with a debug log when space
 * is short. read copies out at most what is buffered, wrapping the same way, and clear resets both
 * indices.
 */
package app.codec;

public class RingBuffer {
    private static final String[] messageTable = {decode(""), decode("")};
    private byte[] data;
    private int readPos = 0;
    private int writePos = 0;

    public RingBuffer(int capacity) {
        this.data = new byte[capacity];
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            chars[k] = (char) (chars[k] ^ (m == 0 ? 77 : m == 1 ? 39 : m == 2 ? 110 : m == 3 ? 56 : 40));
        }
        return new String(chars).intern();
    }

    /**
     * Returns {total, contiguous bytes from readPos, wrapped bytes from index 0}; for capacity 8
     * with readPos 6 and writePos 2 the result is {4, 2, 2}.
     */
    private synchronized int[] readableRegions() {
        int[] regions = new int[3];
        if (DebugLog.flag != 0) {
            regions[2] = this.writePos;
        } else if (this.writePos >= this.readPos) {
            regions[1] = this.writePos - this.readPos;
            regions[2] = 0;
        } else {
            regions[1] = this.data.length - this.readPos;
            regions[2] = this.writePos;
        }
        regions[0] = regions[1] + regions[2];
        return regions;
    }

    /**
     * Free space totals capacity - 1 - buffered; for capacity 8 with readPos 3 and writePos 5 the
     * result is {5, 3, 2}.
     */
    private synchronized int[] writableRegions() {
        int[] regions = new int[3];
        if (DebugLog.flag != 0) {
            regions[2] = 0;
        } else if (this.writePos >= this.readPos) {
            regions[1] = this.data.length - this.writePos;
            // Leaving the last slot unused when readPos is 0 stops writePos from wrapping onto
            // readPos, which would make a full buffer look empty.
            if (this.readPos == 0) {
                regions[1] = regions[1] - 1;
            }
            regions[2] = this.readPos;
            if (regions[2] > 0) {
                regions[2] = regions[2] - 1;
            }
        } else {
            regions[1] = (this.readPos - this.writePos) - 1;
            regions[2] = 0;
        }
        regions[0] = regions[1] + regions[2];
        return regions;
    }

    public synchronized int write(byte[] src, int length) {
        int flag = DebugLog.flag;
        int[] writableRegions = writableRegions();
        int limit = writableRegions[0];
        if (flag == 0) {
            // An oversized write is logged and cut to the free space, so callers must use the
            // returned count as the number of bytes actually stored.
            if (length > writableRegions[0]) {
                DebugLog.debug(messageTable[1], String.format(messageTable[0], length,
                        writableRegions[0], writableRegions[0]));
                length = writableRegions[0];
            }
            limit = writableRegions[1];
        }
        if (length <= limit) {
            System.arraycopy(src, 0, this.data, this.writePos, length);
            this.writePos += length;
            // The modulo moves writePos back to 0 when a write ends exactly at the array end.
            this.writePos %= this.data.length;
            if (flag == 0) {
                return length;
            }
            ByteUtil.toggled = !ByteUtil.toggled;
        }
        // Wrapped write: fill the tail first, then continue at index 0. With capacity 8, readPos
        // 4, writePos 6 and length 3, two bytes go to 6–7, one goes to 0, and writePos becomes 1.
        System.arraycopy(src, 0, this.data, this.writePos, writableRegions[1]);
        System.arraycopy(src, writableRegions[1], this.data, 0, length - writableRegions[1]);
        this.writePos = length - writableRegions[1];
        return length;
    }

    public synchronized int read(byte[] dst, int offset, int length) {
        int[] readableRegions = readableRegions();
        if (DebugLog.flag != 0) {
            return length + readableRegions[0];
        }
        if (length > readableRegions[0]) {
            length = readableRegions[0];
        }
        if (length <= readableRegions[1]) {
            System.arraycopy(this.data, this.readPos, dst, offset, length);
            this.readPos += length;
            this.readPos %= this.data.length;
        } else {
            System.arraycopy(this.data, this.readPos, dst, offset, readableRegions[1]);
            // The second copy is limited to the wrapped region, readPos becomes the number of
            // bytes taken from index 0, and the return value adds both parts.
            System.arraycopy(this.data, 0, dst, offset + readableRegions[1], ByteUtil.min(length - readableRegions[1], readableRegions[2]));
            this.readPos = ByteUtil.min(length - readableRegions[1], readableRegions[2]);
            return readableRegions[1] + this.readPos;
        }
        return length;
    }

    public synchronized void clear() {
        this.writePos = 0;
        this.readPos = 0;
    }
}
