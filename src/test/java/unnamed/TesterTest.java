/*
 * Runs CtxCdStatusTest against a status page served from a local HTTP server and follows its
 * results through the agent. It checks the measures the test computes, the tester thread the agent
 * starts for it, the uploads and detailed-diagnosis files that reach the manager, and restart and
 * removal. The page text sits in a static field that the server's handler reads on every request,
 * and the test's private cloudStatusUrl is pointed at that server by reflection. A test therefore
 * changes what CtxCdStatusTest sees by assigning page or the URL, and reset puts both back before
 * each test. configured writes the agent's ini files and makes it process its section, which
 * creates the tester; stop empties the section, which removes it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AgentFixture.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TesterTest {

    static File mgr;
    static String page;
    static String pageUrl;
    static final String KEY = "CtxCdStatusTest";

    @BeforeAll
    static void servers() throws Exception {
        mgr = startManager();
        page = Files.readString(new File("stubs/status/index.html").toPath());
        // Port 0 lets the system pick a free port; the chosen port is read back into pageUrl.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // page is read at request time, so a new value takes effect on the next fetch.
            byte[] b = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        pageUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        statusUrl(pageUrl);
    }

    static void statusUrl(String url) throws Exception {
        // cloudStatusUrl is private and static, so it is set by reflection with a null instance.
        Field f = CtxCdStatusTest.class.getDeclaredField("cloudStatusUrl");
        f.setAccessible(true);
        f.set(null, url);
    }

    @BeforeEach
    void reset() throws Exception {
        // One test turns ddEnabled on, and it goes back off here so other tests write no diagnosis
        // files.
        EgMainAgent.ddEnabled = false;
        // The page and the URL are reread because some tests replace them.
        page = Files.readString(new File("stubs/status/index.html").toPath());
        statusUrl(pageUrl);
    }

    static Hashtable measures(String html) {
        page = html;
        // computeMeasures runs in the calling thread. Its results are read from the measures
        // field, keyed by group and service (such as Workspace:Citrix Gateway) or by a summary
        // name.
        CtxCdStatusTest t = new CtxCdStatusTest(new String[] {"-host", "localhost"});
        t.computeMeasures(new Hashtable());
        return t.measures;
    }

    static double status(Hashtable m, String d) {
        // The status is the first element of the list stored for that key.
        return (Double) ((List) m.get(d)).get(0);
    }

    /** an agent whose thresholds list CtxCdStatusTest and whose agents file holds the given entries */
    static EgMainAgent configured(String entries) throws Exception {
        EgMainAgent a = agent();
        write("agent/config/eg_tests.ini", "[AGENT_SETTINGS]\nMaxSleep=15\n");
        write("agent/config/eg_thresholds.ini", "[CtxCdStatusTest]\n");
        write("agent/config/eg_agents.ini", "[localhost]\n" + entries);
        // getTestInfo reads the ini files first; processSectionForThisAgent then applies the
        // localhost entries and starts or stops testers.
        a.getTestInfo();
        a.processSectionForThisAgent(a.hostName, EgMainAgent.ipAddresses);
        return a;
    }

    static void stop(EgMainAgent a) throws Exception {
        // An empty section drops every test it held before.
        write("agent/config/eg_agents.ini", "[localhost]\n");
        a.processSectionForThisAgent(a.hostName, EgMainAgent.ipAddresses);
    }

    @Test
    void configuredTestGetsOneTesterThatEndsWhenTheTestIsRemoved() throws Exception {
        String pw = EgCrypt.encrypt("s3cret", true);
        // There are three entries: a and b name localhost, while the third uses -host $host and
        // carries no password.
        EgMainAgent a = configured("CtxCdStatusTest:citrix_cloud:localhost:1=-auto, -host localhost -rptName a -password " + pw + ", 120\n"
                + "CtxCdStatusTest:citrix_cloud:localhost:2=-auto, -host localhost -rptName b -password " + pw + "|" + EgCrypt.encrypt("other", true) + ", 60\n"
                + "CtxCdStatusTest:citrix_cloud:localhost:3=-auto, -host $host -rptName c, 30\n");
        // Only a and b produce argument strings. Passwords come back decrypted, and b's two
        // encrypted values joined by | become one string joined by ~p@ss~.
        assertEquals(Set.of("-host localhost -rptName a -password s3cret", "-host localhost -rptName b -password s3cret~p@ss~other"),
                Set.of((String[]) a.argumentsForTest.get(KEY)));
        // The period is b's 60 s rather than a's 120 s.
        assertEquals(60000, a.measurePeriodForTest.get(KEY));
        EgTester tester = (EgTester) a.testerForTest.get(KEY);
        // One tester thread serves the test name and runs both argument sets.
        assertEquals(2, tester.tests.length);
        // Waits up to 5 s for the tester to register as running, under the name KEY:KEY.
        for (int i = 0; i < 50 && a.runningThread.isEmpty(); i++) Thread.sleep(100);
        assertEquals(List.of(KEY + ":" + KEY), a.runningThread);
        stop(a);
        // Removing the section clears every per-test table for this key.
        assertFalse(a.argumentsForTest.containsKey(KEY) || a.measurePeriodForTest.containsKey(KEY) || a.testerForTest.containsKey(KEY)
                || a.lastUpdateForTest.containsKey(KEY) || a.currentTestNames.contains(KEY));
        assertTrue(a.runningThread.isEmpty());
        // The tester has to finish within 5 s of removal and leave deleteThread empty.
        tester.join(5000);
        assertFalse(tester.isAlive());
        assertTrue(a.deleteThread.isEmpty());
    }

    @Test
    void testerReportsTheServedStatusPageToTheManager() throws Exception {
        // The log is deleted first so the wait below sees only this test's upload.
        new File(mgr, "received/com.eg.upload.log").delete();
        EgMainAgent a = configured("CtxCdStatusTest:citrix_cloud:localhost:1=-auto, -host localhost -rptName cloud, 300\n");
        File log = new File(mgr, "received/com.eg.upload.log");
        // Waits up to 10 s for the first upload.
        for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(100);
        String up = read(log.getPath());
        assertTrue(up.contains("test=CtxCdStatusTest\nhost=localhost\nrptName=cloud\n"), up);
        // The served page gives status values 0, 1 and 2. Each summary list holds -5, the number
        // of services with a status, then the counts of status 0, 1 and 2. Workspace has one 0 and
        // one 1 (2,1,1,0), Monitoring has one 2 (1,0,0,1), and the overall Summary adds them to
        // 3,1,1,1.
        for (String m : new String[] {"Workspace:Citrix Gateway=0.0,-5.0,-5.0,-5.0,-5.0", "Workspace:Secure Browser=1.0,",
                "Monitoring:Endpoint Management=2.0,", "Workspace:Summary=-5.0,2.0,1.0,1.0,0.0", "Monitoring:Summary=-5.0,1.0,0.0,0.0,1.0",
                "measure=Summary=-5.0,3.0,1.0,1.0,1.0"}) {
            assertTrue(up.contains(m), m);
        }
        // lastUpdateForTest turns nonzero once the tester has reported; the loop waits up to 5 s
        // for that.
        for (int i = 0; i < 50 && ((Long) a.lastUpdateForTest.get(KEY)) == 0; i++) Thread.sleep(100);
        assertTrue((Long) a.lastUpdateForTest.get(KEY) > 0);
        stop(a);
    }

    @Test
    void detailedDiagnosisOfTheIncidentReachesTheManager() throws Exception {
        EgMainAgent.ddEnabled = true;
        EgMainAgent.normalFreq = 1;
        File dd = new File(HOME, "agent/dd");
        // Old diagnosis files are cleared so that exactly one new file can be counted.
        for (File f : dd.exists() ? dd.listFiles() : new File[0]) f.delete();
        EgMainAgent a = configured("CtxCdStatusTest:citrix_cloud:localhost:1=-auto, -host localhost -rptName cloud, 300\n");
        // Waits up to 10 s for the first diagnosis file.
        for (int i = 0; i < 100 && (dd.list() == null || dd.list().length == 0); i++) Thread.sleep(100);
        stop(a);
        String[] files = dd.list();
        assertEquals(1, files.length);
        // The single file is for Monitoring:Endpoint Management, and its line joins the incident
        // title, time and text with ~#~.
        String text = read(new File(dd, files[0]).getPath());
        assertTrue(text.contains("serviceKey=Monitoring:Endpoint Management\n"), text);
        assertTrue(text.contains("metric=Service_status\n"), text);
        assertTrue(text.contains("line=Endpoint Management unavailable~#~Dec 16, 09:12 UTC~#~Enrollment requests fail; engineers are investigating.\n"), text);
        // upload sends the files to the ddUpload servlet and deletes them locally.
        new DDDataUploader(a, null).upload();
        assertEquals(0, dd.list().length);
        assertTrue(read(mgr + "/received/com.eg.ddUpload.log").contains("line=Endpoint Management unavailable"));
    }

    @Test
    void staleTesterIsStartedAgainWithTheSameArguments() throws Exception {
        EgMainAgent a = configured("CtxCdStatusTest:citrix_cloud:localhost:1=-auto, -host localhost -rptName a, 60\n"
                + "CtxCdStatusTest:citrix_cloud:localhost:2=-auto, -host localhost -rptName b, 120\n");
        EgTester old = (EgTester) a.testerForTest.get(KEY);
        // restartTester takes an age in milliseconds; 9 minutes less 1 ms keeps the old thread.
        call(a, "restartTester", KEY, 9 * 60000L - 1);
        assertSame(old, a.testerForTest.get(KEY));
        // At exactly 9 minutes the old thread is ended and a new one is started.
        call(a, "restartTester", KEY, 9 * 60000L);
        old.join(5000);
        assertFalse(old.isAlive());
        EgTester fresh = (EgTester) a.testerForTest.get(KEY);
        assertNotSame(old, fresh);
        assertTrue(fresh.isAlive());
        // The new tester keeps both argument sets and the 60 s period, which is the shorter period
        // here as in the first test, whichever entry holds it.
        assertEquals(2, fresh.tests.length);
        assertEquals(60000, fresh.measurePeriod);
        stop(a);
    }

    @Test
    void unreachableOrUnexpectedPageGivesNoMeasure() throws Exception {
        // The log is deleted so the checks read only the errors of these two runs.
        new File(HOME, "agent/logs/error_log").delete();
        // A page without the expected element gives no measures and logs a NullPointerException.
        assertTrue(measures("<html><body><div id=\"other\"></div></body></html>").isEmpty());
        // A free port with no listener makes the fetch fail with a ConnectException.
        statusUrl("http://127.0.0.1:" + freePort() + "/");
        assertTrue(measures(page).isEmpty());
        String log = read(HOME + "/agent/logs/error_log");
        assertTrue(log.contains("NullPointerException") && log.contains("ConnectException"), log);
    }

    @Test
    void statusCodesAndAGroupSeenTwice() throws Exception {
        String saved = page;
        // Renames the Monitoring group to Workspace, so the page holds two Workspace groups.
        String again = saved.replace("<div class=\"group\">\n  <div><span class=\"group-name\">Monitoring</span>",
                "<div class=\"group\">\n  <div><span class=\"group-name\">Workspace</span>");
        Hashtable m = measures(again);
        assertEquals(0.0, status(m, "Workspace:Citrix Gateway"));
        assertEquals(1.0, status(m, "Workspace:Secure Browser"));
        // The renamed group's service is listed under Workspace, and both groups fold into one
        // Workspace summary with 3 services.
        assertEquals(2.0, status(m, "Workspace:Endpoint Management"));
        assertEquals(List.of(-5.0, 3.0, 1.0, 1.0, 1.0), m.get("Workspace:Summary"));
        assertFalse(m.containsKey("Monitoring:Summary"));
        // Changing the down texts to unknown makes Endpoint Management -5, and the overall Summary
        // leaves it out: 2 services, one with status 0 and one with status 1.
        Hashtable odd = measures(saved.replace("was and is down", "was and is unknown").replace("is down\"", "is unknown\""));
        assertEquals(-5.0, status(odd, "Monitoring:Endpoint Management"));
        assertEquals(List.of(-5.0, 2.0, 1.0, 1.0, 0.0), odd.get("Summary"));
    }

    @Test
    void incidentTextIsSplitOnStrongIntoLinesNewestLast() throws Exception {
        CtxCdStatusTest t = new CtxCdStatusTest(new String[0]);
        // The title holds HTML-escaped strong tags. Each strong starts one update, made of its
        // heading, a time with a leading dash, and a paragraph.
        t.statusDDHash.put("G:S", "<div class=\"incident-info\" title=\"<strong class=&quot;i&quot;>Investigating</strong><span>-09:00</span><p>Looking</p>"
                + "<strong class=&quot;i&quot;>Resolved</strong><span>-10:00</span><p>Fixed</p>\"></div>");
        CtxCdStatusTest_DD dd = new CtxCdStatusTest_DD(KEY) {
            public void addLine(String line) {
                lines.add(line);
            }
        };
        // Each resulting line goes through addLine, which the anonymous subclass redirects into
        // lines.
        dd.Service_status_dd("agent", "c", KEY, "s", "G:S", "G:S", "+G:S", "id", "Service_status", "0", t);
        // Each update becomes heading~#~time~#~text with the dash dropped, and the update that
        // comes later on the page is listed first.
        assertEquals(List.of("Resolved~#~10:00~#~Fixed", "Investigating~#~09:00~#~Looking"), lines);
    }

    /**
     * A static list filled by the overriding addLine; nothing clears it, so it holds only what the
     * incident test adds.
     */
    static List<String> lines = new ArrayList<>();
}
