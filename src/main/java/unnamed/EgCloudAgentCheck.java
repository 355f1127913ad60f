package unnamed;

/**
 * Checks an agent installed in a cloud infrastructure; the agent only creates it and calls
 * checkCloudAndUpdate.
 */
public class EgCloudAgentCheck {

    public EgCloudAgentCheck(EgMainAgent agent) {
    }

    public void checkCloudAndUpdate() {
    }
}
