package unnamed;

import java.util.Hashtable;

/**
 * Published by the XenDesktop user test per reporting name: [CPU %, memory %, sessions] and the time it was published.
 */
public class CtxXpUserTest {

    public static Hashtable sessionCpuMemoryHash = new Hashtable();
    public static Hashtable sessionUserTimeHash = new Hashtable();
}
