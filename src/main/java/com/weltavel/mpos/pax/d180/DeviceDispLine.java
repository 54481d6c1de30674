/*
 * Holds one line of display text as raw bytes, with an alignment code (center 0, left 1, right 2)
 * and an inverse flag. DeviceDisplay serializes these fields into its requests.
 */
package com.weltavel.mpos.pax.d180;

public class DeviceDispLine {
    public static final byte DEV_DISP_LINE_ALIGN_LEFT = 1;
    public static final byte DEV_DISP_LINE_ALIGN_CENTER = 0;
    public static final byte DEV_DISP_LINE_ALIGN_RIGHT = 2;
    public byte[] content;
    public byte alignment;
    public boolean inverse;

    public DeviceDispLine(byte[] data, byte align, boolean inv) {
        // Copies the bytes, so later changes to the caller's array do not alter the line.
        this.content = new byte[data.length];
        System.arraycopy(data, 0, this.content, 0, data.length);
        this.alignment = align;
        this.inverse = inv;
    }
}
