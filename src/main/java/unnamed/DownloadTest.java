package unnamed;

/**
 * Makes sure the classes of the agent's tests are there. They ship in the agent's jar, so nothing
 * is fetched: a test is ready when its class loads.
 */
public class DownloadTest {

    private EgMainAgent agent;

    public DownloadTest(EgMainAgent agent) {
        this.agent = agent;
    }

    public void reset() {
        agent.downloadTestUpdateTime = 0;
    }

    /**
     * True when every test's class loads; the others are logged.
     */
    public boolean download(String[] tests) {
        boolean ok = true;
        for (int i = 0; i < tests.length; i++) {
            try {
                Class.forName("unnamed." + tests[i]);
            } catch (Throwable t) {
                EgAgentCommon.logToErrorFile("Warn", "DownloadTest", "No class for test " + tests[i]);
                ok = false;
            }
        }
        agent.downloadTestUpdateTime = System.currentTimeMillis();
        return ok;
    }
}
