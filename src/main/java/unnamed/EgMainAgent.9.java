package unnamed;
import com.eg.EgAgentInfo;
import com.eg.EgDebugInfo;
import com.eg.IniFile;
import com.eg.downloadJarFile;
import com.egurkha.util.EgUtilities;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

public class EgMainAgent extends EgAgentCommon  {

    public static Hashtable ht_TesterDetailHash = new Hashtable();
    public static Hashtable ht_AgentSelfTestInfo = new Hashtable();
    public static Hashtable ht_TotalTimeHash = new Hashtable();
    public static Hashtable ht_FinalTotalTimeHash = new Hashtable();
    public static Hashtable ht_SleepStartTimeHash = new Hashtable();
    public static Hashtable ht_TotalSleepTimeHash = new Hashtable();
    public static Hashtable ht_FinalTotalSleepTimeHash = new Hashtable();

    public boolean debug = EgDebugInfo.getAgentdebug();

    public ArrayList runningThread = new ArrayList();
    public ArrayList deleteThread = new ArrayList();
    public int runningTesters = 0;

    public com.eg.EgConfigInfo configInfo;

    public String local = "agent";
    public String remote = "manager";
    public String entity = "EgMainAgent";

    public static ArrayList winpcapTests = new ArrayList();
    public static boolean isRunningWinpcap = false;

    private String[] testNames;
    private String[] testClasses;
    private String[] testModes;

    public String[] testsToRun;

    public ArrayList currentTestNames = new ArrayList ();

    public static String mgrIp;
    public static String port = "8080";

    private boolean needToDownload = false;
    private boolean threadsRunning = false;

    public static String[] ipAddresses;

    /**
     * All tester threads built by testGenerator are created in this group.
     */
    ThreadGroup group = new ThreadGroup("EgTests");
    private long lperiod;
    private boolean startedThresholding = false;
    public Thresholder thresholder;

    public Hashtable argumentsForTest = new Hashtable();
    public Hashtable measurePeriodForTest = new Hashtable();
    public long testerSuspendPeriod = 500L;
    public Hashtable lastUpdateForTest = new Hashtable();
    public Hashtable testerForTest = new Hashtable();

    public static boolean isExternalAgent = false;

