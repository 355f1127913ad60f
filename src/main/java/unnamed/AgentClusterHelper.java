package unnamed;

import com.eg.EgInstallInfo;
import com.eg.EgManagerInfo;
import com.eg.IniFile;
import java.util.ArrayList;

/**
 * The managers of a cluster, one host=port line each under [MANAGERS] of
 * agent/config/eg_cluster.ini. With two or more the agent moves to the next one when its manager
 * does not answer.
 */
public class AgentClusterHelper {

    private static AgentClusterHelper instance = null;

    private ArrayList managers = new ArrayList();
    private int current = 0;
    private int switches = 0;

    /** false once a switch has come back round to where it started */
    public boolean managerChangeOccured = false;

    private AgentClusterHelper() {
        IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_cluster.ini");
        String[] hosts = ini.getVariables("MANAGERS");
        for (int i = 0; i < hosts.length; i++) {
            managers.add(new EgManagerInfo(hosts[i], ini.getValue("MANAGERS", hosts[i])));
            if (hosts[i].equals(EgMainAgent.mgrIp) && ini.getValue("MANAGERS", hosts[i]).equals(EgMainAgent.port)) {
                current = i;
            }
        }
        EgInstallInfo.isClusterSupported = managers.size() >= 2;
    }

    public static synchronized AgentClusterHelper getInstance() {
        if (instance == null) {
            instance = new AgentClusterHelper();
        }
        return instance;
    }

    /**
     * Moves EgMainAgent.mgrIp and port to the next manager.
     */
    public synchronized void switchManager() {
        if (!EgInstallInfo.isClusterSupported) {
            managerChangeOccured = false;
            return;
        }
        current = (current + 1) % managers.size();
        EgManagerInfo m = (EgManagerInfo) managers.get(current);
        EgMainAgent.mgrIp = m.host;
        EgMainAgent.port = m.port;
        switches++;
        managerChangeOccured = switches < managers.size();
        if (!managerChangeOccured) {
            switches = 0;
        }
        EgAgentCommon.logToErrorFile("INFO", "AgentClusterHelper", "Switched to manager " + m.host + ":" + m.port);
    }

    /**
     * The manager the agent reports to now; null when the agent is not in a cluster.
     */
    public EgManagerInfo getManagerToUpload(EgMainAgent agent) {
        if (!EgInstallInfo.isClusterSupported) {
            return null;
        }
        return new EgManagerInfo(EgMainAgent.mgrIp, EgMainAgent.port);
    }
}
