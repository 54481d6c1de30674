package app.codec;

public class RingBuffer {
    private static final String[] messageTable = {decode(""), decode("")};
    private byte[] data;
    private int readPos = 0;
    private int writePos = 0;

    public RingBuffer(int i) {
        this.data = new byte[i];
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

    private synchronized int[] readableRegions() {
        int[] iArr = new int[3];
        if (DebugLog.flag != 0) {
            iArr[2] = this.writePos;
        } else if (this.writePos >= this.readPos) {
            iArr[1] = this.writePos - this.readPos;
            iArr[2] = 0;
        } else {
            iArr[1] = this.data.length - this.readPos;
            iArr[2] = this.writePos;
        }
        iArr[0] = iArr[1] + iArr[2];
        return iArr;
    }

    private synchronized int[] writableRegions() {
        int[] iArr = new int[3];
        if (DebugLog.flag != 0) {
            iArr[2] = 0;
        } else if (this.writePos >= this.readPos) {
            iArr[1] = this.data.length - this.writePos;
            if (this.readPos == 0) {
                iArr[1] = iArr[1] - 1;
            }
            iArr[2] = this.readPos;
            if (iArr[2] > 0) {
                iArr[2] = iArr[2] - 1;
            }
        } else {
            iArr[1] = (this.readPos - this.writePos) - 1;
            iArr[2] = 0;
        }
        iArr[0] = iArr[1] + iArr[2];
        return iArr;
    }

    public synchronized int write(byte[] bArr, int i) {
        int flag = DebugLog.flag;
        int[] writableRegions = writableRegions();
        int limit = writableRegions[0];
        if (flag == 0) {
            if (i > writableRegions[0]) {
                DebugLog.d(messageTable[1], String.format(messageTable[0], Integer.valueOf(i),
                        Integer.valueOf(writableRegions[0]), Integer.valueOf(writableRegions[0])));
                i = writableRegions[0];
            }
            limit = writableRegions[1];
        }
        if (i <= limit) {
            System.arraycopy(bArr, 0, this.data, this.writePos, i);
            this.writePos += i;
            this.writePos %= this.data.length;
            if (flag == 0) {
                return i;
            }
            ByteUtil.toggled = !ByteUtil.toggled;
        }
        System.arraycopy(bArr, 0, this.data, this.writePos, writableRegions[1]);
        System.arraycopy(bArr, writableRegions[1], this.data, 0, i - writableRegions[1]);
        this.writePos = i - writableRegions[1];
        return i;
    }

    public synchronized int read(byte[] bArr, int i, int i2) {
        int[] readableRegions = readableRegions();
        if (DebugLog.flag != 0) {
            return i2 + readableRegions[0];
        }
        if (i2 > readableRegions[0]) {
            i2 = readableRegions[0];
        }
        if (i2 <= readableRegions[1]) {
            System.arraycopy(this.data, this.readPos, bArr, i, i2);
            this.readPos += i2;
            this.readPos %= this.data.length;
        } else {
            System.arraycopy(this.data, this.readPos, bArr, i, readableRegions[1]);
            System.arraycopy(this.data, 0, bArr, i + readableRegions[1], ByteUtil.min(i2 - readableRegions[1], readableRegions[2]));
            this.readPos = ByteUtil.min(i2 - readableRegions[1], readableRegions[2]);
            return readableRegions[1] + this.readPos;
        }
        return i2;
    }

    public synchronized void clear() {
        this.writePos = 0;
        this.readPos = 0;
    }
}
