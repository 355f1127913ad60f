/*
 * Each getter builds a fresh IniFile, so every call rereads eg_agenttype.ini and sees edits made
 * since the last call.
 */
package unnamed;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

/**
 * The agent's type, read from [AGENT_TYPE] of agent/config/eg_agenttype.ini.
 */
public class EgConfigureAgent {

    private static String get(String key) {
        return new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_agenttype.ini").getValue("AGENT_TYPE", key);
    }

    public static String getAgentType() {
        return get("AgentType");
    }

    public static String getMgrDefaultAgent() {
        return get("MgrDefaultAgent");
    }

    public static String getCliEmuStatus() {
        return get("CliEmuStatus");
    }
}
