package unnamed;

import java.util.Hashtable;

/**
 * Published by the memory test per reporting name: [used, available, utilization %] and the time it was published.
 */
public class OSMemoryTest {

    public static Hashtable memoryHash = new Hashtable();
    public static Hashtable memoryLastRunHash = new Hashtable();
}
