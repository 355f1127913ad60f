package unnamed;

import com.eg.EgConfigInfo;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;

/**
 * What the agent's threads share: the error log, facts about this host and the sleep settings.
 */
public class EgAgentCommon extends Thread {

    /** longest single sleep, and the value it returns to when no setting gives one */
    public static long maxSleep = 15 * EgConfigInfo.msecPerMin;
    public static long defaultMaxSleep = 15 * EgConfigInfo.msecPerMin;
    /** shortest single sleep */
    public long minimumSleep = 100;

    /** guards startWork and isInterrupted */
    public Object syncFlag = new Object();
    public boolean startWork = false;
    public boolean isInterrupted = false;

    /**
     * Appends "date level entity: msg" to the agent's error_log.
     */
    public static synchronized void logToErrorFile(String level, String entity, String msg) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(EgConfigInfo.egAgentErrorFile, true));
            out.println(new Date() + " " + level + " " + entity + ": " + msg);
            out.close();
        } catch (Exception e) {
        }
    }

    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * This host's IPv4 addresses, loopback last.
     */
    public String[] getIpAddressesOfHost() {
        ArrayList ips = new ArrayList();
        ArrayList loopback = new ArrayList();
        try {
            for (Enumeration n = NetworkInterface.getNetworkInterfaces(); n.hasMoreElements();) {
                for (Enumeration a = ((NetworkInterface) n.nextElement()).getInetAddresses(); a.hasMoreElements();) {
                    InetAddress addr = (InetAddress) a.nextElement();
                    if (addr.getAddress().length == 4) {
                        (addr.isLoopbackAddress() ? loopback : ips).add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
        }
        ips.addAll(loopback);
        return (String[]) ips.toArray(new String[0]);
    }

    public String getOsOfHost() {
        return System.getProperty("os.name");
    }

    /**
     * The MD5 digest of s in hex.
     */
    public String generateMD(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }
}
