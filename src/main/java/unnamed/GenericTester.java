package unnamed;

/**
 * The tester of _ex and smart-threshold tests.
 */
public class GenericTester extends EgTester {

    public GenericTester(ThreadGroup group, String test, EgMainAgent agent, String mgrIp, String port, Long period) {
        super(group, test, agent, mgrIp, port, period);
    }
}
