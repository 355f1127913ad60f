package unnamed;

/**
 * The difference between the manager's clock and this machine's, in ms.
 */
public class EgDateInfo {

    private static long timeDiff = 0;

    public static long getTimeDiff() {
        return timeDiff;
    }

    public static void setTimeDiff(long diff) {
        timeDiff = diff;
    }
}