    public void processSectionForThisAgent (String hosts, String[] parsedHosts) {
        boolean newTestersAdded = false;
        EgAgentInfo agentInfo = new EgAgentInfo("agent");
        isExternalAgent = agentInfo.isExternalAgent();
        agentInfo = null;
        removeFile(configInfo.webAdapterLockFile);
        IniFile inFilePtr = new IniFile(configInfo.getAgentsFile(this.local));

        // Every test known before this pass starts as false; testGenerator marks the ones still
        // configured as true and appends true for new ones, so any false left afterwards is a test
        // to remove.
        ArrayList flag = new ArrayList();
        for (int j = 0; j < currentTestNames.size(); j++) {
            flag.add(new Boolean(false));
        }

        String[] indexArray = inFilePtr.getSubjects();
        EgAgentInfo e2 = new EgAgentInfo("agent");
        testsToRun = e2.getAllTestsFor(indexArray);
        e2 = null;

        this.needToDownload = true;
        downloadNewClasses();

        if (testGenerator(inFilePtr, indexArray, testNames, testClasses, testModes, flag, testsToRun)) {
            newTestersAdded = true;
        }

        // flag runs parallel to currentTestNames, so both lose the same index together; j is
        // stepped back so the element that shifts into slot j is still checked.
        for (int j = 0; j < flag.size(); j++) {
            boolean b = ((Boolean) flag.get(j)).booleanValue();
            if (!b) {
                String newKey = (String) currentTestNames.get(j);
                testerForTest.remove(newKey);

                // The per-test maps are changed under the lastUpdateForTest lock, the same lock
                // testGenerator holds when it resets lastUpdateForTest.
                synchronized (lastUpdateForTest) {
                    argumentsForTest.remove(newKey);
                    measurePeriodForTest.remove(newKey);
                    lastUpdateForTest.remove(newKey);
                    ht_AgentSelfTestInfo.remove(newKey);
                    ht_TotalTimeHash.remove(newKey);
                    ht_FinalTotalTimeHash.remove(newKey);
                    ht_SleepStartTimeHash.remove(newKey);
                    ht_TotalSleepTimeHash.remove(newKey);
                    ht_FinalTotalSleepTimeHash.remove(newKey);
                    ht_TesterDetailHash.remove(newKey);
                }

                if (debug) {
                    System.out.println("Removing test " + newKey);
                }
                flag.remove(j);
                currentTestNames.remove(j);
                int c = runningThread.size();
                // runningThread entries are prefixed "testName:", so only the first entry for this
                // test is moved to deleteThread.
                String search = newKey + ":";
                for (int x = 0; x < c; x++) {
                    String s = (String) runningThread.get(x);
                    if (s.startsWith(search)) {
                        synchronized (this) {
                            runningThread.remove(x);
                            deleteThread.add(s);
                        }
                        break;
                    }
                }
                // The running count drops once per removed test, even when no runningThread entry
                // matched.
                synchronized (this) {
                    runningTesters--;
                    j--;
                }
            }
        }

        if (debug) {
            System.out.println("Running Testers " + runningTesters);
        }
        if (runningTesters > 0) {
            threadsRunning = true;
        } else {
            threadsRunning = false;
        }
        if (newTestersAdded) {
            updateThresholder();
        }
        // The Thresholder is created only once, the first time any test is configured; later
        // passes only refresh it through updateThresholder.
        if (currentTestNames.size() > 0 && !startedThresholding) {
            thresholder = new Thresholder(this);
            startedThresholding = true;
        }
        // isRunningWinpcap follows whether any current test is listed in winpcapTests; with no
        // tests configured it keeps its old value.
        if (currentTestNames.size() > 0) {
            if (isRunningWinpcap) {
                boolean anyFound = false;
                for (int i = 0; i < currentTestNames.size(); i++) {
                    if (winpcapTests.contains((String) currentTestNames.get(i))) {
                        anyFound = true;
                        break;
                    }
                }
                if (anyFound == false) {
                    isRunningWinpcap = false;
                }
            } else {
                boolean anyFound = false;
                for (int i = 0; i < currentTestNames.size(); i++) {
                    if (winpcapTests.contains((String) currentTestNames.get(i))) {
                        anyFound = true;
                        break;
                    }
                }
                if (anyFound == true) {
                    isRunningWinpcap = true;
                }
            }
        }
        // kill AppLaunch.exe when no app launch test is configured
        boolean isKillAppLaunch = true;
        if (currentTestNames.contains("AppLaunchTest") || currentTestNames.contains("TermAppLaunchTest") || currentTestNames.contains("VTAppLaunchTest")) {
            isKillAppLaunch = false;
        }
        // AppLaunch.exe is killed with its child tree only when none of the three app launch tests
        // is configured; any failure is ignored.
        if (isKillAppLaunch) {
            try {
                EgUtilities egUtil = EgUtilities.createInstance();
                egUtil.getExecOutputLines("TASKKILL.EXE /F /T /IM AppLaunch.exe");
                AppLaunchTestThread.isThreadStarted = false;
            } catch (Exception ex) {}
        }
    }

    /**
     * Uniform value in [min, max); e.g. min 0.1 and max 1.0 give a value from 0.1 up to but not
     * including 1.0.
     */
    public static double getRandom(double min, double max, Random aRandom) {
        double randomNumber = -5.0;
        double range = max - min;
        double fraction = range * aRandom.nextDouble();
        randomNumber = fraction + min;
        return randomNumber;
    }

