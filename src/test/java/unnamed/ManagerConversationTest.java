/*
 * Exercises the agent's conversation with a manager that is started once for the class. Most tests
 * launch EgMainAgent as a separate JVM and read its exit code, console output and error_log
 * afterwards. Each run gets its own install folder, so runs share no config or logs. A run that
 * gets past check-in is refused by the licence check and exits with 255; a run that cannot get
 * there is ended once it logs that it is waiting. The last tests drive the in-process agent's
 * timer requests against the same manager.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AgentFixture.*;

import com.eg.EgSetupInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagerConversationTest {

    static File managerHome;
    static String managerPort;

    @BeforeAll
    static void manager() throws Exception {
        managerHome = startManager();
        // The port is copied here so that the test which points EgMainAgent.port at a dead port
        // can put it back.
        managerPort = EgMainAgent.port;
    }

    /**
     * runs the agent as its own program in a fresh install folder, with the given JVM options, and stops it once
     * it waits for the manager; returns [exit code, output, error_log, folder]
     */
    static String[] runAgent(String name, String cluster, List<String> jvm, String... args) throws Exception {
        // nanoTime keeps the folders of different runs apart, including repeated runs with the
        // same name.
        File dir = new File("target/agents/" + name + System.nanoTime()).getAbsoluteFile();
        // Created up front so the cluster file can be written and the error_log path watched below
        // has its folder.
        new File(dir, "agent/config").mkdirs();
        new File(dir, "agent/logs").mkdirs();
        if (cluster != null) Files.writeString(new File(dir, "agent/config/eg_cluster.ini").toPath(), cluster);
        List<String> cmd = new ArrayList<>(List.of("java", "-DegurkhaInstallDir=" + dir));
        cmd.addAll(jvm);
        cmd.addAll(List.of("-cp",
                "target/classes" + File.pathSeparator + "target/lib/*", "unnamed.EgMainAgent"));
        // The first four arguments (-manager host -port number) go before -dir and the rest go
        // after it, so args must hold at least four entries.
        cmd.addAll(List.of(args).subList(0, 4));
        cmd.addAll(List.of("-dir", dir.getPath()));
        cmd.addAll(List.of(args).subList(4, args.length));
        File out = new File(dir, "out"), log = new File(dir, "agent/logs/error_log");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // Polls every 100 ms until the agent exits by itself or its error_log mentions Waiting
        // ...; if neither happens, the loop does not end.
        while (!p.waitFor(100, TimeUnit.MILLISECONDS) && !(log.exists() && Files.readString(log.toPath()).contains("Waiting ..."))) { }
        // A run that is still alive is killed here, while one that already exited keeps its own
        // exit code, which the 255 checks read.
        p.destroyForcibly().waitFor();
        // Reading error_log throws if the agent never created it.
        return new String[] {String.valueOf(p.exitValue()), Files.readString(out.toPath()), Files.readString(log.toPath()), dir.getPath()};
    }

    @Test
    void agentChecksInAndIsRefusedByTheLicenceCheck() throws Exception {
        String[] r = runAgent("plain", null, List.of(), "-manager", "127.0.0.1", "-port", managerPort);
        // 255 is the agent's own exit after the licence refusal, not the forced kill.
        assertEquals("255", r[0]);
        assertTrue(r[1].contains("Agent's ipStr is"), r[1]);
        assertTrue(r[2].contains("Incompatible product version! Please check your Product License..."), r[2]);
        // Even a refused agent has written its setup and JVM settings files by this point.
        assertTrue(new File(r[3], "agent/config/eg_setup.ini").exists());
        assertTrue(new File(r[3], "agent/config/eg_jvmparameter.properties").exists());
    }

    @Test
    void clusteredAgentSwitchesToTheManagerThatAnswers() throws Exception {
        // A free port with nothing listening, so the first manager cannot be reached.
        int dead = freePort();
        // The cluster file lists the dead manager first and the live one second, so the agent
        // starts on the dead one and has to move to the next entry.
        String[] r = runAgent("cluster", "[MANAGERS]\nlocalhost=" + dead + "\n127.0.0.1=" + managerPort + "\n", List.of(),
                "-manager", "localhost", "-port", String.valueOf(dead));
        assertEquals("255", r[0]);
        assertTrue(r[2].contains("Switched to manager 127.0.0.1:" + managerPort), r[2]);
        assertTrue(r[2].contains("Incompatible product version!"), r[2]);
    }

    @Test
    void desktopAgentRegistersAndIsDisallowed() throws Exception {
        // With -isDesktop the agent first registers, then asks whether it may run and is told it
        // is disallowed.
        String[] r = runAgent("desktop", null, List.of(), "-manager", "127.0.0.1", "-port", managerPort, "-isDesktop", "true");
        assertEquals("255", r[0]);
        assertTrue(r[2].contains("Disallowed!!!!"), r[2]);
        // The manager logs desktop requests by servlet name, with the query, so the register
        // action shows up in this file.
        String log = Files.readString(new File(managerHome, "received/com.eg.desktop.log").toPath());
        assertTrue(log.contains("com.eg.desktop?action=register"), log);
    }

    @Test
    void httpsManagerIsContactedOnlyWhenItsCertificateIsTrusted() throws Exception {
        File store = new File("target/manager-" + System.nanoTime() + ".p12");
        new ProcessBuilder("keytool", "-genkeypair", "-alias", "manager", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        String https = String.valueOf(freePort());
        startStandIn(Integer.parseInt(https), managerHome, store.getPath(), "changeit");
        // Without the certificate in its trust store the TLS handshake fails, so the agent only
        // logs that it is waiting and runAgent kills it.
        String[] r = runAgent("untrusted", null, List.of(), "-manager", "127.0.0.1", "-port", https, "-ssl", "true");
        assertTrue(r[2].contains("Manager could notbe contacted. Waiting ...") && !r[2].contains("Incompatible"), r[2]);
        // The trustStore system properties make the same certificate trusted, so this run reaches
        // the licence check.
        r = runAgent("trusted", null, List.of("-Djavax.net.ssl.trustStore=" + store.getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=changeit"), "-manager", "127.0.0.1", "-port", https, "-ssl", "true");
        assertEquals("255", r[0]);
        assertTrue(r[2].contains("Incompatible product version!"), r[2]);
    }

    @Test
    void clockDifferenceFollowsTheManager() throws Exception {
        EgMainAgent a = agent();
        // An hour of offset is planted so the sync has something to correct.
        EgDateInfo.setTimeDiff(3600000);
        // syncAgentTime asks the manager for its time and brings the difference back under 5 s.
        assertTrue(a.timer.syncAgentTime());
        assertTrue(Math.abs(EgDateInfo.getTimeDiff()) < 5000);
    }

    @Test
    void managerRequestFailsWithoutAnswerOrOnAnError() throws Exception {
        EgMainAgent a = agent();
        ArrayList ip = new ArrayList(List.of("Ip=x"));
        // An unknown servlet gets a 404, and request gives null.
        assertNull(a.timer.request("com.eg.nosuch", ip));
        assertEquals("0", EgAgentTimer.value(a.timer.request("com.eg.validateAgent", ip), "status"));
        // With the agent pointed at a free port that has no listener, every request fails; the
        // finally block restores the real port for later tests.
        EgMainAgent.port = String.valueOf(freePort());
        try {
            assertNull(a.timer.request("com.eg.time", ip));
            assertFalse(a.timer.syncAgentTime());
            // isValid reports -1 when the manager cannot be asked.
            assertEquals(-1, a.timer.isValid("x"));
        } finally {
            EgMainAgent.port = managerPort;
        }
    }

    @Test
    void savedProxyPasswordIsReadBackDecrypted() throws Exception {
        // The password is stored encrypted and EgSetupInfo returns it decrypted; the file is
        // deleted afterwards so no other test reads this setup.
        write("agent/config/eg_setup.ini", "[m:1]\nmanager=m\nport=1\nproxyPassword=" + EgCrypt.encrypt("s3cret", true) + "\n");
        assertEquals("s3cret", new EgSetupInfo().getMgrInfo().get("proxyPassword"));
        new File(HOME, "agent/config/eg_setup.ini").delete();
    }
}
