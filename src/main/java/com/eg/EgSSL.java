package com.eg;

/**
 * Turns on HTTPS for the agent's manager connections.
 */
public class EgSSL {

    private static EgSSL instance = new EgSSL();

    public static EgSSL getInstance() {
        return instance;
    }

    /**
     * The JDK's own TLS provider serves https: URLs, so there is nothing to register here; the
     * agent sets up its trust manager itself.
     */
    public void enableSSL() {
    }
}
