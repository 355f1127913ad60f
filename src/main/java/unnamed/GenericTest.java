package unnamed;

import com.eg.EgDebugInfo;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A test with the usual arguments: -host, -rptName, -mCount, -agentless true, -egMeasHost and
 * -egMeasPeriod. A run's measures are kept per descriptor ("" for a test without descriptors)
 * until the tester takes them.
 */
public abstract class GenericTest extends EgTest {

    public String entity = getClass().getSimpleName();
    public String targetHost = "";
    public String reportingName = "";
    public int measureCount = 0;
    public boolean meAgentless = false;
    public String egMeasHost = "";
    public String egMeasPeriod = "";
    public String nbtName = null;
    public boolean isNewDynamicInfoTest = false;
    public boolean needAgentlessDD = false;

    public Hashtable measures = new Hashtable();
    private boolean debug = EgDebugInfo.getAgentdebug();

    public GenericTest(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            String v = args[i + 1];
            if (args[i].equals("-host")) targetHost = v;
            else if (args[i].equals("-rptName")) reportingName = v;
            else if (args[i].equals("-mCount")) measureCount = Integer.parseInt(v);
            else if (args[i].equals("-agentless")) meAgentless = v.equalsIgnoreCase("true");
            else if (args[i].equals("-egMeasHost")) egMeasHost = v;
            else if (args[i].equals("-egMeasPeriod")) egMeasPeriod = v;
        }
    }

    public void setMeasureCount(int count) {
        measureCount = count;
    }

    public void addNewMeasure(ArrayList values) {
        addNewMeasure("", values);
    }

    public void addNewMeasure(String descriptor, ArrayList values) {
        measures.put(descriptor, values);
        if (debug) {
            System.out.println(entity + " " + reportingName + " " + descriptor + " " + values);
        }
    }

    /**
     * Sets nbtName to the target's short host name, null when it does not resolve.
     */
    public void checkNbt() {
        try {
            String name = InetAddress.getByName(targetHost).getHostName();
            nbtName = name.indexOf('.') > 0 && !Character.isDigit(name.charAt(0)) ? name.substring(0, name.indexOf('.')) : name;
        } catch (Exception e) {
            nbtName = null;
        }
    }
}
