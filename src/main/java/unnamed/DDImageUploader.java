package unnamed;

/**
 * Uploads detailed-diagnosis images; the agent only starts it.
 */
public class DDImageUploader extends Thread {

    public DDImageUploader(EgMainAgent agent, MainAgentHelper helper) {
    }
}
