package com.eg;

/**
 * Helper of application discovery; the agent only hands it the script-signing setting.
 */
public class AgentDiscoveryHelper {

    public static boolean isPSSignedScriptEnabled = false;
}
