package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Uploads a test run's measures to the manager: the test, host and reporting name, then one line
 * per descriptor with its values.
 */
public class EgMgrUpload {

    private EgMainAgent agent;

    public EgMgrUpload(EgMainAgent agent) {
        this.agent = agent;
    }

    public boolean upload(String test, GenericTest t, Hashtable measures) {
        ArrayList l = new ArrayList();
        l.add("Ip=" + EgMainAgent.ipStr);
        l.add("test=" + test);
        l.add("host=" + t.targetHost);
        l.add("rptName=" + t.reportingName);
        l.add("time=" + (System.currentTimeMillis() + EgDateInfo.getTimeDiff()));
        for (Enumeration e = measures.keys(); e.hasMoreElements();) {
            String d = (String) e.nextElement();
            ArrayList v = (ArrayList) measures.get(d);
            StringBuffer sb = new StringBuffer("measure=" + d);
            for (int i = 0; i < v.size(); i++) {
                sb.append(i == 0 ? "=" : ",").append(v.get(i));
            }
            l.add(sb.toString());
        }
        return agent.timer.request("com.eg.upload", l) != null;
    }
}
