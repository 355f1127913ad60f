package unnamed;

/**
 * Discovers the applications on this host; the agent only starts it.
 */
public class AgentDiscovery extends Thread {

    public AgentDiscovery(EgMainAgent agent) {
    }
}
