package unnamed;

import com.eg.EgDebugInfo;
import java.util.ArrayList;

/**
 * Settings the agent's uploader threads share.
 */
public class MainAgentHelper {

    public MainAgentHelper(boolean perfmonCheck, ArrayList perfObjs, ArrayList perfCounters) {
    }

    /**
     * Logs whether agent debug is on.
     */
    public static void checkForDebugOnOff() {
        EgAgentCommon.logToErrorFile("INFO", "MainAgentHelper", "Agent debug is " + (EgDebugInfo.getAgentdebug() ? "on" : "off"));
    }
}
