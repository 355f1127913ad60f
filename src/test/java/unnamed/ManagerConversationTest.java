package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AgentFixture.*;

import com.eg.EgSetupInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagerConversationTest {

    static File managerHome;
    static String managerPort;

    @BeforeAll
    static void manager() throws Exception {
        managerHome = startManager();
        managerPort = EgMainAgent.port;
    }

    /** runs the agent as its own program in a fresh install folder; returns [exit code, output, error_log] */
    static String[] runAgent(String name, String cluster, String... args) throws Exception {
        File dir = new File("target/agents/" + name + System.nanoTime()).getAbsoluteFile();
        new File(dir, "agent/config").mkdirs();
        new File(dir, "agent/logs").mkdirs();
        if (cluster != null) Files.writeString(new File(dir, "agent/config/eg_cluster.ini").toPath(), cluster);
        List<String> cmd = new ArrayList<>(List.of("java", "-DegurkhaInstallDir=" + dir, "-cp",
                "target/classes" + File.pathSeparator + "target/lib/*", "unnamed.EgMainAgent"));
        cmd.addAll(List.of(args).subList(0, 4));
        cmd.addAll(List.of("-dir", dir.getPath()));
        cmd.addAll(List.of(args).subList(4, args.length));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return new String[] {String.valueOf(p.exitValue()), out, Files.readString(new File(dir, "agent/logs/error_log").toPath()), dir.getPath()};
    }

    @Test
    void agentChecksInAndIsRefusedByTheLicenceCheck() throws Exception {
        String[] r = runAgent("plain", null, "-manager", "127.0.0.1", "-port", managerPort);
        assertEquals("255", r[0]);
        assertTrue(r[1].contains("Agent's ipStr is"), r[1]);
        assertTrue(r[2].contains("Incompatible product version! Please check your Product License..."), r[2]);
        assertTrue(new File(r[3], "agent/config/eg_setup.ini").exists());
        assertTrue(new File(r[3], "agent/config/eg_jvmparameter.properties").exists());
    }

    @Test
    void clusteredAgentSwitchesToTheManagerThatAnswers() throws Exception {
        int dead = freePort();
        String[] r = runAgent("cluster", "[MANAGERS]\nlocalhost=" + dead + "\n127.0.0.1=" + managerPort + "\n",
                "-manager", "localhost", "-port", String.valueOf(dead));
        assertEquals("255", r[0]);
        assertTrue(r[2].contains("Switched to manager 127.0.0.1:" + managerPort), r[2]);
        assertTrue(r[2].contains("Incompatible product version!"), r[2]);
    }

    @Test
    void desktopAgentRegistersAndIsDisallowed() throws Exception {
        String[] r = runAgent("desktop", null, "-manager", "127.0.0.1", "-port", managerPort, "-isDesktop", "true");
        assertEquals("255", r[0]);
        assertTrue(r[2].contains("Disallowed!!!!"), r[2]);
        String log = Files.readString(new File(managerHome, "received/com.eg.desktop.log").toPath());
        assertTrue(log.contains("com.eg.desktop?action=register"), log);
    }

    @Test
    void clockDifferenceFollowsTheManager() throws Exception {
        EgMainAgent a = agent();
        EgDateInfo.setTimeDiff(3600000);
        assertTrue(a.timer.syncAgentTime());
        assertTrue(Math.abs(EgDateInfo.getTimeDiff()) < 5000);
    }

    @Test
    void managerRequestFailsWithoutAnswerOrOnAnError() throws Exception {
        EgMainAgent a = agent();
        ArrayList ip = new ArrayList(List.of("Ip=x"));
        assertNull(a.timer.request("com.eg.nosuch", ip));
        assertEquals("0", EgAgentTimer.value(a.timer.request("com.eg.validateAgent", ip), "status"));
        EgMainAgent.port = String.valueOf(freePort());
        try {
            assertNull(a.timer.request("com.eg.time", ip));
            assertFalse(a.timer.syncAgentTime());
            assertEquals(-1, a.timer.isValid("x"));
        } finally {
            EgMainAgent.port = managerPort;
        }
    }

    @Test
    void savedProxyPasswordIsReadBackDecrypted() throws Exception {
        write("agent/config/eg_setup.ini", "[m:1]\nmanager=m\nport=1\nproxyPassword=" + EgCrypt.encrypt("s3cret", true) + "\n");
        assertEquals("s3cret", new EgSetupInfo().getMgrInfo().get("proxyPassword"));
        new File(HOME, "agent/config/eg_setup.ini").delete();
    }
}
