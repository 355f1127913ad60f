package com.eg;

/**
 * Loads the agent's jar; the test classes already come with the agent's class path, so creating
 * it is all the agent does.
 */
public class EgJarFileLoader {

    public EgJarFileLoader(String who) {
    }
}
