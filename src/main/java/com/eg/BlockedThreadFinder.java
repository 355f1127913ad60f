package com.eg;

/**
 * Watches the agent's own threads; the agent only creates it.
 */
public class BlockedThreadFinder {

    private static BlockedThreadFinder instance = null;

    public static synchronized BlockedThreadFinder getInstance() {
        if (instance == null) {
            instance = new BlockedThreadFinder();
        }
        return instance;
    }
}
