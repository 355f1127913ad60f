package unnamed;

/**
 * Reports the agent's test information; the agent only starts it.
 */
public class TestInfoThread extends Thread {

    public TestInfoThread(EgMainAgent agent) {
    }
}
