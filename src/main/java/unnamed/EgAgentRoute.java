package unnamed;

/**
 * Correlates the network route to the manager; the agent only creates it.
 */
public class EgAgentRoute {

    public EgAgentRoute(EgMainAgent agent) {
    }
}
