package unnamed;

/**
 * Upgrades the agents inside virtual machines; the agent only starts it.
 */
public class EgVmAgentThread extends Thread {

    private static EgVmAgentThread instance = null;

    public static synchronized EgVmAgentThread getInstance() {
        if (instance == null) {
            instance = new EgVmAgentThread();
        }
        return instance;
    }

    public void setMainAgent(EgMainAgent agent) {
    }
}
