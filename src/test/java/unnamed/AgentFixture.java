package unnamed;

import com.eg.EgConfigInfo;
import com.eg.EgInstallInfo;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import org.objenesis.ObjenesisStd;

/**
 * Makes the agent behind its licence check: without its constructor, with the fields the
 * constructor would have set, in the install folder the build gives the tests.
 */
public class AgentFixture {

    public static final String HOME = EgInstallInfo.getInstallDir();

    public static EgMainAgent agent() throws Exception {
        // Objenesis allocates without any constructor, so every field starts at its default until
        // it is set below.
        EgMainAgent a = new ObjenesisStd().newInstance(EgMainAgent.class);
        for (String f : new String[] {"local", "whoami"}) set(a, f, "agent");
        set(a, "remote", "manager");
        set(a, "entity", "EgMainAgent");
        set(a, "group", new ThreadGroup("EgTests"));
        set(a, "lperiod", 300000L);
        set(a, "speriod", 60000L);
        set(a, "fileSeparator", File.separator);
        a.syncFlag = new Object();
        a.minimumSleep = 100;
        a.configInfo = new EgConfigInfo("agent");
        a.osType = "Linux";
        a.os = "Linux";
        a.hostName = "testhost";
        a.ipList = "127.0.0.1";
        a.runningThread = new ArrayList();
        a.deleteThread = new ArrayList();
        a.currentTestNames = new ArrayList();
        a.filesToUpdate = new ArrayList();
        a.argumentsForTest = new Hashtable();
        a.measurePeriodForTest = new Hashtable();
        a.lastUpdateForTest = new Hashtable();
        a.testerForTest = new Hashtable();
        // configFile and configUpdateTime are parallel: slot 0 is the agent config file and slot 1
        // the topology file, so two update times are needed.
        a.configFile = new String[] {EgConfigInfo.egAgentConfigFile, EgConfigInfo.egTopologyConfigFile};
        a.configUpdateTime = new long[2];
        // The timer and downloader are given the agent itself, so they are built after the fields
        // above.
        a.timer = new EgAgentTimer(a);
        a.downloadTest = new DownloadTest(a);
        EgMainAgent.mgrUpload = new EgMgrUpload(a);
        a.lastConnectionTime = System.currentTimeMillis();
        a.sleepPeriod = EgConfigInfo.initialSleepPeriod;
        // Log and config folders must exist before the agent writes its error log or stores a
        // download.
        new File(HOME, "agent/logs").mkdirs();
        new File(HOME, "agent/config").mkdirs();
        set(a, "egAgentTempConfigFile", HOME + "/agent/tmp.ini");
        // These statics are shared by the whole JVM, so each call replaces the previous agent and
        // its addresses.
        EgMainAgent.me = a;
        EgMainAgent.ipAddresses = new String[] {"127.0.0.1"};
        EgMainAgent.ipStr = "127.0.0.1#testhost";
        return a;
    }

    /**
     * Looks the field up on EgMainAgent itself, so inherited fields cannot be reached this way.
     */
    public static void set(Object o, String name, Object value) throws Exception {
        Field f = EgMainAgent.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public static Object get(Object o, String name) throws Exception {
        Field f = EgMainAgent.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Invokes the first declared method whose name and parameter count match, so overloads with
     * the same count are not told apart. An exception thrown by the method arrives wrapped in
     * InvocationTargetException.
     */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : EgMainAgent.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** writes a file under the install folder and returns its path */
    public static String write(String path, String text) throws Exception {
        File f = new File(HOME, path);
        // Missing parent folders are created, and an existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /**
     * Starts the manager stand-in on a free port over a fresh copy of stubs/manager/home and
     * points the agent at it; returns the copy.
     */
    public static File startManager() throws Exception {
        File home = new File("target/manager-home-" + System.nanoTime());
        copy(new File("stubs/manager/home"), home);
        int port = freePort();
        startStandIn(port, home, null, null);
        EgMainAgent.mgrIp = "127.0.0.1";
        EgMainAgent.port = String.valueOf(port);
        return home;
    }

    /** starts the manager stand-in over the given folder, over HTTPS when a keystore is given */
    public static void startStandIn(int port, File home, String keystore, String password) throws Exception {
        // ManagerStandIn is in the default package, so it is found by name through reflection.
        Class.forName("ManagerStandIn").getMethod("start", int.class, String.class, String.class, String.class)
                .invoke(null, port, home.getPath(), keystore, password);
    }

    /**
     * Binding to port 0 lets the system choose; the socket is closed on return, so the port was
     * free only at that moment.
     */
    public static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Copies depth first and creates each directory before its children; Files.copy with no
     * options fails if a target file already exists.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String c : from.list()) copy(new File(from, c), new File(to, c));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /**
     * For example, local("eg_db.ini") gives HOME + "/agent/config/eg_db.ini".
     */
    public static String local(String name) {
        return HOME + "/agent/config/" + name;
    }

    /**
     * Used as the path the agent requests from the manager.
     */
    public static String remote(String name) {
        return HOME + "/manager/config/" + name;
    }

    public static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }
}
