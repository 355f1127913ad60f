package unnamed;

/**
 * Uploads profiler dumps; the agent only starts it.
 */
public class DDProfilerDumpUploader extends Thread {

    public DDProfilerDumpUploader(EgMainAgent agent, MainAgentHelper helper) {
    }
}
