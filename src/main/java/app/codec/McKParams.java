/*
 * toBytes and parse map bypassPin to byte 0 and batchCapture to byte 1; parse needs at least two
 * bytes.
 */
package app.codec;

/**
 * The EMV kernel's options: PIN bypass (1 byte) and batch capture (1).
 */
public class McKParams {
    public byte bypassPin;
    public byte batchCapture;

    public byte[] toBytes() {
        return new byte[] { bypassPin, batchCapture };
    }

    public void parse(byte[] data) {
        bypassPin = data[0];
        batchCapture = data[1];
    }
}
