package pi;

/**
 * Process-wide state. epgReady is set when an EPG load starts; clearing it stops the load.
 */
public class AppState {
    public static boolean epgReady;
}