    /**
     * Returns null or one-element input as is, and the input if anything throws.
     */
    private static String[]  shuffle(String[] orig) {
        if (orig == null || orig.length == 1) {
            return orig;
        }
        try {
            ArrayList o = new ArrayList();
            for (int i = 0; i  < orig.length; i++) {
                o.add(orig[i]);
            }
            ArrayList n = new ArrayList();
            for (int i = 0; i  < orig.length; i++) {
                int len = o.size();
                double randomNo = getRandom(0.1, 1.0, new Random());
                // Scaling the remaining size by a factor in [0.1, 1.0) picks an index; e.g. 5 left
                // and 0.55 gives index 2.
                len = (int)(randomNo * len);
                // Caps the index at the last element.
                if (len >= o.size()) {
                    len--;
                }
                String s =(String)o.get(len);
                n.add(s);
                o.remove(len);
            }
            String[] xx = new String[n.size()];
            for (int i = 0; i < xx.length; i++) {
                xx[i] = (String)n.get(i);
            }
            return (xx);
        }
        catch (Exception grr) {
            return orig;
        }
    }

    /**
     * Each config value is read as "mode, arguments, measure period in seconds". Only tests listed
     * in testsToRun are started, and each test gets the smallest period of its entries, e.g. 60
     * and 300 give 60000 ms.
     */
    public  boolean testGenerator(IniFile inFilePtr, String[] ipAddress,
        String[] testNames, String[] testClasses, String[] testModes,
        ArrayList flag, String[] testsToRun)
    {
        int minMeasurePeriod = 10;
        int minUploadPeriod = 10;
        int numTargets = 1;

        boolean newTestersAdded = false;

        ArrayList myTests = new ArrayList();
        if (testsToRun != null) {
            for(int j = 0; j < testsToRun.length; j++) {
                myTests.add((String)testsToRun[j]);
            }
        }

        ArrayList allVars = new ArrayList();
        ArrayList allIndexes = new ArrayList();

        for (int x = 0; x < ipAddress.length; x++) {
            String[] v = inFilePtr.getVariables(ipAddress[x]);
            // Variable order within each section is shuffled before tests are matched.
            v = shuffle(v);
            for(int j = 0; j < v.length; j++) {
                allVars.add(v[j]);
                allIndexes.add(ipAddress[x]);
            }
        }
        String[] var = new String[allVars.size()];
        String[] indexes = new String[allVars.size()];
        for (int x = 0; x < var.length; x++) {
            var[x] = (String)allVars.get(x);
            indexes[x] = (String)allIndexes.get(x);
        }
        String[] matSecVars = new String[var.length];
        String[] matSecVals = new String[var.length];
        String[] argsList = new String[var.length];
        int[] meaPeriodList = new int[var.length];
        boolean[] isAuto = new boolean[var.length];
        for (int j = 0; j < var.length; j++) {
            matSecVars[j] = new String(var[j]);
            matSecVals[j] = inFilePtr.getValue(indexes[j], matSecVars[j]);
            matSecVals[j].trim();
            StringTokenizer st1 = new StringTokenizer(matSecVals[j], ",");
            if (st1.countTokens() != 0) {
                String junk = st1.nextToken();
                // A first token of "-auto" marks the entry as auto; such entries are skipped later
                // while their arguments contain " $".
                if (junk.trim().equalsIgnoreCase("-auto")) {
                    isAuto[j] = true;
                } else {
                    isAuto[j] = false;
                }
                String temp = new String(st1.nextToken().trim());
                if (temp != null &&
                        temp.toLowerCase().indexOf("password") != -1)
                {
                    String newTemp = "";
                    ArrayList aListValues = getParameterList(temp);
                    if (aListValues != null && !aListValues.isEmpty()) {
                        // Arguments are taken as alternating name and value items, and any value
                        // whose name ends in "password" is decrypted before being rebuilt as "name
                        // value" pairs.
                        for (int i = 0; i < aListValues.size(); i+= 2) {
                            String strParamName = (String)aListValues.get(i);
                            String strParamValue = (String)aListValues.get(i + 1);

                            if (strParamName.toLowerCase().endsWith("password")) {
                                String crypted = strParamValue;// -- encrypted
                                String tempPass = "";
                                // A value holding "|" is split, each piece is decrypted, and the
                                // results are joined with "~p@ss~".
                                if (crypted.indexOf("|") > -1) {
                                    StringTokenizer st11 = new StringTokenizer(crypted, "|");
                                    while (st11.hasMoreTokens()) {
                                        tempPass += (EgCrypt.decrypt((String)st11.nextToken()) + "~p@ss~");
                                    }
                                    tempPass = tempPass.substring(0, tempPass.length() - 1);
                                } else {
                                    tempPass = EgCrypt.decrypt(crypted);
                                }
                                strParamValue = tempPass;
                            }
                            newTemp += (strParamName + " " + strParamValue + " ");
                        }
                        temp = newTemp.trim();
                    }
                }
                argsList[j] = temp;
                try {
                    // A missing or non-numeric period falls back to 300 seconds.
                    meaPeriodList[j] =  Integer.parseInt(st1.nextToken().trim());
                } catch (Exception g4) {
                    meaPeriodList[j] = 300;
                }
            }
        }
        for(int j = 0; j < testNames.length; j++) {
            if (myTests.contains((String)testNames[j])) {
                String key = testNames[j];
                ArrayList argsStore = new ArrayList();
                ArrayList measurePeriod = new ArrayList();
                for (int l = 0; l < matSecVars.length; l++) {
                    if (matSecVars[l].startsWith(testNames[j] + ":") &&
                        (
                            !isAuto[l] ||
                            argsList[l].indexOf(" $") < 0
                        )
                    ) {
                        argsStore.add(argsList[l]);
                        measurePeriod.add(new Integer(meaPeriodList[l]));
                    }
                }
                if (argsStore.size() != 0) {
                    String[] argsArray = new String[argsStore.size()];
                    for (int p = 0; p < argsStore.size(); p++) {
                        argsArray[p] = (String)argsStore.get(p);
                    }
                    Object[] measurePeriodAry = measurePeriod.toArray();
                    minMeasurePeriod = ((Integer)measurePeriodAry[0]).intValue();
                    if (measurePeriodAry.length > 1) {
                        for (int g = 1; g < measurePeriodAry.length; g++) {
                            if (((Integer)measurePeriodAry[g]).intValue() < minMeasurePeriod) {
                                minMeasurePeriod = ((Integer)measurePeriodAry[g]).intValue();
                            }
                        }
                    }
                    argumentsForTest.put(key, argsArray);
                    synchronized (lastUpdateForTest) {
                        // The last update time is reset to 0 for every configured test, including
                        // ones already running.
                        lastUpdateForTest.put(key, new Long(0));
                    }
                    measurePeriodForTest.put(key, new Integer(minMeasurePeriod * 1000));

                    // Tests already running only get their arguments and period refreshed and
                    // their flag set; no second tester is built.
                    int k = currentTestNames.indexOf(key);
                    if (k >= 0) {
                        flag.set(k, new Boolean(true));
                        if (debug) {
                            System.out.println("Test " + key +
                                " is already running!");
                        }
                        continue;
                    }

                    if (debug) {
                        System.out.println("Test " + key +
                            " is not running yet!");
                    }

                    try {
                        // The test is listed before its class is loaded, so a failure to load or
                        // build it still leaves it in currentTestNames with its flag set to true.
                        currentTestNames.add(key);
                        flag.add(new Boolean(true));
                        if (debug) { System.out.println("ADDING " + testNames[j]); }
                        // Only "java" and "jre" modes get a tester object; other modes are listed
                        // but not started or counted.
                        if (testModes[j].equalsIgnoreCase("java") ||
                            testModes[j].equalsIgnoreCase("jre"))
                        {
                            String threadName = new String(key);
                            Class c = Class.forName(testClasses[j]);
                            // Tester classes must have a public constructor of exactly
                            // (ThreadGroup, String, EgMainAgent, String, String, Long) and a
                            // startTester(String[], Integer) method.
                            Class[] paramTypes = {
                                Class.forName("java.lang.ThreadGroup"),
                                Class.forName("java.lang.String"),
                                Class.forName("EgMainAgent"),
                                Class.forName("java.lang.String"),
                                Class.forName("java.lang.String"),
                                Class.forName("java.lang.Long")
                            };
                            Constructor ctor = c.getConstructor(paramTypes);
                            Long tperiod = new Long(this.lperiod);
                            Object[] params = {
                                this.group,
                                threadName, this,
                                this.mgrIp, this.port, tperiod
                            };
                            Object o = ctor.newInstance(params);

                            testerForTest.put(threadName, o);

                            Class[] argsType = {
                                Class.forName("[Ljava.lang.String;"),
                                Class.forName("java.lang.Integer") };
                            Object[] objArgs = new Object[2];
                            objArgs[0] = argsArray;
                            objArgs[1] = new Integer(minMeasurePeriod * 1000);
                            try {
                                c.getMethod("startTester", argsType).invoke(o, objArgs);
                            } catch (Exception e) {
                                logToErrorFile("Warn", this.entity,
                                    e.toString() + " for " + threadName);
                                System.err.println("Exception for test - " + threadName);
                                e.printStackTrace();
                            }
                            // The tester is counted as running even when startTester threw.
                            synchronized (this) {
                                runningTesters++;
                                newTestersAdded = true;
                            }
                            // Starts are spaced by testerSuspendPeriod (500 ms by default).
                            try {
                                Thread.currentThread().sleep(this.testerSuspendPeriod);
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {
                        logToErrorFile("WARN", this.entity, e.toString());
                    }
                }
            }
        }
        return newTestersAdded;
    }
    /**
     * Sleeps for the smaller of the two periods.
     */
    private void threadSleep
                (long s1, long s2)
    {
        if (s1 < s2) {
            threadSleep(s1);
        } else {
            threadSleep(s2);
        }
        return;
    }
    /**
     * Sleeps until sleepPeriod ms from now unless another thread sets startWork first; each chunk
     * is clamped between minimumSleep and maxSleep.
     */
    private void threadSleep
                (long sleepPeriod) {
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        synchronized (syncFlag) {
            startWork = false;
            isInterrupted = false;
        }
        while (sleepPeriod > 0) {
            if (sleepPeriod < minimumSleep) {
                sleepPeriod = minimumSleep;
            } else if (sleepPeriod > maxSleep)
            {
                sleepPeriod = maxSleep;
            }
            try {
                Thread.currentThread().sleep(sleepPeriod);
            } catch (InterruptedException e) {
                // An interrupt is recorded in isInterrupted rather than ending the wait.
                synchronized (syncFlag) {
                    isInterrupted = true;
                }
            }
            if (startWork) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            // The remaining time is recomputed from the deadline, so short or interrupted sleeps
            // do not push it back.
            sleepPeriod =  nextMeasureTime - currentTime;
        }
        // Reached only when the deadline passes; an early return leaves startWork as set by the
        // other thread.
        synchronized (syncFlag) {
            startWork = true;
        }
        return;
    }
    /**
     * Factor from the last two digits of the clock in ms: a time ending in 37 gives 0.37 and one
     * ending in 05 is raised to 0.1, so the result lies in [0.1, 0.99].
     */
    public static double getRandom() {
        long c = System.currentTimeMillis();
        double d = (c % 100) *  0.01;
        if (d < 0.1) {
            d = 0.1;
        }
        return  d;
    }
    /**
     * Spreads a period by plus or minus 20%; e.g. 300 gives 240 to 360, so a factor of 0.5 returns
     * 300, 0.1 returns 252 and 0.99 returns 358.
     */
    public static long getNextPeriod(int period) {
        double randomizeFactor = 0.20;
        double upper = period * (1 + randomizeFactor);
        double lower = period * (1 - randomizeFactor);
        return (long) (lower + (getRandom() * ( upper -lower)));
    }
    /**
     * Upper bound comes first, and the result lies between lower plus 10% and lower plus 99% of
     * the span.
     */
    public long getNextPeriod(double upper, double lower) {
        return (long) (lower + (getRandom() * ( upper -lower)));
    }
    public boolean getNewTopologyFile() {
        return getHttpFileFromMgr(configInfo.getTopologyFile(this.remote),
            configInfo.getTopologyFile(this.local));
    }
    /**
     * Polls the connection thread every 250 ms until it is done (true) or getResponseCodeTimeout
     * ms pass (false, after the thread is interrupted and stopped).
     */
    public boolean checkForTimeout(com.eg.ConnectionThread ct) {
        long timeout = configInfo.getResponseCodeTimeout;
        long sleepPeriod = 250, totalSleepTime = 0;
        while (true)
        {
            long then = System.currentTimeMillis();
            threadSleep(sleepPeriod);
            if (ct.done) {
                return true;
            }
            long now = System.currentTimeMillis();
            long realSleep = now - then;
            totalSleepTime += realSleep;
            // A clock that moves backwards ends the wait as a timeout.
            if ((totalSleepTime >= timeout) || realSleep < 0) {
                break;
            }
            long nextSleepTime = sleepPeriod;
            // The last sleep is cut to the time left so the total does not run past the timeout.
            if (timeout - totalSleepTime < nextSleepTime)
            {
                nextSleepTime = timeout - totalSleepTime;
            }
            if ((sleepPeriod = nextSleepTime) <= 0) {
                ct.interrupt();
                Thread.currentThread().yield();
                ct.stop();
                return false;
            }
        }
        ct.interrupt();
        Thread.currentThread().yield();
        ct.stop();
        return false;
    }
    public boolean checkForTimeout(com.eg.ConnectionThread ct, boolean b) {
        //b used _only_ to differentiate function signature
        long timeout = configInfo.getResponseCodeTimeout;
        // This variant waits at least three minutes whatever getResponseCodeTimeout says.
        long minWaitTime = (3 * configInfo.msecPerMin);
        if (timeout < minWaitTime) {
            timeout = minWaitTime;
        }
        long sleepPeriod = 250, totalSleepTime = 0;
        while (true)
        {
            long then = System.currentTimeMillis();
            threadSleep(sleepPeriod);
            if (ct.done) {
                return true;
            }
            long now = System.currentTimeMillis();
            long realSleep = now - then;
            totalSleepTime += realSleep;
            if ((totalSleepTime >= timeout) || realSleep < 0) {
                break;
            }
            long nextSleepTime = sleepPeriod;
            if (timeout - totalSleepTime < nextSleepTime)
            {
                nextSleepTime = (long) (timeout - totalSleepTime);
            }
            if ((sleepPeriod = (long) nextSleepTime) <= 0) {
                ct.interrupt();
                Thread.currentThread().yield();
                ct.stop();
                return false;
            }
        }
        ct.interrupt();
        Thread.currentThread().yield();
        ct.stop();
        return false;
    }
    /**
     * Same wait as the ConnectionThread variant, with the three-minute floor, for a jar download
     * thread.
     */
    public boolean checkForTimeout(downloadJarFile ct, boolean b) {
        //b used _only_ to differentiate function signature
        long timeout = this.configInfo.getResponseCodeTimeout;
        long minWaitTime = (3 * this.configInfo.msecPerMin);
        if (timeout < minWaitTime) {
            timeout = minWaitTime;
        }
        long sleepPeriod = 250, totalSleepTime = 0;
        while (true)
        {
            long then = System.currentTimeMillis();
            threadSleep(sleepPeriod);
            if (ct.done) {
                return true;
            }
            long now = System.currentTimeMillis();
            long realSleep = now - then;
            totalSleepTime += realSleep;
            if ((totalSleepTime >= timeout) || realSleep < 0) {
                break;
            }
            long nextSleepTime = sleepPeriod;
            if (timeout - totalSleepTime < nextSleepTime)
            {
                nextSleepTime = (long) (timeout - totalSleepTime);
            }
            if ((sleepPeriod = (long) nextSleepTime) <= 0) {
                ct.interrupt();
                Thread.currentThread().yield();
                ct.stop();
                return false;
            }
        }
        ct.interrupt();
        Thread.currentThread().yield();
        ct.stop();
        return false;
    }
}
