package unnamed;

import java.util.Hashtable;
import java.util.List;

/**
 * A desktop agent's requests to the manager's desktop servlet.
 */
public class EgDesktopAgent {

    private EgMainAgent agent;

    public EgDesktopAgent(EgMainAgent agent) {
        this.agent = agent;
    }

    /**
     * Sends the parameters as key=value lines with the action (register or running); returns the
     * reply lines, null when the manager does not answer.
     */
    public List sendRequest(String action, Hashtable params) {
        return agent.timer.request("com.eg.desktop?action=" + action, EgAgentTimer.lines(params));
    }
}
