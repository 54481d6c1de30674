package app.codec;

/**
 * The listener of the terminal's events, which an app hands to {@link EmvKernel#setCallback}.
 */
public interface DeviceCallback {
}
