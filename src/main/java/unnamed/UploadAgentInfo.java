package unnamed;

import java.util.ArrayList;

/**
 * Tells the manager this agent's addresses, host, operating system and agent ID.
 */
public class UploadAgentInfo {

    private EgMainAgent agent;

    public UploadAgentInfo(EgMainAgent agent) {
        this.agent = agent;
    }

    public boolean upload() {
        ArrayList l = new ArrayList();
        l.add("Ip=" + EgMainAgent.ipStr);
        l.add("ipList=" + agent.ipList);
        l.add("host=" + agent.hostName);
        l.add("os=" + agent.os);
        l.add("UID=" + EgMainAgent.uaid);
        return agent.timer.request("com.eg.agentInfo", l) != null;
    }
}
