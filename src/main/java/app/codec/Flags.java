/*
 * One mutable static boolean, false until some code sets it.
 */
package app.codec;

/**
 * Control flag read by the codec classes; zero or false by default, like {@link CommandException#flag}.
 */
public class Flags {
    public static boolean alternate;
}
