/*
 * Each tester thread builds one EgTest per argument string by reflection and then loops. On each
 * pass it runs every test, uploads non-empty measures through EgMainAgent.mgrUpload, records the
 * finish time in agent.lastUpdateForTest, and sleeps out the period. startTester must be called
 * once after construction, because it fills tests and measurePeriod before starting the thread.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Runs one test every measure period: one test object per argument string, their measures
 * uploaded to the manager, and detailed diagnosis every normalFreq runs when the manager enabled
 * it. The thread is listed as test:name in the agent's runningThread and ends, within a second,
 * once that entry is in deleteThread.
 */
public class EgTester extends Thread {

    public static Hashtable dataFileSync = new Hashtable();
    public static Hashtable threshFileSync = new Hashtable();

    public int measurePeriod;
    public EgTest[] tests;
    /** set while a run is in progress */
    public boolean inSync = false;

    protected String test;
    protected EgMainAgent agent;

    public EgTester(ThreadGroup group, String test, EgMainAgent agent, String mgrIp, String port, Long period) {
        super(group, test);
        this.test = test;
        this.agent = agent;
    }

    public void startTester(String[] args, Integer periodMs) throws Exception {
        measurePeriod = periodMs.intValue();
        // The test name is a class name in package unnamed. A missing class or constructor throws
        // before the thread starts, so no entry is registered.
        Class c = Class.forName("unnamed." + test);
        EgTest[] t = new EgTest[args.length];
        for (int i = 0; i < args.length; i++) {
            StringTokenizer st = new StringTokenizer(args[i]);
            String[] a = new String[st.countTokens()];
            for (int k = 0; k < a.length; k++) a[k] = st.nextToken();
            // The (Object) cast passes the token array as the single String[] argument.
            t[i] = (EgTest) c.getConstructor(String[].class).newInstance((Object) a);
        }
        tests = t;
        start();
    }

    public void run() {
        // The thread was named after the test in the constructor, so the entry reads, for example,
        // DiskTest:DiskTest.
        String entry = test + ":" + getName();
        synchronized (agent) {
            agent.runningThread.add(entry);
        }
        int runs = 0;
        while (!agent.deleteThread.contains(entry)) {
            inSync = true;
            runs++;
            EgTest[] t = tests;
            for (int i = 0; t != null && i < t.length; i++) {
                try {
                    runTest(t[i], runs);
                } catch (Exception e) {
                    EgAgentCommon.logToErrorFile("ERROR", test, "Run failed: " + e);
                }
            }
            synchronized (agent.lastUpdateForTest) {
                agent.lastUpdateForTest.put(test, new Long(System.currentTimeMillis()));
            }
            inSync = false;
            // The next run is timed from the end of this one, so a cycle lasts the period plus the
            // run time.
            long next = System.currentTimeMillis() + measurePeriod;
            while (System.currentTimeMillis() < next && !agent.deleteThread.contains(entry)) {
                try {
                    // Sleeping at most a second lets a stop request be seen within a second, and
                    // the 1 ms floor avoids a zero or negative sleep. With 2500 ms left it sleeps
                    // 1000, 1000, then 500.
                    Thread.sleep(Math.max(1, Math.min(1000, next - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                }
            }
        }
        synchronized (agent) {
            // Removing the entry clears the stop request, so a later tester with the same entry is
            // not stopped at once.
            agent.deleteThread.remove(entry);
        }
    }

    private void runTest(EgTest t, int runs) throws Exception {
        if (t.stopped) {
            return;
        }
        t.computeMeasures(new Hashtable());
        if (!(t instanceof GenericTest)) {
            return;
        }
        GenericTest g = (GenericTest) t;
        // A fresh table is swapped in before uploading, so the next run starts empty even if the
        // upload throws.
        Hashtable m = g.measures;
        g.measures = new Hashtable();
        if (m.size() == 0) {
            return;
        }
        EgMainAgent.mgrUpload.upload(test, g, m);
        // With normalFreq 3, diagnosis runs on runs 3, 6 and 9. A value of 0 turns it off and
        // avoids dividing by zero.
        if (EgMainAgent.ddEnabled && EgMainAgent.normalFreq > 0 && runs % EgMainAgent.normalFreq == 0) {
            diagnose(g, m);
        }
    }

    /**
     * Calls each *_dd method of the test's _DD class for each descriptor.
     */
    private void diagnose(GenericTest t, Hashtable m) throws Exception {
        Class c;
        try {
            c = Class.forName("unnamed." + test + "_DD");
        } catch (ClassNotFoundException e) {
            return;
        }
        Object dd = c.getConstructor(String.class).newInstance(test);
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            if (!name.endsWith("_dd")) {
                continue;
            }
            for (Enumeration e = m.keys(); e.hasMoreElements();) {
                String d = (String) e.nextElement();
                // Arguments match the method's parameters by position. The descriptor fills three
                // of them, and the method name without _dd is passed as the metric name.
                methods[i].invoke(dd, agent.hostName, t.targetHost, test, t.reportingName, d, d, d, t.targetHost,
                        name.substring(0, name.length() - 3), String.valueOf(System.currentTimeMillis()), t);
            }
        }
    }
}
