package com.eg;

/**
 * A manager the agent can report to, and the proxy the agent reaches its managers through.
 */
public class EgManagerInfo {

    public static boolean isAgentProxySet = false;
    public static String agentProxyHost = null;
    public static String agentProxyPort = null;
    public static String agentProxyUserName = null;
    public static String agentProxyPassword = null;

    public String host;
    public String port;

    public EgManagerInfo(String host, String port) {
        this.host = host;
        this.port = port;
    }
}
