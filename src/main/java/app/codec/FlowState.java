/*
 * One mutable static int, zero until some code sets it.
 */
package app.codec;

/**
 * Control flag read by the codec classes; zero or false by default, like {@link CommandException#flag}.
 */
public class FlowState {
    public static int mode;
}
