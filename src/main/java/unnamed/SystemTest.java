package unnamed;

import java.util.Hashtable;

/**
 * Published by the system test per reporting name: CPU utilization % and the time it was published.
 */
public class SystemTest {

    public static Hashtable systemHash = new Hashtable();
    public static Hashtable systemLastRunHash = new Hashtable();
}
