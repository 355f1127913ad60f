package unnamed;

/**
 * Runs the application launch tests; the agent only resets its flag.
 */
public class AppLaunchTestThread {

    public static boolean isThreadStarted = false;
}
