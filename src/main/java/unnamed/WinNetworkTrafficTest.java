package unnamed;

import java.util.Hashtable;

/**
 * Published by the network traffic test per reporting name: network utilization % and the time it was published.
 */
public class WinNetworkTrafficTest {

    public static Hashtable winNetworkHash = new Hashtable();
    public static Hashtable winNetworkLastRunHash = new Hashtable();
}
