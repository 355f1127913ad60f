/*
 * Exercises CtxCapPlanTest, which reads a session list through a helper executable and turns
 * figures that other tests publish in static tables into a 19-value row under the empty
 * descriptor. Each test clears those shared tables, installs the stub executable and session file,
 * runs the test once and compares the row. NO_DATA is the row expected when no fresh figures are
 * published.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AgentFixture.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CapPlanTest {

    static final String R = "ctx1";
    /**
     * Only the first three values and the last one are the same here as in the row built from
     * published figures.
     */
    static final List<Double> NO_DATA = List.of(2.0, 3.0, (double) Runtime.getRuntime().availableProcessors(), -5.0, -5.0, 50.0, -5.0, -5.0, 50.0,
            -5.0, -5.0, -5.0, -5.0, 50.0, -5.0, -5.0, 50.0, 50.0, 1.0);

    @BeforeEach
    void install() throws Exception {
        write("agent/config/eg_tests.ini", "[AGENT_SETTINGS]\nMaxPossibleSessions=50\n");
        new File(HOME, "lib").mkdirs();
        for (String f : new String[] {"TSClientUserNames.exe", "sessions.txt"}) {
            Files.copy(new File("stubs/lib/" + f).toPath(), new File(HOME, "lib/" + f).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
        // These tables are static and outlive each test, so stale figures from an earlier test
        // would change the row.
        for (Hashtable h : new Hashtable[] {CtxXcXAUserTest.sessionCpuMemoryHash, CtxXcXAUserTest.sessionUserTimeHash, SystemTest.systemHash,
                SystemTest.systemLastRunHash, OSMemoryTest.memoryHash, OSMemoryTest.memoryLastRunHash, DiskActivityTest.diskHash,
                DiskActivityTest.diskLastRunHash, WinNetworkTrafficTest.winNetworkHash, WinNetworkTrafficTest.winNetworkLastRunHash}) {
            h.clear();
        }
        // The row's third value is expected to equal the agent's static processor count, which is
        // set here to what the JVM reports.
        EgMainAgent.numProcessors = Runtime.getRuntime().availableProcessors();
    }

    static CtxCapPlanTest run(String... extra) {
        // -mCount 19 matches the length of the expected row.
        List<String> args = new ArrayList<>(List.of("-host", "localhost", "-rptName", R, "-mCount", "19"));
        args.addAll(List.of(extra));
        CtxCapPlanTest t = new CtxCapPlanTest(args.toArray(new String[0]));
        t.computeMeasures(new Hashtable());
        return t;
    }

    /**
     * Returns null when the run stored no row under the empty descriptor.
     */
    static Object measures(String... extra) {
        return run(extra).measures.get("");
    }

    /** publishes figures of the other tests, minutesOld old */
    static void publish(double cpu, double mem, double disk, double net, int minutesOld) {
        // All figures share one timestamp minutesOld before now; for example, 16 puts it 960000 ms
        // in the past.
        Long t = System.currentTimeMillis() - minutesOld * 60000L;
        // The session figures are fixed, and only CPU, memory, disk and network vary between
        // calls.
        CtxXcXAUserTest.sessionCpuMemoryHash.put(R, new ArrayList<>(List.of(60.0, 30.0, 3.0)));
        CtxXcXAUserTest.sessionUserTimeHash.put(R, t);
        SystemTest.systemHash.put(R, cpu);
        SystemTest.systemLastRunHash.put(R, t);
        OSMemoryTest.memoryHash.put(R, new ArrayList<>(List.of(2000.0, 6000.0, mem)));
        OSMemoryTest.memoryLastRunHash.put(R, t);
        DiskActivityTest.diskHash.put(R, new ArrayList<>(List.of(disk, 2.0)));
        DiskActivityTest.diskLastRunHash.put(R, t);
        WinNetworkTrafficTest.winNetworkHash.put(R, net);
        WinNetworkTrafficTest.winNetworkLastRunHash.put(R, t);
    }

    @Test
    void programPrintsTheCapacityMeasuresOfTheSessionList() throws Exception {
        write("agent/config/eg_debug.ini", "[DEBUG]\nAgentDebug=true\n");
        // Runs the class's own main in a new JVM on the same install folder, with stderr merged so
        // that all output is read.
        Process p = new ProcessBuilder("java", "-DegurkhaInstallDir=" + new File(HOME).getAbsolutePath(), "-cp",
                "target/classes" + File.pathSeparator + "target/lib/*", "unnamed.CtxCapPlanTest", "-host", "localhost", "-rptName", R, "-mCount", "19")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // Debug is turned off again so that later runs do not print every row.
        new File(HOME, "agent/config/eg_debug.ini").delete();
        // With debug on, a stored row prints as entity, reporting name, descriptor and values; the
        // empty descriptor leaves two spaces before the list.
        assertTrue(out.contains("CtxCapPlanTest " + R + "  " + NO_DATA), out);
    }

    @Test
    void agentlessRunCopiesTheExecutableToTheTargetAndReadsItsSessions() throws Exception {
        // The agentless run is expected to work in agent/xcmd, so any old executable there is
        // removed and the session file is preset.
        File remote = new File(HOME, "agent/xcmd");
        new File(remote, "TSClientUserNames.exe").delete();
        remote.mkdirs();
        Files.copy(new File("stubs/lib/sessions.txt").toPath(), new File(remote, "sessions.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(NO_DATA, measures("-agentless", "true"));
        assertTrue(new File(remote, "TSClientUserNames.exe").canExecute());
        // A host that does not resolve should stop the test and store nothing.
        CtxCapPlanTest t = new CtxCapPlanTest(new String[] {"-host", "no.such.host.invalid", "-agentless", "true"});
        t.computeMeasures(new Hashtable());
        assertTrue(t.stopped);
        assertTrue(t.measures.isEmpty());
    }

    @Test
    void publishedFiguresGiveSessionsPerResourceAndTheBottleneck() {
        publish(40.0, 25.0, 20.0, 30.0, 1);
        // With CPU 40, memory 25, disk 20 and network 30, the last value is 1 and CPU is the
        // highest. Raising memory, disk or network to 90 or more moves it to 2, 3 or 4. Memory's
        // 6000 and 2000 appear at positions 9 and 10, in the reverse of the order they were
        // published.
        assertEquals(List.of(2.0, 3.0, (double) EgMainAgent.numProcessors, 20.0, 60.0, 3.0, 10.0, 75.0, 7.0, 6000.0, 2000.0,
                10.0, 80.0, 8.0, 10.0, 70.0, 7.0, 3.0, 1.0), measures());
        publish(40.0, 95.0, 20.0, 30.0, 1);
        assertEquals(2.0, ((List) measures()).get(18));
        publish(40.0, 25.0, 95.0, 30.0, 1);
        assertEquals(3.0, ((List) measures()).get(18));
        publish(40.0, 25.0, 20.0, 90.0, 1);
        assertEquals(4.0, ((List) measures()).get(18));
    }

    @Test
    void figuresOlderThanFifteenMinutesAreIgnored() {
        // Sixteen minutes is past the fifteen-minute limit, so every value after the first three
        // matches NO_DATA.
        publish(40.0, 25.0, 20.0, 30.0, 16);
        assertEquals(NO_DATA.subList(3, 19), ((List) measures()).subList(3, 19));
    }

    @Test
    void emptySessionListGivesNoMeasure() throws Exception {
        // A session file holding only this line is expected to leave no row at all.
        write("lib/sessions.txt", "3;RDP-Tcp#0;carol\n");
        assertNull(measures());
    }
}
