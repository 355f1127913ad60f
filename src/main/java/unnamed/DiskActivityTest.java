package unnamed;

import java.util.Hashtable;

/**
 * Published by the disk activity test per reporting name: [average disk busy %, disks] and the time it was published.
 */
public class DiskActivityTest {

    public static Hashtable diskHash = new Hashtable();
    public static Hashtable diskLastRunHash = new Hashtable();
}
