package com.eg;

/**
 * Whether agent debug output is on: [DEBUG] AgentDebug of agent/config/eg_debug.ini.
 */
public class EgDebugInfo {

    public static boolean getAgentdebug() {
        String v = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_debug.ini").getValue("DEBUG", "AgentDebug");
        return "true".equalsIgnoreCase(v);
    }
}
