/*
 * Two mutable static ints, flag and mode, with no methods.
 */
package app.codec;

/**
 * Control flags read by the error code exceptions; zero by default, like {@link CommandException#flag}.
 */
public class Settings {
    public static int flag;
    public static int mode;
}
