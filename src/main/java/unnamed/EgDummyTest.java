package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The heartbeat test that every monitored subject gets: one measure, 1 while the agent runs.
 */
public class EgDummyTest extends GenericTest {

    public EgDummyTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable resultHash) {
        ArrayList l = new ArrayList();
        l.add(new Double(1));
        addNewMeasure(l);
    }
}
