package unnamed;

import com.eg.ConnectionThread;
import com.eg.EgConfigInfo;
import com.eg.EgInstallInfo;
import com.eg.EgManagerInfo;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The agent's regular conversations with the manager. request() is the one place that sends a
 * request to a manager servlet.
 */
public class EgAgentTimer {

    private EgMainAgent agent;

    public EgAgentTimer(EgMainAgent agent) {
        this.agent = agent;
    }

    /**
     * Posts the lines to the servlet of the current manager, through the agent's proxy when one is
     * set, and returns the reply lines; null when the manager does not answer in time or answers
     * with an error.
     */
    public ArrayList request(String servlet, List lines) {
        try {
            URL url = new URL(EgInstallInfo.urlPrefix + "//" + EgMainAgent.mgrIp + ":" + EgMainAgent.port + EgConfigInfo.egMgrUrl + servlet);
            HttpURLConnection uc;
            if (EgManagerInfo.isAgentProxySet) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(EgManagerInfo.agentProxyHost, Integer.parseInt(EgManagerInfo.agentProxyPort.trim())));
                uc = (HttpURLConnection) url.openConnection(proxy);
            } else {
                uc = (HttpURLConnection) url.openConnection();
            }
            uc.setRequestMethod("POST");
            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
            ConnectionThread ct = new ConnectionThread(uc, false, new ArrayList(lines));
            if (!agent.checkForTimeout(ct) || ct.code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ct.data;
        } catch (Exception e) {
            EgAgentCommon.logToErrorFile("Warn", "EgAgentTimer", "Request " + servlet + " failed: " + e);
            return null;
        }
    }

    /**
     * The value of the first "key=value" line of a reply, or null.
     */
    public static String value(List reply, String key) {
        for (int i = 0; reply != null && i < reply.size(); i++) {
            String line = (String) reply.get(i);
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * "key=value" lines of a table.
     */
    public static ArrayList lines(Hashtable params) {
        ArrayList l = new ArrayList();
        for (Object k : params.keySet()) {
            l.add(k + "=" + params.get(k));
        }
        return l;
    }

    private ArrayList ip() {
        ArrayList l = new ArrayList();
        l.add("Ip=" + EgMainAgent.ipStr);
        return l;
    }

    /**
     * os.name as the agent names operating systems: Linux, Solaris, Windows2019, ...
     */
    public String getOSName() {
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            return "Windows" + os.substring(os.lastIndexOf(' ') + 1);
        }
        if (os.equals("SunOS")) {
            return "Solaris";
        }
        return os.replace(" ", "");
    }

    /**
     * Sets the clock difference to the manager's; false when the manager does not answer.
     */
    public boolean syncAgentTime() {
        String t = value(request("com.eg.time", ip()), "time");
        if (t == null) {
            return false;
        }
        try {
            EgDateInfo.setTimeDiff(Long.parseLong(t) - System.currentTimeMillis());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The manager's verdict on this agent's licence; -1 when it does not answer.
     */
    public int isValid(String ipStr) {
        ArrayList l = new ArrayList();
        l.add("Ip=" + ipStr);
        l.add("UID=" + EgMainAgent.uaid);
        String s = value(request("com.eg.validateAgent", l), "status");
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean registerAgentOnTheManager(String agentType, String hostName, String nick, String uaid, String cliEmuStatus) {
        ArrayList l = ip();
        l.add("agentType=" + agentType);
        l.add("host=" + hostName);
        l.add("nick=" + nick);
        l.add("UID=" + uaid);
        l.add("cliEmuStatus=" + cliEmuStatus);
        return request("com.eg.registerAgent", l) != null;
    }

    public String getValidNickForAgent(String uaid, String host, String fqdn) {
        ArrayList l = new ArrayList();
        l.add("UID=" + uaid);
        l.add("host=" + host);
        l.add("fqdn=" + fqdn);
        return value(request("com.eg.validNick", l), "nick");
    }

    private String setting(String key) {
        return value(request("com.eg.agentSettings", ip()), key);
    }

    public boolean getDetailedDiagnosis() {
        return "true".equalsIgnoreCase(setting("dd"));
    }

    /**
     * "normal,bad" frequencies of detailed diagnosis.
     */
    public String getMode(boolean dd) {
        String m = setting("ddMode");
        return m == null ? "" : m;
    }

    public boolean getEncryption() {
        return "true".equalsIgnoreCase(setting("encryption"));
    }

    public boolean sendVirtualInfo(String ipList, EgConfigInfo configInfo) {
        ArrayList l = ip();
        l.add("ipList=" + ipList);
        l.add("os=" + agent.os);
        return request("com.eg.virtualInfo", l) != null;
    }
}
