package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AgentFixture.*;

import com.eg.IniFile;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    /**
     * Set once before all tests and shared by every test here.
     */
    static File mgr;
    static String port;

    @BeforeAll
    static void manager() throws Exception {
        mgr = startManager();
        port = EgMainAgent.port;
    }

    @BeforeEach
    void pointAtManager() {
        // Tests that redirect the static port would otherwise leave the next test talking to no
        // one.
        EgMainAgent.port = port;
    }

    String downloads() throws Exception {
        File f = new File(mgr, "received/com.eg.download.log");
        // Returns empty text when nothing has been logged yet.
        return f.exists() ? read(f.getPath()) : "";
    }

    @Test
    void managerFileReplacesTheLocalCopyOnlyWhenItChanged() throws Exception {
        EgMainAgent a = agent();
        File l = new File(local("eg_agents.ini"));
        l.delete();
        // The agent is expected to record the manager file's modification time as its last
        // download time and as configUpdateTime[0].
        long time = new File(mgr, "manager/config/eg_agents.ini").lastModified();
        assertTrue(a.getHttpFileFromMgr(remote("eg_agents.ini"), l.getPath()));
        assertEquals(read(mgr + "/manager/config/eg_agents.ini"), read(l.getPath()));
        assertEquals(time, a.lastMgrFileDownloadTime);
        assertEquals(time, a.configUpdateTime[0]);
        // Backdating the local copy to 1000 and clearing the download time forces a second fetch;
        // the content is unchanged, so the file keeps its 1000 timestamp, which shows it was not
        // rewritten.
        l.setLastModified(1000);
        a.lastMgrFileDownloadTime = 0;
        assertTrue(a.getHttpFileFromMgr(remote("eg_agents.ini"), l.getPath()));
        assertEquals(1000, l.lastModified());
        assertEquals(time, a.lastMgrFileDownloadTime);
    }

    @Test
    void missingOrUnansweredFilesFailExceptTheAutoUpgradeFile() throws Exception {
        EgMainAgent a = agent();
        // The auto-upgrade file is the one request expected to succeed where other missing files
        // fail.
        assertTrue(a.getHttpFileFromMgr(remote("eg_autoupgrade.ini"), local("eg_autoupgrade.ini")));
        String keep = write("agent/config/eg_keep.ini", "[KEEP]\n");
        // Each failing request below targets this same file, and the final check shows that
        // failures leave the existing copy untouched.
        assertFalse(a.getHttpFileFromMgr(remote("eg_nosuch.ini"), keep));
        // A port just released by freePort has no listener, so the request goes unanswered.
        EgMainAgent.port = String.valueOf(freePort());
        assertFalse(a.getHttpFileFromMgr(remote("eg_db.ini"), keep));
        // Answers 200 with a Time line that is not a number, to stand for a malformed reply.
        HttpServer bad = HttpServer.create(new InetSocketAddress(0), 0);
        bad.createContext("/", ex -> {
            byte[] b = "Time=yesterday\n[X]\n".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        bad.start();
        EgMainAgent.port = String.valueOf(bad.getAddress().getPort());
        assertFalse(a.getHttpFileFromMgr(remote("eg_db.ini"), local("eg_db2.ini")));
        bad.stop(0);
        assertEquals("[KEEP]\n", read(keep));
    }

    Thread run(EgMainAgent a) {
        // run sets this static flag once it starts, so it is cleared first; otherwise a value left
        // from an earlier run would pass the check.
        EgMainAgent.startedMainAgent = false;
        Thread t = new Thread(a::run);
        // Made a daemon so that a loop that never returns cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void runFetchesTheMandatoryFilesInOrderThenTheOptionalOnes() throws Exception {
        new File(mgr, "received/com.eg.download.log").delete();
        Thread t = run(agent());
        // Polls up to 100 times every 100 ms, about ten seconds in all.
        for (int i = 0; i < 100 && !EgMainAgent.startedMainAgent; i++) Thread.sleep(100);
        t.stop();
        assertTrue(EgMainAgent.startedMainAgent);
        List<String> order = new ArrayList<>();
        // Keeps the name after the last slash of each File= line; for example,
        // File=/manager/config/eg_db.ini gives eg_db.ini.
        for (String l : downloads().split("\n")) {
            if (l.startsWith("File=")) order.add(l.substring(l.lastIndexOf('/') + 1));
        }
        // The first fourteen requests must come in this order, and later ones are not checked.
        assertEquals(Arrays.asList("eg_db.ini", "eg_thresholds.ini", "eg_tests.ini", "eg_apm.ini", "eg_aggregates.ini", "eg_composite.ini",
                "eg_autoupgrade.ini", "eg_maintenance.ini", "eg_webservices.ini", "eg_discoveryhelper.ini", "eg_excalibur.ini",
                "eg_infogroup.ini", "eg_geomapxml.ini", "eg_services.ini"), order.subList(0, 14));
        for (String f : order.subList(0, 14)) {
            // Every one of these must now exist locally, except the auto-upgrade file.
            assertTrue(f.equals("eg_autoupgrade.ini") || new File(local(f)).exists(), f);
        }
    }

    @Test
    void runWaitsWhileAMandatoryFileIsMissing() throws Exception {
        File composite = new File(mgr, "manager/config/eg_composite.ini");
        File aside = new File(mgr, "composite.aside");
        // Moving the file aside makes it missing only for this test, and the finally block moves
        // it back.
        assertTrue(composite.renameTo(aside));
        new File(local("eg_composite.ini")).delete();
        new File(HOME, "agent/logs/error_log").delete();
        Thread t = run(agent());
        try {
            // After three seconds the agent should still be waiting, neither started nor ended.
            Thread.sleep(3000);
            assertTrue(t.isAlive());
            assertFalse(EgMainAgent.startedMainAgent);
            assertFalse(new File(local("eg_composite.ini")).exists());
            // The message is matched exactly as the agent writes it.
            assertTrue(read(HOME + "/agent/logs/error_log").contains("Manager could notbe contacted. Waiting ..."));
        } finally {
            t.stop();
            aside.renameTo(composite);
        }
    }

    @Test
    void agentsFileGetsProcessPatternsHomeAndMeasureSettings() throws Exception {
        write("agent/config/eg_tests.ini", "[PROCESS_PATTERNS]\nLinux:oracle_server:ProcessTest=ora_pmon_$sid\n"
                + "Windows2019:apache_server:ProcessTest=httpd.exe\n");
        // Values with two commas get their middle part rewritten, and a value with one comma is
        // expected to stay as written.
        String f = write("t/agents.ini", "[db1]\nProcessTest:oracle_server:db1:1521:orcl=-auto, -p (EG_RUNTIME) -d (EG_HOME_DIR), 300\n"
                + "[web1]\nProcessTest:apache_server:web1:80=-auto, -agentless true -os 2019 -p (EG_RUNTIME) -egMeasPeriod 60, 300\n"
                + "Other:t:web1:81=-auto, one comma\n");
        call(agent(), "processAgentsFile", f);
        IniFile ini = new IniFile(f);
        // For db1, osType Linux and type oracle_server pick ora_pmon_$sid, with $sid taken from
        // the key's last field, orcl. (EG_HOME_DIR) becomes HOME, and -egMeasHost db1 and
        // -egMeasPeriod 300 are appended.
        assertEquals("-auto,  -p ora_pmon_orcl -d " + HOME + " -egMeasHost db1 -egMeasPeriod  300 ,  300",
                ini.getValue("db1", "ProcessTest:oracle_server:db1:1521:orcl"));
        // Here -os 2019 picks the Windows2019 pattern httpd.exe, and because -egMeasPeriod 60 is
        // already given, only -egMeasHost web1 is appended.
        assertEquals("-auto,  -agentless true -os 2019 -p httpd.exe -egMeasPeriod 60 -egMeasHost web1 ,  300",
                ini.getValue("web1", "ProcessTest:apache_server:web1:80"));
        assertEquals("-auto, one comma", ini.getValue("web1", "Other:t:web1:81"));
        // A dummy test entry is expected in web1, the file's last section, with period 300.
        assertEquals("-auto, -host EgDummyHost -rptName EgDummyHost -mCount 1 -egMeasHost web1 -egMeasPeriod 300, 300",
                ini.getValue("web1", "EgDummyTest::EgDummyHost"));
    }

    @Test
    void heartbeatGivesAnEmptyAgentsFileTheDummySubject() throws Exception {
        write("agent/config/eg_tests.ini", "[AGENT_SETTINGS]\nAgentHeartbeatEnabled=true\nAgentHeartbeatFrequency=120\n");
        String f = write("t/empty.ini", "");
        call(agent(), "processAgentsFile", f);
        // With heartbeat on, an empty file gets an EgDummy section whose period is the heartbeat
        // frequency, 120.
        assertEquals("-auto, -host EgDummyHost -rptName EgDummyHost -mCount 1 -egMeasHost EgDummy -egMeasPeriod 120, 120",
                new IniFile(f).getValue("EgDummy", "EgDummyTest::EgDummyHost"));
        // The static flag is cleared so that the heartbeat setting does not carry into later
        // tests.
        EgMainAgent.isAgentHeartbeatEnabled = false;
    }

    @Test
    void testInfoComesFromTheTestsAndThresholdsFiles() throws Exception {
        write("agent/config/eg_tests.ini", "[AGENT_SETTINGS]\nMaxSleep=2\nEventCount=99\nMaxVmgThreads=7\nTimeout=20\n"
                + "[TESTERS]\nDiskTest=jre,GenericTester\nBrokenTest=java\n[SMART_TESTS]\nSmartTest=1\nCtxCdStatusTest=1\n");
        write("agent/config/eg_thresholds.ini", "[CtxCdStatusTest]\n[DiskTest]\n[Foo_ex]\n[BrokenTest]\n");
        EgMainAgent a = agent();
        a.getTestInfo();
        // MaxSleep 2 is stored as 2 × 60000, and Timeout 20 as 20 × 1000.
        assertEquals(2 * 60000L, EgAgentCommon.maxSleep);
        assertEquals(99, EgMainAgent.evtCount);
        assertEquals(7, VmInfo.maxVmgThreads);
        assertEquals(20000, a.activityTimeout);
        // Names follow the threshold file's section order. BrokenTest, whose tester line gives no
        // class, is left out; EgDummyTest is added, then the smart tests not already listed, so
        // CtxCdStatusTest appears once.
        assertEquals(List.of("CtxCdStatusTest", "DiskTest", "Foo_ex", "EgDummyTest", "SmartTest"), List.of((String[]) get(a, "testNames")));
        // Classes and modes run parallel to the names: DiskTest takes jre and GenericTester from
        // its tester line, Foo_ex and SmartTest get GenericTester, and every other entry gets
        // EgHelperContext with mode java.
        assertEquals(List.of("EgHelperContext", "GenericTester", "GenericTester", "EgHelperContext", "GenericTester"), List.of((String[]) get(a, "testClasses")));
        assertEquals(List.of("java", "jre", "java", "java", "java"), List.of((String[]) get(a, "testModes")));
        // Without the tests file, the settings fall back to their defaults, as the maximum sleep
        // shows.
        new File(local("eg_tests.ini")).delete();
        a.getTestInfo();
        assertEquals(EgAgentCommon.defaultMaxSleep, EgAgentCommon.maxSleep);
    }

    @Test
    void geoFilesArriveFirstAsAJarThenOnlyWhenChanged() throws Exception {
        EgMainAgent a = agent();
        File dir = new File(local("GeoXmlFiles"));
        for (String n : new String[] {"world.xml", "europe.xml"}) new File(dir, n).delete();
        new File(local("eg_geolocalmapxml.ini")).delete();
        write("agent/config/eg_geomapxml.ini", "[XMLs]\nworld=world.xml,1\neurope=europe.xml,1\n");
        // The first call is expected to fetch every listed XML file.
        a.downloadGeoFiles();
        assertEquals(read(mgr + "/GeoXmlFiles/world.xml"), read(dir + "/world.xml"));
        assertTrue(new File(dir, "europe.xml").exists());
        new File(dir, "world.xml").delete();
        // Moving world to version 2 and dropping europe leaves one changed entry and one removed
        // entry for the next successful sync.
        write("agent/config/eg_geomapxml.ini", "[XMLs]\nworld=world.xml,2\n");
        EgMainAgent.port = String.valueOf(freePort());
        a.downloadGeoFiles(); // no jar: the changes wait for the next sync
        EgMainAgent.port = port;
        // A directory in place of world.xml makes the write fail.
        new File(dir, "world.xml").mkdir();
        a.downloadGeoFiles(); // world.xml cannot be written: the same
        new File(dir, "world.xml").delete();
        a.downloadGeoFiles();
        assertTrue(new File(dir, "world.xml").isFile());
        // Once a sync succeeds, the new world.xml is written and the unlisted europe.xml is
        // removed.
        assertFalse(new File(dir, "europe.xml").exists());
    }

    @Test
    void thresholdsAreFetchedAgainWhenTheMonitoredHostsChange() throws Exception {
        EgMainAgent a = agent();
        // The static list is replaced with an empty one before the first check.
        EgMainAgent.uniqueNicks = new ArrayList();
        write("agent/config/eg_agents.ini", "[s]\nT:t:hostA:80=-auto, x, 300\n");
        // The host comes from the third field of the agents file key, hostA here, and is sent as
        // TargetHosts with the thresholds request; the info group file arrives as well.
        a.checkForDownloadThreshFile();
        String log = downloads();
        assertTrue(log.contains("File=/manager/config/eg_thresholds.ini\n") && log.contains("TargetHosts=hostA\n"), log);
        assertTrue(new File(local("eg_infogroup.ini")).exists());
        // Unchanged hosts must not cause a request, so the log stays exactly the same.
        a.checkForDownloadThreshFile();
        assertEquals(log, downloads());
        // Switching to hostB must produce a new request naming it, which is found in the log text
        // after the earlier part.
        write("agent/config/eg_agents.ini", "[s]\nT:t:hostB:80=-auto, x, 300\n");
        a.checkForDownloadThreshFile();
        assertTrue(downloads().substring(log.length()).contains("TargetHosts=hostB"));
    }

    @Test
    void correctiveScriptsComeFromTheManager() throws Exception {
        // Called for its side effect of setting the agent's static state.
        agent();
        new EgCorrectiveScriptDownloader().downloadRecentScripts();
        assertEquals(read(mgr + "/manager/scripts/restart_service.sh"), read(HOME + "/agent/scripts/restart_service.sh"));
    }

    @Test
    void newClassesAreCheckedUntilEveryTestLoads() throws Exception {
        EgMainAgent a = agent();
        // A fresh DownloadTest is attached before needToDownload is forced on.
        a.downloadTest = new DownloadTest(a);
        a.testsToRun = new String[] {"CtxCdStatusTest", "EgDummyTest"};
        set(a, "needToDownload", true);
        // When every test in testsToRun loads, the flag is expected to clear and the update time
        // to be set.
        call(a, "downloadNewClasses");
        assertEquals(false, get(a, "needToDownload"));
        assertTrue(a.downloadTestUpdateTime > 0);
        // A test that cannot load keeps the flag on.
        a.testsToRun = new String[] {"NoSuchTest"};
        set(a, "needToDownload", true);
        call(a, "downloadNewClasses");
        assertEquals(true, get(a, "needToDownload"));
    }
}
