package unnamed;
import java.util.Hashtable;
import java.util.List;

public class EgMainAgent extends EgAgentCommon {

    public long sleepPeriod;
    public long totalSleepPeriod = 0L;
    public String entity = "EgMainAgent";
    public String hostName = getHostName();
    private String nickName = null;
    private static boolean _isDesktopAgent = false;
    private EgDesktopAgent desktopAgent = null;
    private long lastTimeDesktopRequest = 0L;

    /**
     * Maps the Manager's "ok" reply to a status: 1 for true, 2 for disallowed, 3 for na, -1 for
     * any other value, no "ok" line, or a null or empty response.
     */
    private int validateDesktopAgent() {
        int status = -1;

        boolean flag = false;
        boolean bDisallowed = false;
        boolean bNotAuto = false;
        List listResponse = sendRequestToDesktopServlet();
        if (listResponse != null && listResponse.size() > 0) {
            String strLine = null;
            int size = listResponse.size();
            int pos = -1;
            for (int i = 0; i < size; i++) {
                strLine = (String) listResponse.get(i);
                pos = strLine.indexOf("=");
                // Lines with no "=" or with an empty name before it are skipped.
                if (pos > 0) {
                    String strName = strLine.substring(0, pos).trim();
                    String strValue = strLine.substring(pos + 1).trim();
                    if (strName.equals("ok")) {
                        if (strValue.equals("true")) {
                            flag = true;
                        } else if (strValue.equals("disallowed")) {
                            bDisallowed = true;
                        } else if (strValue.equals("na")) {
                            bNotAuto = true;
                        }
                        // Only the first "ok" line counts, even if its value is unrecognised.
                        break;
                    }
                }
            }

            if (flag) {
                status = 1;
            } else if (bDisallowed) {
                status = 2;
            } else if (bNotAuto) {
                status = 3;
            }

            return status;

        } else {
            return -1;
        }

    }

    /**
     * Sends a request to Manager's Desktop servlet and receives the
     * response instructing the DesktopAgent what to do further
     * @return List
     */
    public List sendRequestToDesktopServlet() {
        // The time is recorded even when no request is sent.
        lastTimeDesktopRequest = System.currentTimeMillis();
        List listResponse = null;
        if (_isDesktopAgent && desktopAgent != null) {
            Hashtable params = new Hashtable();
            // if nickname is null or white space
            if (nickName == null || nickName.trim().length() == 0) {
                params.put("host-name", hostName);
            } else {
                // Only the part before the first ":" is sent; a nickname starting with ":" is sent
                // whole.
                int i = nickName.indexOf(":");
                if (i > 0) {
                    params.put("host-name", nickName.substring(0, i));
                } else {
                    params.put("host-name", nickName);
                }
            }
            try {
                listResponse = desktopAgent.sendRequest("running", params);
            } catch (Exception e) {
                logToErrorFile("Warn", entity, "Error in sending request from desktop agent to manager............");
                return null;
            }
        }
        return listResponse;
    }

    /**
     * Sends the desktop info to Manager through the Desktop servlet
     * @return int
     */
    public int sendDesktopInfo() {
        int status = -1;
        if (_isDesktopAgent && desktopAgent != null) {
            Hashtable params = new Hashtable();
            if (nickName == null || nickName.trim().length() == 0) {
                params.put("host-name", hostName);
            } else {
                int i = nickName.indexOf(":");
                if (i > 0) {
                    params.put("host-name", nickName.substring(0, i));
                } else {
                    params.put("host-name", nickName);
                }
            }
            List listResponse = null;
            try {
                listResponse = desktopAgent.sendRequest("register", params);
            } catch (Exception e) {
                logToErrorFile("Warn", entity, "Error in sending request from desktop agent to manager............");
                return -1; //request failed
            }
            // Any non-null response counts as success, whatever it contains.
            if (listResponse != null) {
                status = 1;
            } else {
                status = -1; //request failed
            }
        }
        return status;
    }

    /**
     * Validates sending of the desktop info to Manager
     * @return int
     */
    public int validateSendingDesktopInfo() {
        int status = -1;

        // Retries until the Manager answers; every failure sleeps, adds the wait to
        // totalSleepPeriod and lengthens the next wait.
        while (true) {
            status = sendDesktopInfo();
            if (status != -1) //Manager contacted
            {
                break;
            }
            // Handle the cluster case
            if (EgInstallInfo.isClusterSupported) {
                break;
            }

            logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
            threadSleep(sleepPeriod);
            totalSleepPeriod += sleepPeriod;
            // Compound assignment multiplies as double and truncates back to long, so 10000
            // becomes 15000, then 22500; 1001 becomes 1501.
            sleepPeriod *= 1.5;
            // Caps the backoff at EgConfigInfo.msecPerHour so waits stop growing after they reach
            // that value.
            if (sleepPeriod > EgConfigInfo.msecPerHour) {
                sleepPeriod = EgConfigInfo.msecPerHour;
            }
        }
        return status;
    }
}
