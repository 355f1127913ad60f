package unnamed;

/**
 * The tester of tests that have no tester of their own.
 */
public class EgHelperContext extends EgTester {

    public EgHelperContext(ThreadGroup group, String test, EgMainAgent agent, String mgrIp, String port, Long period) {
        super(group, test, agent, mgrIp, port, period);
    }
}
