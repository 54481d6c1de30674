/*
 * toBytes returns a new one-byte array holding kernelType.
 */
package app.codec;

/**
 * The contactless kernel that {@link EmvKernel#switchClss} switches to (1 byte).
 */
public class ClssParams {
    public byte kernelType;

    public byte[] toBytes() {
        return new byte[] { kernelType };
    }
}
