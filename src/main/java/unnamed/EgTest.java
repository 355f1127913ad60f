package unnamed;

import java.util.Hashtable;

/**
 * A test that a tester runs every measure period.
 */
public abstract class EgTest {

    public boolean stopped = false;

    public abstract void computeMeasures(Hashtable resultHash);

    public void stopTest() {
        stopped = true;
    }

    public void logToErrorFile(String level, String entity, String msg) {
        EgAgentCommon.logToErrorFile(level, entity, msg);
    }
}
