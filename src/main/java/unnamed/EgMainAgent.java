/*
 * Runs the monitoring agent process. The constructor parses the launch arguments and the saved
 * setup file, works out the host's addresses and nick, and synchronises time with the manager. It
 * then validates the agent with the manager, uploads agent details and finishes by calling
 * start(). run() downloads the configuration files through getHttpFileFromMgr and rereads the
 * static settings on each pass. It turns agents-file sections into tester objects, which
 * testGenerator creates and starts by reflection and processSectionForThisAgent retires. The
 * per-test tables, the static settings and the sleep/backoff fields are shared by the constructor,
 * run() and the helper methods, and main keeps the launching thread downloading corrective scripts
 * every half day.
 */
package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.BlockedThreadFinder;
import com.eg.EgAgentInfo;
import com.eg.EgConfigInfo;
import com.eg.EgDebugInfo;
import com.eg.EgInstallInfo;
import com.eg.EgJarFileLoader;
import com.eg.EgLangInfo;
import com.eg.EgMaintenanceInfo;
import com.eg.EgManagerInfo;
import com.eg.EgSSL;
import com.eg.EgSetupInfo;
import com.eg.EgTesterInfo;
import com.eg.IPV6Helper;
import com.eg.IniFile;
import com.eg.downloadJarFile;
import com.egurkha.util.EgJNIUtil;
import com.egurkha.util.EgUtilities;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds both per-instance state (tester bookkeeping, timers, file names) and a large set of static
 * settings that are overwritten wholesale whenever tester info is reread in getTestInfo,
 * processAgentsFile or each pass of run(). Because those settings are static, every object in the
 * process sees the latest values without needing a reference to the agent.
 */
public class EgMainAgent extends EgAgentCommon {
  //A Hashtable of hashes. where top level key is testername and value is hash of name:value
    public static Hashtable ht_TesterDetailHash = new Hashtable();
  
    /**
     * Default of 900000 ms (15 minutes); replaced from EgTesterInfo.getTimeoutforVMusedPool on
     * every settings reload.
     */
    public static long timeoutforVMusedpool = 900000;

    /**
     * Keyed by test name; processSectionForThisAgent drops a test's entry here together with its
     * other per-test tables when the test is no longer configured.
     */
    public static Hashtable ht_AgentSelfTestInfo = new Hashtable();
    
    public static boolean is_eGAgentMonitoringEnabled = false;
    
    /**
     * These time tables, like the sleep tables below, are keyed by test name and are all cleared
     * for a test in one synchronized block when the test is removed, so they stay consistent with
     * currentTestNames.
     */
    public static Hashtable ht_TotalTimeHash = new Hashtable();
    public static Hashtable ht_FinalTotalTimeHash = new Hashtable();
    /**
     * Default of 900000 ms, replaced by getEgAgentPerfThreadRecheckTime on each reload.
     */
    public static long egAgentPerfThreadTime = 900000;
    
    public static Hashtable ht_SleepStartTimeHash = new Hashtable(); //<key,SleepStartTime>
    public static Hashtable ht_TotalSleepTimeHash = new Hashtable(); //<key,TotalSleepTime>
    public static Hashtable ht_FinalTotalSleepTimeHash = new Hashtable();
    
    
    public static boolean isComputeForAllTest = false;
    
    public static boolean esxnetwork_reportDelta = false;
    
    /**
     * Monitor that guards the one-time creation of mgrUpload in the constructor; it is built with
     * new String, so it is a distinct object even though other strings may have the same text.
     */
    public static String syncMgrUpload = new String("kimu");
    /**
     * Default event count of 250; replaced from getEventCount whenever settings are reread.
     */
    public static int evtCount = 250;
    
    public static boolean allowHashInDesc = false;
    
    public static boolean useSpaceInDescriptor = false;
    
    public static long workingVmIpCachePeriod = EgConfigInfo.msecPerHour; //time to rediscover working ip addresses of vm
    public static long maxParalleleGRemote = 10;
    public static boolean runNbtTest = false;
    
    /**
     * Kept in milliseconds: tester info supplies seconds and the reload code multiplies by 1000,
     * so a configured 10 becomes 10000.
     */
    public static long netstatCacheTime = 10000;
    /**
     * run() checks network correlation only once currentTime has reached this value; starting at 0
     * makes the very first pass qualify.
     */
    public long nextRouteTime = 0;
    public boolean debug = 
        EgDebugInfo.getAgentdebug();
    /**
     * Assigned as the first statement of the constructor, so it already refers to this agent while
     * the rest of the startup work runs.
     */
    public static EgMainAgent me = null;
    /**
     * downloadSync is the monitor used by downloadNewClasses; controlSync and testFileSync are
     * named locks of the same kind.
     */
    public static String downloadSync = "down";
    public static String controlSync = "ctrl";
    public static String testFileSync = "tests";
    /**
     * Entries have the form "testName:..." and are found by prefix; when a test is retired its
     * entry is moved, under the agent's lock, from here to deleteThread.
     */
    public ArrayList runningThread = new ArrayList();
    public ArrayList deleteThread = new ArrayList();
    /**
     * Incremented by testGenerator for each tester it starts and decremented by
     * processSectionForThisAgent for each test it retires; threadsRunning is derived from whether
     * it is above zero.
     */
    public int runningTesters = 0;
    public String measHosts = "";
    public static boolean controlMode = false;
    
    // proxy support for agents
    public static  boolean isProxySet = false;
    /**
     * The proxy fields are first filled from the -proxy* arguments and then replaced by the saved
     * setup info if that exists; isProxySet comes from -proxyPort alone on the argument path but
     * needs both host and port on the setup path.
     */
    public static  boolean isAuthenticationRequired = false;
    public static  String proxyHost = null;
    public static  String proxyPort = null;
    public static  String proxyUsername = null;
    public static  String proxyPassword = null;

    // encrypted passwords in the agent properties
    public static  boolean isEncryptionRequired = false;

    /**
     * Start of the current error_log period; run() renames the log after seven days from this
     * value, or immediately once it grows past 5000000 bytes.
     */
    public long lastErrorFileChangeTime = 0;

    public static boolean insideViewDebugs=false;
    public static boolean vcClusterReservation=false;


    // AES support for cscript query compression
     public static  boolean aesEncrypt = false;
    
/**
 * Current backoff delay while the manager is unreachable: each failed wait multiplies it by 1.5 up
 * to one hour, and reinitSleepTimes or the end of validateAgent puts it back to
 * EgConfigInfo.initialSleepPeriod.
 */
public long sleepPeriod;
/**
 * Sum of all backoff sleeps since the last reset; it is never used to decide anything inside this
 * class, only accumulated.
 */
public long totalSleepPeriod = 0;
/**
 * Set whenever the license is checked; run() rechecks the license once the time since this value
 * exceeds a randomized threshold of roughly 0.6 to 1.49 days.
 */
public long lastConnectionTime;
public static String encodeString;
    /**
     * Defaults to true; -highSecurity or the saved "highSecurity" value can turn it off, and when
     * it is off enableSSL installs the custom trust manager and hostname verifier.
     */
    public boolean highSecurity = true;
     /**
      * run() sends virtual info every six hours measured from this value, so the first pass sends
      * at once.
      */
     public long lastVirtualReported = 0;

    /**
     * local hosts ipaddress
     */
    public String ipList;
    /**
     * the config object for the agent
     */
    public com.eg.EgConfigInfo configInfo;

    /**
     * entity 
     */
    public String local = "agent";
    /**
     * remote and local select the manager-side or agent-side path from configInfo getters, for
     * example getDbFile(remote) versus getDbFile(local).
     */
    public String remote = "manager";
    public String entity = "EgMainAgent";

    /**
     * Passed to EgTesterInfo and EgThresholdInfo so they read the agent's configuration.
     */
    private String whoami = local;

    /**
     * names of tests to be run
     */
    private String[] testNames;

    /**
     * class names of tests to be run
     */
    private String[] testClasses;

    /**
     * class test modes
     */
    private String[] testModes;

    /**
     * test measurements
     */
    private String[] testVals;

    /**
     * Tests that the agents file assigns to this agent, produced by EgAgentInfo.getAllTestsFor
     * over every section name; testGenerator starts only tests listed here, and downloadNewClasses
     * does nothing while it is null or empty.
     */
    public String[] testsToRun;

    /**
     * Tests currently set up by testGenerator; during processSectionForThisAgent it is
     * index-aligned with the flag list that marks which tests are still configured.
     */
    public ArrayList currentTestNames = new ArrayList();

    /**
     * ip address of the manager
     */
    public static String mgrIp;

    /**
     * port on the egurkha manager
     */
    public static String port = "8080";

    /**
     * do we need to download a new tests file
     */
    private boolean needToDownload = false;

    /**
     * name of the temporary file where new configuration is got
     */
    private String egAgentTempConfigFile;

    /**
     * maximum debug file size
     */
    public static long maxDDLength = 200000;

    /**
     * set when threads are started
     */
    private boolean threadsRunning = false;

    /**
     * Created in run() after the initial downloads; downloadNewClasses calls its download method
     * with testsToRun.
     */
    public DownloadTest downloadTest;
    /**
     * Compared against downloadTestInterval in downloadNewClasses; while it is 0 the
     * interval-based download is skipped and only needToDownload can trigger one.
     */
    public long downloadTestUpdateTime;
    /**
     * These download timestamps are all set to the current time in run() once the startup
     * downloads are finished.
     */
    public long downloadTestFileTime;
    public long downloadAPMFileTime;
    public long downloadAutoUpgradeFileTime;
    public long downloadWebServiceFileTime;
    public long downloadDiscoveryHelperFileTime;
    public long downloadExcaliburFileTime;
    public long downloadGeoXmlFileTime;
    public long downloadservicsFileTime;
    public static long maintenanceUpdateTime = 0;

    /**
     * operating system of the host we are running on
     */
    public String os;

    /**
     * hostname of the host we are running on
     */
    public String hostName = getHostName();

    /**
     * array with ipaddresses for this host
     */
    public static String[] ipAddresses;

    /**
     * String with ipaddresses for this host
     */
    public static String urlString = "";
    public static String ipStr = "";  //saved as default
    
    /**
     * Digest of the first address computed by generateMD; it is sent as the third line of every
     * file request and recomputed whenever the addresses are rebuilt.
     */
    public String idDigestStr = null;
    
    // control file delay time
    public static long cfDelayTime = 900000;
    
	/**
	 * Passed as the first constructor argument to every tester created by reflection in
	 * testGenerator and restartTester.
	 */
	ThreadGroup group = new ThreadGroup("EgTests");
    /**
     * sleep period (speriod) and log period(lperiod)
     */
    private long speriod;
    /**
     * speriod is EgConfigInfo.retryPeriod and spaces out agents-file downloads after a failure;
     * lperiod is agentUpdatePeriod, the normal wait between passes in run(), and is also passed to
     * each tester constructor as a Long.
     */
    private long lperiod;

    /**
     * set true if we have started thresholding
     */
    private boolean startedThresholding = false;

    /**
     * threshold data
     */
    public Thresholder thresholder;
    
    /**
     * Started in run() right after startedMainAgent becomes true.
     */
    public TestInfoThread testInfoThread;

    /**
     * names of files where we keep some important local info
     */
    private String agent_File;
    private String agent_TempFile;
    /**
     * configFile[0] is the agents config file and configFile[1] the topology file;
     * configUpdateTime uses the same indexes and is written by getHttpFileFromMgr under the
     * agent's lock.
     */
    public String[] configFile;
    public String testInfoFile;

    /**
     * time at which some files were last updated
     */

    public long[] configUpdateTime;
    public long testInfoFileUpdateTime;
    /**
     * Timestamp taken from the first response line of the most recent successful download; callers
     * copy it into their own *DownloadTime field right after a call.
     */
    public long lastMgrFileDownloadTime;
    public long lastUpdateTime;

    private EgDateInfo dateInfo;

    /**
     * sleep periods
     */
    private long sleepThreadPeriod = 5000;

    /**
     * files to update when we receive an update from the manager
     */
    public ArrayList filesToUpdate = new ArrayList();

    /**
     * tests and their arguments
     */
    public Hashtable argumentsForTest = new Hashtable();

    /**
     * tests and their measure periods
     */
    public Hashtable measurePeriodForTest = new Hashtable();

    /**
     * maximum number of tests that we can measure at one time
     */
    public int maxTestThreads = 1;

    /**
     * measure at least this often
     */
    public long activityTimeout = 10000;

    public long aggFileDownloadTime = 0;
    public long compositeFileDownloadTime = 0;
    public long dbFileDownloadTime = 0; // for downloading db config files to agent 
    /**
     * Pause in milliseconds between starting two testers, and between interrupt attempts when
     * restartTester stops a stuck tester.
     */
    public long testerSuspendPeriod = 500;
    public long threshFileDownloadTime = 0;
    public long infoGroupFileDownloadTime = 0;

    /**
     * last time each test was measured
     */
    public Hashtable lastUpdateForTest = new Hashtable();

    /**
     * Maps a test name to its tester object; restartTester replaces the entry with the new
     * instance it creates.
     */
    public Hashtable testerForTest = new Hashtable();

    /**
     * agent timer to do regular work
     */
    public EgAgentTimer timer;

    /**
     * lastTimerUpdate drives the hourly time resync and crash check in run(); lastEncryptUpdate
     * drives the daily encryption refresh.
     */
    private long lastTimerUpdate = 0;
    private long lastEncryptUpdate = 0;

    public String osType = "";

    public static Hashtable ddHash = new Hashtable();

    public static String managerIp="";
    public static String managerPort="";
    public static boolean ddEnabled = false;
    /**
     * normalFreq and badFreq come from a mode string such as "3,1"; a normal frequency of 0 sets
     * badFlag.
     */
    public static int normalFreq = 0;
    public static int badFreq = 0;
    public static boolean badFlag = false;
    public String ddMode = "";
    public long lastDDUpdate = 0;
    /**
     * True when a nick is configured; getSectionsForHost then matches nick sections instead of the
     * host name.
     */
    private boolean useNick = false;
    private String nickName = null;

	/**
	 * The nick split on the characters of ip_sep, so one configured value can name several
	 * sections.
	 */
	private String[] allNicks = null;
/**
 * Raw value from -ssl or the saved setup; it is normalised to "true" or "false" before it is
 * published as the "sslValue" property.
 */
public static String sslFlag = null;
 
    public static EgMgrUpload mgrUpload=null;

    /**
     * Set to three hours in the constructor; downloadNewClasses uses it as the minimum spacing
     * between interval-based class downloads.
     */
    private long downloadTestInterval = 0;
    public static boolean isExternalAgent = false;
    public static Boolean synch = new Boolean(true);
    public static boolean startedMainAgent = false;
    private static EgCorrectiveScriptDownloader correctiveScriptDownloader = null; //Used for Corrective Script by CSDownloader thread
    public static EgMaintenanceInfo maintenancePeriod = null;//Used for Corrective Script by CSDownloader thread for
    
    /**
     * Filled only when -perfmonCheck is on and processor instances are found; both lists are
     * handed to MainAgentHelper.
     */
    private static ArrayList perfObjs = new ArrayList();
    private static ArrayList perfCounters = new ArrayList();
    
    public int maxRemoteTestThreads = 1;
    /**
     * remoteTimeout is kept in milliseconds, since getTestInfo multiplies the configured seconds
     * by 1000.
     */
    public long remoteTimeout = 10;
    public int maxDiscCount = 3;
    public static long maxLineCount = 3000;
    public static long ddMaxLineSize = 1000000;
    public static long ddMaxSizePerFile = 5242880;
    public static long agentMaxBurst = 50;

    public long downloadMgrConfigFileTime;

    AgentClusterHelper helper = null;
    
    /**
     * Set by -perfmonCheck yes/no; any other value leaves the default true in place.
     */
    private boolean doPerfmonCheck = true;
    
    /**
     * Result of the language probe in the constructor's address loop: true when "Process" perf
     * instances were found after the language was unset.
     */
    private boolean isEnglish = true;

    // process template cache refresh period
    public static long ctxProcsRefresh = 30000;
    public static long processInfoRefresh = 30000;

    public static boolean CtxXpUser = false;
    
    public static boolean TermUser = false;

    public static boolean isRemoteDetailed = false;

    public static boolean isVMWareDetailed = false;
    
    public static boolean isVmwareExecForInternalAgent = false; //Added for VMware execution for internal agent
    public static boolean isVmwareExecForAgentless         = false; //Added for VMware execution for agentless
    
    public static boolean isReportClusterPerformance       = true;
	
//  --limit cpu metrics to 100
    	public static boolean capCpu100 = true;
//  --divide by #of procs. in NONDETAIL mode
    	public static boolean divideNumProcessors = false;	   	
     	/**
     	 * -1 until main sets it from EgInstallInfo.numProcessors(); reportCpu divides by it when
     	 * dividing is turned on.
     	 */
     	public static int numProcessors = -1;
    	/**
    	 * Per-host cache for numProcessors(String): remoteProcessors holds the count and
    	 * lastCheckTime holds when it was discovered.
    	 */
    	private static Hashtable remoteProcessors = new Hashtable(); // remote #proc cache
    	private static Hashtable lastCheckTime = new Hashtable(); // remote #proc cache:last check time
    	private static long maxCheckTime =  -1;

        /**
         * Set once -maxSleep is given, so that getTestInfo leaves maxSleep as chosen on the
         * command line.
         */
        private boolean maxSleepSet = false;

    // tests which don't have thresholds set
    public static ArrayList noThresholdTests = new ArrayList();
    
       /**
        * Set only by "-isDesktop true"; it makes validateAgent use the desktop servlet path and
        * adds isDesktop=true to download URLs.
        */
       private static boolean _isDesktopAgent = false;
	
	   private EgDesktopAgent desktopAgent = null;


       public static boolean isDesktopAgent() {
    	   
    	   return _isDesktopAgent;
    	   
       }
       
       /**
        * Updated on every desktop servlet request; run() sends a heartbeat when a minute has
        * passed since this value.
        */
       private long lastTimeDesktopRequest = 0l;
     

       /**
        * Names of the tests that use packet capture; processSectionForThisAgent sets
        * isRunningWinpcap while any current test is in this list.
        */
       public static ArrayList winpcapTests = new ArrayList();
       
       
       public static boolean isRunningWinpcap = false;  

       /**
        * Restart period in milliseconds, converted from days on reload; 0.5 days becomes 43200000.
        */
       public static long winpCapRestart = 0;

    /**
     * Time at class load; readAgentStartTime stores it as the first-start time when none has been
     * saved yet.
     */
    public static long agentStartTime = System.currentTimeMillis();


       public static boolean isRemoteAgent = false;


    public static boolean remoteAgentXmxChangeRequired = false;
    public static int xmxAllocationPercentageFromFreememory=75;//75% of total agent freememory for java heap

    public static boolean vSphereFailureRestartRequired = false;
    public static long vSphereFailureRestartTime = EgConfigInfo.msecPerHour;

    public static boolean vmConnPoolUseUsedPool = false;


    private UploadAgentInfo uploadAgentInfo =null;//For uploading java Thread info to Manager
    /**
     * Set when the agent-info upload after a configuration change fails; each pass of run()
     * retries the upload until it succeeds.
     */
    private boolean writeAgentConfig = false;
    
    public static int maxRdpClientThreads = 0;
    public static int maxIcaClientThreads = 0;
    public static long maxTimer = 0;

        public static long getCpuExecMemory = 256;

       /**
        * Checked for "1.3" in getHttpFileFromMgr to add AESencrypt=false to the request.
        */
       private static String javaver = System.getProperty("java.version");

       public static String strCScriptOptionalParamters ="";

       public static boolean bUseJavaSshForRemoteAgent = false;

       public static boolean bReportVmNameInLowerCase = false;

       public static long TIME_OUT_JavaSsh = 60;
    public static long TIME_OUT_UPTIME = 3600;
    public static long TIME_OUT_VmAPI = 120;
    /**
     * Default of 1800000 ms; the reloaded value is given in seconds and multiplied by 1000.
     */
    public static long TIME_OUT_VmConnPool = 1800000;

       public static long TIME_OUT_EsxHealthCheck = 1800;
       public static String Xmx_Value = "256M";

        /**
         * Defaults to port 22 and is replaced by getJavaSshPortForVm on reload.
         */
        public static int[] Ssh_Port = {22};

    public static boolean bRefreshEsxDatastore = true;
    public static ArrayList al_VMDiskSizeNames = new ArrayList();
    public static String Ssh_key_file_location="none";
    public static long TIME_OUT_BrokenVm = 20000;
    public static long FailedVmCachePeriod = 600000;
    public static long VmConnPoolWaitTime = EgConfigInfo.msecPerMin;
    public static boolean setProxyForAllAgentCommunication = false;
    public static boolean isInsideviewEnabled = true;
    public static boolean isReportVmWithoutUserName = true;
    public static boolean isToResetHardwareForESX = true;
    public static long timeToResetHardwarESX=1800000;
    public static long maxVmConns = 20;
    public static long maxConCurrVmConns = 0;
    public static long WmiInsideViewPort= 60001;

/**
 * Lexicographic string comparison: "1.8.0" and "11.0.2" (since '1' sorts after '.') both compare
 * at or above "1.5", while "1.4.2" does not.
 */
public static boolean java15Version = (System.getProperty("java.version").compareTo("1.5")>=0)?true:false;
    /**
     * Created and started in the constructor only when java15Version is true.
     */
    public static EgVmAgentThread VmAgentUpgThread = null;

      public static boolean useShellForRemoteWindows = false;
      /**
       * Days after first start beyond which an unmonitored agent may back off up to an hour
       * instead of ten minutes; reread from AGENT_SETTINGS/IncreaseAgentSleepTimeAfter with 2 as
       * the fallback.
       */
      private int sleepTimeIncreaseAfterDays = 2;

public static boolean isDDB4Measure = true;
public static long measureTimeOutForDD = EgConfigInfo.msecPerMin;

    public static boolean isRestartAgent = false;
    public static int agentRestartMemoryPct = 40;

  public static long jsHandleCount = -1;

  public static double vmgGetCpuCachePeriod = 20;
  public static boolean isDDOptimized = false;


  public static boolean isVmCombinedExec = false; 
  
  public static long vmCombinedCachePeriod = 240000; 
  
  public static boolean isCaseSensitiveConfigCompare = true; 


//agent config
  public static boolean isManagerConfigEnabled = false;

public static boolean   isCacheResultEnabled = false;

public static long  eGRemoteTimeout = 60;

public static double managerVersion= 5.6;

public static boolean isMoreInfoForXen = true;

public static String ip_sep = null;
public static String ipV6Identifier = null;

public static boolean isUseIPForWinAgentless = false;

public static long  publishedAppsRediscoverPeriod = 4320000;

public static boolean  intersectingThresholds = false;

public static boolean isPreciseWindow  = false;  

public static ArrayList excludedAppsList   = new ArrayList();

public static boolean isPSSignedScriptEnabled = false;
//HeartBeat Related variables
public static int agentHeartbeatFreq = 3600/12;
public static boolean isAgentHeartbeatEnabled  = false; 


public static boolean isReportNewInfoForXD7 = false;

public static boolean isEnableBrowserMonitoring = false;

public static boolean isReportByMsecs = false;

public static boolean isShowFullName = false;
public static boolean isShowUsernameInLowercase =false;

public static boolean hasIPChangedToRestartAgent = true;
public static long browserUtilRefresh = 120000;

public static double EgTimesyncforEsxUptime = 5.0;


    public static boolean isEvaluateICANetworkLatency = false;
    
    public static boolean isAppPidOptimization = false;
    
    //Added for Executing Citrix Geo commands from Linux box 
    public static boolean isCitrixGeoEnabled = false;
 
    
    public static boolean isAgentListenOnPort = false;
    public static int remoteAgentPort=60010;
    /**
     * Delay in milliseconds read from AgentDelayedStartTime (in seconds) in run(); 120 gives
     * 120000.
     */
    private static long agentDelayStartTime = 0;


    /**
     * "" when eg_uaid.ini is missing, and "DummyUID" when its value is missing, empty or "null";
     * it is sent as "UID=" only with requests for the agents file.
     */
    public static String uaid = null;
	
	public static int vmAgentRequestTimeout = 10000;
	
	public static boolean isToCopyInsideViewExeToVms = true;
    
    public static long vcOutStandTaskTimeout = 1800000;  //vCenter outstanding task timeout
    
    public static boolean isShowProcessDesc = false ;

    public static Hashtable processNameDescHash = new Hashtable();

	public static boolean hasChgMgrIPorDNSRestartRequired = false;
 	public static long hasChgMgrIPorDNSRestartRequiredTime= 600000;
    
    /**
     * geoFileName receives the manager's geo list, while geoLocalFileName is the copy of the last
     * list whose XMLs were fetched; comparing the two yields the XMLs to fetch or delete.
     */
    private static String geoFileName =  EgInstallInfo.getInstallDir()  + "/agent/config/eg_geomapxml.ini";
    private static String geoLocalFileName =  EgInstallInfo.getInstallDir()  + "/agent/config/eg_geolocalmapxml.ini";
    /**
     * Reloaded from geoFileName whenever downloadGeoFiles runs.
     */
    IniFile egGeoIni = new IniFile(geoFileName);
    
    
    public static ArrayList<String> msmtTimeAfterTestExecution = new ArrayList<String>();
    
    /**
     * Only the value "msp" changes startup: the constructor then loops until the manager approves
     * a nick.
     */
    public static String mgrModel = "enterprise"; 
    
    public static int snmpRetries = 0;

    /**
     * Group nicks sent as TargetHosts with threshold, infogroup and geo requests; filled on the
     * first such request and replaced by checkForDownloadThreshFile when the set of nicks changes.
     */
    public static ArrayList uniqueNicks =  new ArrayList();

	public static boolean jvmBlockedThreadRestartRequired = false;

	public static int maxJvmThreadBlockedCount = -1;	

    String fileSeparator = System.getProperty("file.separator");

    /**
     * Starts true and becomes false only when "which netstat" reports on stderr that nothing was
     * found.
     */
    public static boolean isNetStatExistsOnLinux = true;

    /**
     * Returns "" instead of throwing when the local host cannot be resolved; the hostName field is
     * initialised from it.
     */
    @Override
    public String getHostName() {
        String hostName = "";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception hnxxx) {
        }

        return(hostName);
    }


    /**
     * Returns the canonical name of the local host, or "" when it cannot be found or is only an
     * address literal.
     */
    public String getFullyQualifiedDomainName() {

        String strFqdn;

        try {
            strFqdn = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e) {
            strFqdn = "";
        }


        // an IP address is not a domain name
        if (strFqdn !=null && strFqdn.length() >0) {

            boolean isIPV4 = IPV6Helper.validateIPV4(strFqdn);
            boolean isIPV6 = IPV6Helper.validateIPV6(strFqdn);
            if (isIPV4 || isIPV6)
                strFqdn ="";
        }
        else
            strFqdn ="";

        return strFqdn ;
    }
	
	/**
	 * sets the installation directory given as the sixth argument
	 */
	public static boolean setInstallInfo(String[] args){  //installation directory

		// The install directory is the sixth argument, the value after -dir; for "-manager m -port
		// 7077 -dir /opt/eg" it is "/opt/eg".
		if(args == null || args.length < 6) {
			return false;
		}
		
		File dirCheck = new File(args[5]);
		// Only an existing path is accepted; it is stored both as the egurkhaInstallDir system
		// property and in EgInstallInfo. A false result makes main exit after the agent has been
		// constructed.
		if(dirCheck.exists() ==  true) {
			
			System.setProperty("egurkhaInstallDir", args[5]);
			EgInstallInfo.setInstallDir(args[5]);
			return true;
		} else {
			
			return false;
			
		}

	}
	
	/**
	 * get number of processors of a remote host, cached for an hour
	 * 
	 * @param nbtName
	 * @return number of processors
	 */

	public static int numProcessors(String nbtName) {

		long cur = System.currentTimeMillis();

		// A timestamp younger than an hour means the cached count is returned without any
		// discovery, for example a host checked 20 minutes earlier.
		Long last = (Long) lastCheckTime.get(nbtName);

		if (last != null) {
			long ll = last.longValue();
			if ((cur - ll) < EgConfigInfo.msecPerHour) {
				Integer i = (Integer) remoteProcessors.get(nbtName);
				return i.intValue();
			}
		}

		// The number of "Processor" perf instances found on the remote host is taken as its
		// processor count.
		String[] s = EgJNIUtil.discoverPdhInstances(EgLangInfo.getPerfmonObject("Processor"), nbtName);

		// If discovery fails, the stale cached count is reused without refreshing its timestamp,
		// so the next call tries discovery again; with no cached value at all the host counts as
		// one processor.
		if (s == null || s.length == 0) {
			if (last != null) {
				Integer i = (Integer) remoteProcessors.get(nbtName);
				return i.intValue();
			} else {
				return 1;
			}
		}

		// Both maps are updated together so the count and its timestamp always describe the same
		// discovery.
		remoteProcessors.put(nbtName, new Integer(s.length));
		lastCheckTime.put(nbtName, new Long(cur));

		return s.length;
	}
	

	/**
	 * Clamps only while capCpu100 is on: 130.0 becomes 100.0, and values at or below 100 pass
	 * through.
	 */
	public static double checkCpuCap(double cpu) {
		if (capCpu100 && (cpu > 100.0)) cpu = 100.0;
		return cpu;
	}
	
	public static double reportCpu(double cpu) {
		// Passing false means no division by the processor count, only the optional cap.
		return reportCpu(cpu, false);
	}
	
	/**
	 * With flag and divideNumProcessors both true and four processors, 350.0 becomes 87.5 and is
	 * left uncapped; with flag false, 350.0 is capped to 100.0 when capCpu100 is on.
	 */
	public static double reportCpu(double cpu, boolean flag) {
		double d = cpu;
		if (flag && divideNumProcessors) {
			d /= numProcessors;
		}
		if (capCpu100 && (d > 100.0)) d = 100.0;
		return d;
	}

	
	public static double reportCpu(double cpu, String nbtName) {
		return reportCpu(cpu, nbtName, false);
	}
	
   /**
    * Same as the local variant but divides by the cached processor count of the named remote host;
    * 180.0 on a host with two processors gives 90.0.
    */
   public static double reportCpu(double cpu, String nbtName, boolean flag) {
       double d = cpu;
       if (flag && divideNumProcessors) {
    	   d /= numProcessors(nbtName);
       }
       if (capCpu100 && (d > 100.0)) d = 100.0;
       return d;
    }

	/**
	 * Entry point: records the install directory, builds the agent (whose constructor performs all
	 * startup and starts run()), then keeps the calling thread busy downloading corrective
	 * scripts.
	 */
	public static void main(String[] args) {
			boolean b = setInstallInfo(args);
			// The processor count must be known before the constructor so that CPU values reported
			// by early threads are divided correctly.
			numProcessors =EgInstallInfo.numProcessors();
	    	
	        // IPv6 support
	        ip_sep = EgInstallInfo.ipV6Sep;
	        // ip_sep and ipV6Identifier have to be set before the constructor, which uses them to
	        // build ipStr and to split the nick.
	        ipV6Identifier = EgInstallInfo.ipV6Identifier;
	        
	        maxCheckTime =  EgConfigInfo.msecPerHour;
	        // Both sleep limits start at 15 minutes; the constructor may replace maxSleep through
	        // -maxSleep, and getTestInfo may replace it from tester info.
	        maxSleep = EgConfigInfo.msecPerMin * 15L;
	        defaultMaxSleep = EgConfigInfo.msecPerMin * 15L;

			// load the agent jar file at the beginning
            new EgJarFileLoader("agent");
			
			EgMainAgent e;
			// The constructor returns only after validation, the initial uploads and the call to
			// start(), which can take a long time if the manager is unreachable.
			e = new   EgMainAgent(args);


			// The install directory result is checked only after construction, so a bad directory
			// is logged and the process exits only after the startup work has run.
			if (b == false) {
				e.logToErrorFile("ERROR", e.entity, "Install directory "+(args.length > 5 ? args[5] : null) + " is not a valid Directory");
				System.exit(-1);
			}
			// Initialises the shared maintenance-period holder; run() creates it again after
			// downloading the maintenance file.
			maintenancePeriod = new EgMaintenanceInfo("agent");   //init singleton object
	        correctiveScriptDownloader = new EgCorrectiveScriptDownloader();

			// Waits half an hour before the first script download, in steps of min(maxSleep, 30
			// min): with 15 minutes that is two sleeps; with 7 minutes the loop sleeps five times,
			// 35 minutes in total, because it stops only once 30 minutes is reached.
			long max1 = 30 * EgConfigInfo.msecPerMin;
			long sleepVal = EgAgentCommon.maxSleep;

			//
			// wait for half an hour before we start the thread
        	//
            if (max1 < sleepVal) {
            	sleepVal = max1;
            }
            
            long tot1 = 0;
            while (tot1 < max1) {

                try {
                    Thread.currentThread().sleep(sleepVal);
                } catch (Exception exx) {
                }
                tot1 = tot1 + sleepVal;
            } // WHILE
			
			// Runs forever; any exception is swallowed so the cycle carries on.
			while (true) {
				
				try {   

				System.out.println("***************  EGMAIN AGENT **********************");
				
                System.out.println("downloadRecentScripts");
                
                correctiveScriptDownloader.downloadRecentScripts(); // download corrective scripts every half day

                // Twelve hours in steps of maxSleep, read fresh on each step; with 15 minutes that
                // is 48 sleeps before the next download.
                long max = (long) (EgConfigInfo.msecPerDay * 0.50);
				
                long tot = 0;
                while (tot < max) {

                    try {
                        Thread.currentThread().sleep(EgAgentCommon.maxSleep);
                    } catch (Exception ex1) {
                    }
                    tot = tot + EgAgentCommon.maxSleep;
                } // WHILE

				} catch (Exception exqqq) {
					
				}
			
			} // End of While Loop
	
	} //End of Main 

    public static EgCorrectiveScriptDownloader getCorrectiveScriptDownloaderHandle() {
        return correctiveScriptDownloader;
    }

    // rebuilds the ip string of this host: ip addresses, then the nick or host name
    private void checkIpAddress() {
        String[] newIps = null;
        // A null or empty result leaves every address field as it was.
        newIps = getIpAddressesOfHost();
        if (newIps != null && newIps.length > 0) {
            boolean valid = false;
            ipAddresses = newIps;
            for (int y = 0; y < ipAddresses.length; y++) {
                if (!ipAddresses[y].equals("0.0.0.0")) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                return;
            }
            ipStr = "";
            for (int i = 0; i < ipAddresses.length; i++) {
                if (i == ipAddresses.length - 1) {
                    ipStr = ipStr + ipAddresses[i];
                    break;
                }
                ipStr = ipStr + ipAddresses[i] + ip_sep;
            }
            ipList = ipStr;
            String[] a = null;
            // EgNick built with a null array reads the configured nick, which then overrides the
            // host name in the identity string.
            EgNick nick = new EgNick(a);
            nickName = nick.getNick();
            useNick = false;
            if (nickName != null && !nickName.equals("")) {
                ipStr = ipStr + ip_sep + nickName;
                useNick = true;
                // Splits the nick on the characters of ip_sep so getSectionsForHost can look up
                // each nick separately.
                StringTokenizer nickTokens = new StringTokenizer(nickName, ip_sep);
                allNicks = new String[nickTokens.countTokens()];
                for (int m = 0; m < allNicks.length; m++) {
                    allNicks[m] = nickTokens.nextToken();
                }
            } else if (hostName != null && !hostName.equals("")) {
                ipStr = ipStr + ip_sep + hostName;
            } else {
                // A single space stands in for the name when neither a nick nor a host name is
                // known, keeping the trailing separator.
                ipStr = ipStr + ip_sep + " ";
            }
            ipStr = ipV6Identifier + ipStr;
            // The digest follows the first address, so a change of primary address changes the
            // digest sent with later downloads.
            idDigestStr = generateMD(ipAddresses[0]);
        }
    }

	
	
	/**
	 * Startup runs in a fixed order: clean-up and host preparation, argument parsing, saved setup,
	 * SSL and proxy set-up, address discovery, time sync, optional desktop and MSP registration,
	 * agent validation, manager file and agent info upload, then the detailed-diagnosis uploaders
	 * and start(). Most of the manager-facing steps loop until they succeed, switching cluster
	 * managers or backing off between tries.
	 */
	public EgMainAgent(String [] args) {			
		// Set before any connection is opened, so every HTTPS connection this process makes uses
		// TLSv1.2.
		System.setProperty("https.protocols", "TLSv1.2");
		
		me = this;
		// The log line marks each start with the current time.
		logToErrorFile("INFO", entity, "Started at "+ new Date());
		
		//kill agent processes not killed during upgrade
		try{
			// Runs the install's KillAgentExecProcesses.bat; any failure is ignored.
			String cmd = EgInstallInfo.getInstallDir()+"/bin/KillAgentExecProcesses.bat";
			EgUtilities egu = EgUtilities.createInstance();
			egu.getExecOutputLines(cmd);
		} catch(Exception e){
		}
		
		try{
			// Both VM mapping files in agent/logs are deleted at every start; a missing file is
			// simply skipped.
			File eg_vmIni = new File(new String(EgInstallInfo.getInstallDir()+"/agent/logs/eg_vm.ini"));
			if(eg_vmIni != null && eg_vmIni.exists())
			{
				eg_vmIni.delete();
			}
			
			eg_vmIni = new File(new String(EgInstallInfo.getInstallDir()+"/agent/logs/eg_vcentermapping.ini"));
			if(eg_vmIni != null && eg_vmIni.exists())
			{
				eg_vmIni.delete();
			}
		}
		catch(Exception e)
		{
		}
		
		try{
			// SetAutoNick.bat is run only when eg_nick.ini has no NICKNAME/Nick value and the
			// script exists in lib.
			String egNickFile = EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini";
			IniFile egNickFileObj = new IniFile(egNickFile);
			if(egNickFileObj != null)
			{
				//if the nick already exists then no need to call 
				//SetAutoNick.bat
				String nickName = egNickFileObj.getValue("NICKNAME", "Nick");
				if(nickName == null || nickName.trim().length() == 0)
				{
					String autoNickFile = EgInstallInfo.getInstallDir() + "/lib/SetAutoNick.bat";
					File autoNickFileObj = new File(autoNickFile);
					if(autoNickFileObj != null && autoNickFileObj.exists())
					{
						EgUtilities egUtiilObj = EgUtilities.createInstance();
						egUtiilObj.getExecOutputLines(autoNickFile);
					}
				}
			}
		}
		catch(Exception argExe)
		{
		}
		
		String osName = System.getProperty("os.name");
		//set whether netstat command exists on linux if we are running a linux agent
		if(osName.toLowerCase().indexOf("linux") >= 0){
			// Called only when os.name contains "linux"; on other systems isNetStatExistsOnLinux
			// keeps its default true.
			setNetStatExistsOnLinux();
		}
		
		// Writes the JVM input arguments one per line to eg_jvmparameter.properties, replacing the
		// previous content; write errors are printed and startup continues.
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List arguments = runtimeMxBean.getInputArguments();
		System.out.println("Agent JVM Settings = " + arguments);		
		
		if(arguments != null && arguments.size() > 0){
			int argSize = arguments.size();
			FileOutputStream fos = null;
			File f = null;
			try{
				f = new File(EgInstallInfo.getInstallDir() + "/agent/config/eg_jvmparameter.properties");
				fos = new FileOutputStream(f);
				for(int i = 0; i < argSize; i++){
					String strLine = (String)arguments.get(i);
					if(strLine != null){
						fos.write(strLine.getBytes());
						fos.write("\n".getBytes());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					if(fos != null){
						fos.close();
					}
					f = null;
				}catch(Exception e){}
			}
		}
		
		// An empty argument list prints usage and exits.
		if (args.length == 0) {
			System.out.println("Usage " + entity
					+ " EgMainAgent -manager " + "<managerHost> -port <port> -dir <path> -speriod "
					+ "<shortPeriod> -lperiod <longPeriod> -ssl <ssl>");
			System.exit(-1);
		}
		// Three hours between interval-based tester class downloads.
		downloadTestInterval = 3L * EgConfigInfo.msecPerHour;
		
		// Positions 0, 2 and 4 must be the -manager, -port and -dir flags, in that order; their
		// values are at 1, 3 and 5, for example "-manager m -port 7077 -dir /opt/eg".
		if (args.length > 4) {
			if (args[0].equalsIgnoreCase("-manager")
					&& args[2].equalsIgnoreCase("-port") 
					&& args[4].equalsIgnoreCase("-dir")) {
				mgrIp = new String(args[1]);
				port = new String(args[3]) ;
			} else {
				System.out.println("Usage " + entity
						+ " EgMainAgent -manager" + " <managerHost> -port <port> -dir <path> -speriod "
						+ "<shortPeriod> -lperiod <longPeriod> -ssl <ssl>");
				System.exit(-1) ;
			}
			// This timer is used only to read the OS name; the working timer is created later.
			EgAgentTimer ct = new EgAgentTimer(this);
			osType = ct.getOSName();
			configInfo = new com.eg.EgConfigInfo("agent") ;
			downloadMgrConfigFileTime = 0;
			
			speriod = com.eg.EgConfigInfo.retryPeriod;
			lperiod = com.eg.EgConfigInfo.agentUpdatePeriod ;
			// Optional flags start at index 6 and each consumes the next token. A missing value
			// prints usage and exits for most flags, but is silently ignored for -perfmonCheck and
			// -maxSleep; unknown tokens are skipped one by one.
			for(int counter = 6; counter < args.length; counter++){
				if(args[counter].equals("-ssl")){
					counter++;
					if(counter < args.length){
						sslFlag = args[counter];
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager" + " <managerHost> -port <port> -dir <path> -speriod "
								+ "<shortPeriod> -lperiod <longPeriod> -ssl <ssl>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-perfmonCheck")){
					counter++;
					if(counter < args.length){
						 if(args[counter].equalsIgnoreCase("no")) {
							 doPerfmonCheck = false;
						 } else if(args[counter].equalsIgnoreCase("yes")) {
							 doPerfmonCheck = true;
						 }
					}
				}
				else if(args[counter].equals("-proxyHost")){
					counter++;
					if(counter < args.length){
						proxyHost = args[counter];
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-proxyPort")){
					counter++;
					if(counter < args.length){
						proxyPort = args[counter];
						// Only -proxyPort turns the proxy on; giving -proxyHost alone leaves
						// isProxySet false.
						isProxySet = true;
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-highSecurity")){
					counter++;
					if(counter < args.length){
						// Any value other than "true" (in any case) turns high security off.
						if(args[counter].equalsIgnoreCase("true")){
							highSecurity = true;
						}
						else{
							highSecurity = false;
						}
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-isDesktop")){
					counter++;
					if(counter < args.length){
						// Only "true" enables desktop mode; any other value leaves it off.
						if(args[counter].equalsIgnoreCase("true")){
							_isDesktopAgent = true;
						}
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-proxyUsername")){
					counter++;
					if(counter < args.length){
						proxyUsername = args[counter];
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-proxyPassword")){
					counter++;
					if(counter < args.length){
						proxyPassword = args[counter];
						// The argument carries the encrypted password, which is decrypted here;
						// supplying it marks authentication as required even when no
						// -proxyUsername is given.
						proxyPassword = EgCrypt.decrypt(proxyPassword);
						isAuthenticationRequired = true;
					}
					else{
						System.out.println("Usage " + entity
								+ " EgMainAgent -manager <managerHost> -port <port> -dir <path> -ssl <ssl> " +
										"-proxyHost <proxyHost> -proxyPort <proxyPort> -proxyUserName <proxyusername> -proxyPassword <proxypassword>");
						System.exit(-1) ;
					}
				}
				else if(args[counter].equals("-maxSleep")){
					counter++;
					if(counter < args.length){
						// The value is in minutes and may be fractional: "2.5" gives 150000 ms,
						// while an unparsable value falls back to 15 minutes.
						double max = 15.0;
						try{
							max = Double.parseDouble(args[counter]);
						}catch(Exception grr){
							max = 15.0;
						}
						EgAgentCommon.maxSleep = (long)(max * EgConfigInfo.msecPerMin);
						maxSleepSet = true;
					}
				}
			}
		} else {
			System.out.println("Usage " + entity
					+ " EgMainAgent -manager" + " <managerHost> -port <port> -dir <path> -ssl <ssl> -speriod "
					+ "<shortPeriod> -lperiod <longPeriod>");
			System.exit(-1);
		}
		if(_isDesktopAgent){
			desktopAgent = new EgDesktopAgent(this);
		}
		
		// The VM agent thread is started only when the Java version compares at or above "1.5".
		if(java15Version) {
			VmAgentUpgThread = EgVmAgentThread.getInstance();
			VmAgentUpgThread.setMainAgent(this);
			VmAgentUpgThread.start();
		}
		
		// Creates the blocked-thread finder before the manager-facing steps begin.
		BlockedThreadFinder.getInstance();
		
		//manager info saved by EgSetupInfo takes precedence over the arguments passed
		EgSetupInfo si = new EgSetupInfo();
		// A non-empty saved setup replaces the manager, port, ssl, proxy and highSecurity values
		// taken from the arguments.
		Hashtable mgrInfo = si.getMgrInfo();
		if(mgrInfo != null && mgrInfo.size() > 0) {
			mgrIp = (String)mgrInfo.get("manager");
			port = (String)mgrInfo.get("port");
			sslFlag = (String)mgrInfo.get("ssl");
			// Normalises the saved ssl value: null, empty, "n", "no" or "false" (in any case)
			// become "false", and anything else, such as "Y", becomes "true".
			if(sslFlag == null || sslFlag.length() == 0 || sslFlag.equalsIgnoreCase("n") || sslFlag.equalsIgnoreCase("no") || sslFlag.equalsIgnoreCase("false")){
				sslFlag = "false";
			}
			else{
				sslFlag = "true";
			}
			proxyHost = (String)mgrInfo.get("proxyHost");
			proxyPort = (String)mgrInfo.get("proxyPort");
			
			// On this path the proxy needs both host and port; authentication needs both user name
			// and password.
			if(proxyHost != null && proxyPort != null)
				isProxySet = true;
			else
				isProxySet = false;
			
			String highSecurityValue = (String)mgrInfo.get("highSecurity");
			if(highSecurityValue != null && highSecurityValue.equalsIgnoreCase("true")){
				highSecurity = true;
			}
			else{
				highSecurity = false;
			}
			
			proxyUsername = (String)mgrInfo.get("proxyUsername");
			proxyPassword = (String)mgrInfo.get("proxyPassword");
			
			if(proxyUsername != null && proxyPassword != null){
				isAuthenticationRequired = true;
			}
			else{
				isAuthenticationRequired = false;
			}
			
			// The password itself is never printed: a stored password shows as "*****".
			System.out.println("Manager: " + mgrIp + " Port: " + port + " SslFlag: " + sslFlag + " proxyHost: " + proxyHost + " proxyPort: " + proxyPort + " proxyUser: " + proxyUsername + " proxyPassword: " + (proxyPassword != null ? "*****" : null) + " highSecurity: " + highSecurity);
		}
		else{
			// With no saved setup, the old eg_setup.ini is removed and a new one is written from
			// the argument values under a section named "manager:port", for example "m:7077".
			String setupIniPath = EgInstallInfo.getInstallDir() + "/agent/config/eg_setup.ini";
			//delete old setup information from script
			try{
				File oldSetupFile = new File(setupIniPath);
				oldSetupFile.delete();
			}
			catch(Exception argExe)
			{
				//forget it if delete fails
			}
			
			//create a new setup ini file now
			IniFile setupIni = new IniFile(setupIniPath, true);
			String section = mgrIp+":"+port;
			setupIni.setValue(section, "manager", mgrIp);
			setupIni.setValue(section, "port", port);
			setupIni.setValue(section, "ssl", sslFlag);
			setupIni.setValue(section, "highSecurity", highSecurity + "");
			if(isProxySet) {
				setupIni.setValue(section, "proxyHost", proxyHost);
				setupIni.setValue(section, "proxyPort", proxyPort);
				if(isAuthenticationRequired) {
					setupIni.setValue(section, "proxyUsername", proxyUsername);
					// The proxy password is stored encrypted through EgCrypt, and is written only
					// when both a proxy and authentication are set.
					setupIni.setValue(section, "proxyPassword", EgCrypt.encrypt(proxyPassword, true));
				}
			}
			setupIni.saveFile();
		}
		
		//Get UAID 
		String uaidFile = EgInstallInfo.getInstallDir() + "/agent/config/eg_uaid.ini";
		// A missing eg_uaid.ini yields an empty UAID, while a file without a usable value yields
		// "DummyUID".
		File uaidFileObj = new File(uaidFile);
		//does eg_uaid.ini exists ?
		if(!uaidFileObj.exists()){
			uaid = "";
		}
		else{
			IniFile uaidIni = new IniFile(uaidFile);
			uaid = uaidIni.getValue("UAID", "UID");
			if(uaid != null){
				if(uaid.length() == 0 || uaid.equalsIgnoreCase("null")){
					uaid = "DummyUID";
				}
			}
			else{
				uaid = "DummyUID";
			}
		}
		
		//pass agent proxy information to EgManagerInfo
		EgManagerInfo.isAgentProxySet = isProxySet;
		EgManagerInfo.agentProxyHost = proxyHost;
		EgManagerInfo.agentProxyPort = proxyPort;
		EgManagerInfo.agentProxyUserName = proxyUsername;
		EgManagerInfo.agentProxyPassword = proxyPassword;
		
		// Normalised again because on the argument path sslFlag may still be null or a raw value
		// such as "yes".
		if(sslFlag == null || sslFlag.length() == 0 || sslFlag.equalsIgnoreCase("n") || sslFlag.equalsIgnoreCase("no") || sslFlag.equalsIgnoreCase("false")){
			sslFlag = "false";
		}
		else{
			sslFlag = "true";
		}
		// The flag is published as a system property and to EgInstallInfo before setUrlPrefix,
		// which uses it to build the URL prefix for later connections.
		System.setProperty("sslValue", sslFlag);
		EgInstallInfo.setSSLFlag(sslFlag);
		EgInstallInfo.setUrlPrefix();
		// After normalisation only "true" can match here.
		if(sslFlag.equalsIgnoreCase("true") || sslFlag.equalsIgnoreCase("y") || sslFlag.equalsIgnoreCase("yes"))
			enableSSL();
		
		//Set proxy authentication globally here
        if(isProxySet && isAuthenticationRequired){
            // Installs a process-wide Authenticator that reads the static proxy user name and
            // password each time it is asked, so later changes to those fields take effect.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                }
            });
        }
        
        //check for debug on off
        MainAgentHelper.checkForDebugOnOff();
		System.out.println("Set classpath to " + System.getProperty("java.class.path")) ;
		System.out.println("Uaid is " + uaid);
		// Timer used for time sync, license checks, registration and other manager calls.
		timer = new EgAgentTimer(this);
		os = getOsOfHost();
		
		// isLang is read once here; the later EgLangInfo objects created in the loop do not update
		// it.
		EgLangInfo l = new EgLangInfo("agent");
		boolean isLang = l.isLang;
				
		dateInfo = new EgDateInfo();
		int cnt = 0;

		while(true){
			cnt++;
			ipAddresses = getIpAddressesOfHost();
			
			if(ipAddresses != null && ipAddresses.length != 0)
			{
				// we got an address a sanity check for integrity
				boolean valid = false;
				for (int y = 0; y < ipAddresses.length; y++) {
					if (!ipAddresses[y].equals("0.0.0.0")) {
						valid = true;
						break;
					}
				}
				if (!valid) // that is all the addresess are invalid
				{
					// On the first failed attempt in a language-specific setup, the language is
					// unset and "Process" perf instances are probed; if none appear, isEnglish is
					// false and the language info is reloaded. The loop then retries immediately
					// without sleeping.
					if(isLang && cnt == 1) {
						//this may be due to language issue... 
						//try to retrieve some process perf object instances
						//if we get some then nothing wrong with the agent
						//otherwise we need to switch the language...
						System.out.println("Starting perfmon check ..."); 
						EgLangInfo.unsetLang();
						String[] nonIns = EgJNIUtil.discoverInstances("Process");
						System.out.println("After perfmon check ...");
						if(nonIns != null && nonIns.length > 0) {
							isEnglish = true;
						} else {
							isEnglish = false;
						}
						if(!isEnglish){
							EgLangInfo.unsetLang();
							l = new EgLangInfo("agent");
						}
						//now retry ipaddress details
						continue;
					} else if(isLang) {
						// Later failures reload the language info and reset cnt to 0, so the next
						// attempt is numbered 1 and the probe runs again, alternating probe and
						// sleep.
						l = new EgLangInfo("agent");
						isEnglish = true;
						cnt = 0;
					}
					logToErrorFile("ERROR",entity, " Failed to find IP address of host ...");
					threadSleep(speriod);
					continue;
				}
				else {
					break;
				}
			}
			else {
				// Same handling when no address list is returned at all.
				if(isLang && cnt == 1) {
					//this may be due to language issue... 
					//try to retrieve some process perf object instances
					//if we get some then nothing wrong with the agent
					//otherwise we need to switch the language...
					System.out.println("Starting perfmon check ..."); 
					EgLangInfo.unsetLang();
					String[] nonIns = EgJNIUtil.discoverInstances("Process");
					System.out.println("After perfmon check ...");
					if(nonIns != null && nonIns.length > 0) {
						isEnglish = true;
					} else {
						isEnglish = false;
					}
					if(!isEnglish){
						EgLangInfo.unsetLang();
						l = new EgLangInfo("agent");
					}
					//now retry ipaddress details
					continue;
				} else if(isLang) {
					l = new EgLangInfo("agent");
					isEnglish = true;
					cnt = 0;
				}
				logToErrorFile("ERROR",entity, " Failed to find IP address of host ...");
				threadSleep(speriod);
			}
		}
		// The backoff starts from the initial period before the first manager contact.
		sleepPeriod = com.eg.EgConfigInfo.initialSleepPeriod;
		helper = AgentClusterHelper.getInstance();
		EgManagerInfo managerToReport = helper.getManagerToUpload(this);
		//sync agent time to manager
		boolean timeSynced = timer.syncAgentTime();
		if(managerToReport != null && !timeSynced)
		{
			while(!timer.syncAgentTime())
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		else if(!timeSynced)
		{
			//without a manager to report to, wait until the default manager is up
			while(!timer.syncAgentTime())
			{
				waitForManagerStartup();
			}
		}
		// Resets the backoff so waits from the time sync do not carry over into the next phase.
		reinitSleepTimes();

		// The digest is computed from the first valid address found by the loop above.
		idDigestStr = generateMD(ipAddresses[0]);
		
		configFile = new String[2];
		
		configFile[0] = com.eg.EgConfigInfo.egAgentConfigFile;
		configFile[1] = com.eg.EgConfigInfo.egTopologyConfigFile;
		testInfoFile = com.eg.EgConfigInfo.egTestInfoFile;
		
		configUpdateTime = new long[2];	
		// Queues topology before agents so the first pass of run() downloads both files.
		filesToUpdate.add(configFile[1]);
		filesToUpdate.add(configFile[0]);
		lastUpdateTime = System.currentTimeMillis();
		
		int status = 0;
		// A desktop agent registers before anything else; under clustering, each failure switches
		// managers.
		if(_isDesktopAgent) {
			reinitSleepTimes();
			status = validateSendingDesktopInfo();
			if(EgInstallInfo.isClusterSupported && status == -1)
			{
				while( validateSendingDesktopInfo() == -1)
				{
					helper.switchManager();
					if(!helper.managerChangeOccured)
						waitForManagerStartup();
				}
			}
		}
		reinitSleepTimes();
		if(mgrModel != null){
			IniFile nickIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini");
			String strNick = nickIni.getValue("NICKNAME", "Nick");
			System.out.println("*******  Manager Model " + mgrModel + " Nick Name is " + strNick);
			// For an MSP manager the agent loops until the manager approves a nick built from the
			// configured nick or the host name, plus the FQDN and UAID.
			if(mgrModel.equalsIgnoreCase("msp")){
				while(true){
					String hostNameForValidation = "";
					//For MSP, if the nick is given then use it for the agent registration
					//	if nick is not given then do it using host name
					if(strNick != null && strNick.trim().length() != 0){ 
						hostNameForValidation = strNick;
					}else{
						hostNameForValidation = hostName;
					}
					
					String fqdn = getFullyQualifiedDomainName();
					System.out.println("*******  FQDN " + fqdn);
					System.out.println("*******  UAID " + uaid);
					String validNick = timer.getValidNickForAgent(uaid, hostNameForValidation, fqdn);
					// An empty result or "INVALID_NICK" means no approval yet: switch cluster
					// managers where supported, otherwise back off.
					if(validNick == null || validNick.length() <= 0 || validNick.equalsIgnoreCase("INVALID_NICK")){
						if(EgInstallInfo.isClusterSupported)
						{
							helper.switchManager();
							if(!helper.managerChangeOccured)
								waitForManagerStartup();
						}else{
							waitForManagerStartup();
						}

					}else{
						// Stores the approved nick through EgNick, and the loop ends.
						EgNick egnick = new EgNick();
						egnick.setNick(validNick, true);
						System.out.println("*******  Setting nick of agent to " + validNick);
						reinitSleepTimes();
						break;
					}
				}
			}
		}

		// Same construction as checkIpAddress, except that each nick token is appended separately
		// here.
		ipStr = "";
		for(int i=0; i<ipAddresses.length; i++) {
			if(i==ipAddresses.length-1)
				ipStr += ipAddresses[i] ;
			else
				ipStr += (ipAddresses[i] + ip_sep) ;
		}
		ipList = ipStr ;
		
		String [] noNicks = null;
		EgNick nick = new EgNick(noNicks);
		nickName = nick.getNick();
		useNick = false;
		
		if(nickName != null && !nickName.equals("")) {
			useNick = true ;
			StringTokenizer st = new StringTokenizer(nickName, ip_sep); 
			allNicks  = new String[st.countTokens()];
			for(int m=0; m<allNicks.length; m++) {
				allNicks[m] = st.nextToken();
				ipStr += (ip_sep + allNicks[m]);  
			}
		}
		else if(hostName != null && !hostName.equals("")) {
			ipStr += (ip_sep + hostName) ;
		}
		else
			ipStr += (ip_sep + " ");
		ipStr = ipV6Identifier + ipStr;
		System.out.println("Agent's ipStr is "+ipStr);
		
		// Discovery and netstat dependency threads start before validation, so they run even while
		// the agent waits for the manager.
		AgentDiscovery agentDis = new AgentDiscovery(this);
		agentDis.start();
		EgNetStatDependencyThread netstat = new EgNetStatDependencyThread(this);
		netstat.start();
		
		// validateAgent loops internally except under clustering, where a -1 result makes this
		// loop switch managers until validation succeeds.
		status = validateAgent();
		if(EgInstallInfo.isClusterSupported && status == -1)
		{
			while( validateAgent() == -1)
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		// A desktop agent that is unlicensed (0), disallowed (2) or not auto-approved (3) exits.
		if(_isDesktopAgent && (status == 0 ||
						status == 2 ||
						status == 3)) {
			System.exit(-1);
		}
		reinitSleepTimes();
		// The manager properties to be downloaded after validation of the agent from the manager.
		if(EgInstallInfo.isClusterSupported)
		{
			// Only with cluster support is the manager ini file required before continuing,
			// retried across managers.
			while (!getHttpFileFromMgr(configInfo.getManagerIniFile(remote), configInfo.getManagerIniFile(local)) )
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		reinitSleepTimes();

		// All three timers start from now, so the encryption refresh and the weekly log rotation
		// are measured from startup.
		isEncryptionRequired = timer.getEncryption();
		long currentTime = System.currentTimeMillis();
		lastTimerUpdate = currentTime;
		lastEncryptUpdate = currentTime;
		lastErrorFileChangeTime = currentTime;
		// Creates the shared uploader once, under the lock, in case another agent instance already
		// made it.
		synchronized(syncMgrUpload){
			if(mgrUpload == null)
				mgrUpload = new EgMgrUpload(this);
		}
		
		//now upload other required IP Address information to the manager
		uploadAgentInfo = new UploadAgentInfo(this);
		// Uploads the address and related agent details; with clustering this repeats across
		// managers until it succeeds.
		boolean uploaded = uploadAgentInfo.upload();
		if(EgInstallInfo.isClusterSupported && !uploaded){
			while( !uploadAgentInfo.upload())
			{
				helper.switchManager();
				if(!helper.managerChangeOccured)
					waitForManagerStartup();
			}
		}
		reinitSleepTimes();
		try {
	        File dir = new File(com.eg.EgConfigInfo.tmpDir);
			// Reserves a temporary file name in tmpDir; run() deletes this file at startup and
			// creates fresh ones for each download.
			File f = File.createTempFile("Eg_", ".ini", dir);
			egAgentTempConfigFile = f.getAbsolutePath() ;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        logToErrorFile("ERROR",entity, " Failed to create temp file ");
	        System.exit(-1) ;
	    }
		
	    if(doPerfmonCheck) {
		    perfObjs = new ArrayList();
			perfCounters = new ArrayList();
			
			//check if processor object instances are found or not
			String[] ins = EgJNIUtil.discoverInstances("Processor");
			// The processor counter is monitored only when "Processor" instances are actually
			// found.
			if(ins != null && ins.length > 0){
			    perfObjs.add("Processor");
				perfCounters.add("% Processor Time");
			}
	    }
		MainAgentHelper mah = new MainAgentHelper(doPerfmonCheck, perfObjs, perfCounters);
		// The detailed-diagnosis data, image and profiler-dump uploaders all share one
		// MainAgentHelper and start before run().
		DDDataUploader dataUploader = new DDDataUploader(this,mah);
		DDImageUploader imageUploader = new DDImageUploader(this,mah);
		dataUploader.start();
		imageUploader.start();
		DDProfilerDumpUploader dump = new DDProfilerDumpUploader(this,mah);
		dump.start();
		// The last step of construction; run() performs the downloads and the polling loop.
		start();
	}

    /**
     * Interprets the desktop servlet reply: 1 for "ok=true", 2 for "ok=disallowed", 3 for "ok=na",
     * and -1 for any other ok value, a reply without an ok line, or no reply.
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
            // Lines are "name=value"; a line whose "=" is at position 0 or missing is skipped, and
            // only the first "ok" line counts.
            for (int i = 0; i < size; i++) {
                strLine = (String) listResponse.get(i);
                pos = strLine.indexOf("=");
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
        // The timestamp is updated before the desktop check, so it moves even when no request is
        // sent.
        lastTimeDesktopRequest = System.currentTimeMillis();
        List listResponse = null;
        if (_isDesktopAgent && desktopAgent != null) {
            Hashtable params = new Hashtable();
            // if nickname is null or white space
            if (nickName == null || nickName.trim().length() == 0) {
                params.put("host-name", hostName);
            } else {
                // The host name sent is the nick up to its first colon, so "desk1:7077" is sent as
                // "desk1"; a nick starting with a colon is sent whole.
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
        // Returns 1 for any non-null reply to the "register" request, and -1 when the request
        // throws or returns nothing, or when the agent is not a desktop agent.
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

        while (true) {
            status = sendDesktopInfo();
            // Any status other than -1 ends the loop; under clustering the first failure is
            // returned so the caller can switch managers.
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
            // Backoff grows by half each time, for example 1000, 1500, 2250 ms, and is capped at
            // one hour.
            sleepPeriod *= 1.5;
            if (sleepPeriod > EgConfigInfo.msecPerHour) {
                sleepPeriod = EgConfigInfo.msecPerHour;
            }
        }
        return status;
    }

	@Override
	public void run() {
		boolean first=true;
		long lastAgentUpdate=0,currentTime;
		long lastMaintenanceFileUpdate=0;
		// Six hours; every sleep in the loop below is capped at this value.
		long maintainSleep=EgConfigInfo.msecPerHour*6;
		
		try {
			// Reserves two temporary file names; the files are deleted right away and only the
			// names are used later when removing them.
			File dir=new File(com.eg.EgConfigInfo.tmpDir);
			File f = File.createTempFile("Eg_",".ini",dir); 
			agent_File= f.getAbsolutePath();
			f = File.createTempFile("Eg_",".ini",dir); 
			agent_TempFile = f.getAbsolutePath();
		}catch(Exception e) {
			logToErrorFile("ERROR",entity," Failed to create temp file ");
			System.exit(-1);
		}
		removeFile(egAgentTempConfigFile);
		removeFile(agent_TempFile);
		removeFile(agent_File);
		
		// The database file must arrive first; under clustering a failed try switches managers and
		// retries at once, and only when no switch is possible does it back off.
		while(!getHttpFileFromMgr(configInfo.getDbFile(remote),configInfo.getDbFile(local))){
			if (EgInstallInfo.isClusterSupported) {				
				//First download failed, switch to another manager in the cluster
				helper.switchManager();
				if (helper.managerChangeOccured) {
					//Select another manager server and Try...
					continue;
				}
			}			
			waitForManagerStartup();
		}
			
		dbFileDownloadTime=lastMgrFileDownloadTime;
		// All seven files must download in a single pass. The || chain stops at the first failure,
		// so a retry starts again from the thresholds file.
		while(!getHttpFileFromMgr(configInfo.getThresholdsFile(remote),configInfo.getThresholdsFile(local)) || 
			  !getHttpFileFromMgr(configInfo.getTestsFile(remote),configInfo.getTestsFile(local)) ||
			  !getHttpFileFromMgr(configInfo.getApmFile(remote),configInfo.getApmFile(local)) ||
			  !getHttpFileFromMgr(configInfo.getAggregateFile(remote),configInfo.getAggregateFile(local)) || 
			  !getHttpFileFromMgr(configInfo.getCompositeFile(remote),configInfo.getCompositeFile(local)) ||
			  !getHttpFileFromMgr(configInfo.getAutoUpgradeFile(remote),configInfo.getAutoUpgradeFile(local))  ||
			  !getHttpFileFromMgr(configInfo.getMaintenancePeriodsFile(remote),configInfo.getMaintenancePeriodsFile(local))) {
			if (EgInstallInfo.isClusterSupported) {
				//We got some trouble in downloading any of the above files.
				helper.switchManager();
				if (helper.managerChangeOccured) {
					continue;
				}
				
			}
			waitForManagerStartup();
		}
		// Rebuilt after the maintenance periods file has been downloaded so it reflects the new
		// periods.
		maintenancePeriod = new EgMaintenanceInfo("agent");
		// These downloads are optional; their results are ignored.
		getHttpFileFromMgr(configInfo.getWebServiceFile(remote),configInfo.getWebServiceFile(local));
		getHttpFileFromMgr(configInfo.getDiscoveryHelperFile(remote),configInfo.getDiscoveryHelperFile(local));
	     // These three times take whatever the most recent successful download recorded, not the
	     // times of the aggregate, composite or thresholds files themselves.
	     aggFileDownloadTime=lastMgrFileDownloadTime;
	     compositeFileDownloadTime=lastMgrFileDownloadTime;
	     threshFileDownloadTime=lastMgrFileDownloadTime;
	     getHttpFileFromMgr(configInfo.getExcaliburFile(remote),configInfo.getExcaliburFile(local));
	     getHttpFileFromMgr(configInfo.getInfoGroupFile(remote),configInfo.getInfoGroupFile(local));
	     getHttpFileFromMgr(configInfo.getGeoFile(remote),configInfo.getGeoFile(local));
	     getHttpFileFromMgr(configInfo.getServicesFile(remote),configInfo.getServicesFile(local));
	     downloadservicsFileTime = lastMgrFileDownloadTime;
	     this.reinitSleepTimes();
	    
        try{
            // AGENT_SETTINGS/AgentDelayedStartTime is in seconds; a blank or unparsable value
            // means no delay.
            IniFile testFileObj = new IniFile(EgInstallInfo.getInstallDir()+"/agent/config/eg_tests.ini");
            if (testFileObj  != null){
                //delayed agent start, configured in seconds
                String line = testFileObj.getValue("AGENT_SETTINGS", "AgentDelayedStartTime");
                if (line != null && line.trim().length() >0 ){
                    line = line.trim();
                    long agentDelay = 0;
                    try {
                        agentDelay = Long.parseLong(line);
                    }catch(Exception e) {
                    }
                    agentDelayStartTime = agentDelay * 1000;
                }
            }
        }catch(Exception r){
            agentDelayStartTime = 0;
        }
        // After the delay, time is synchronised again with the same manager-switching fallback as
        // in the constructor.
        if (agentDelayStartTime > 0){
            try{
                logToErrorFile("Info", "EgMainAgent", "Agent delay start applied with secs =>"+(agentDelayStartTime/1000)+" and Current system time =>"+new Date());
                Thread.currentThread().sleep(agentDelayStartTime);
                logToErrorFile("Info", "EgMainAgent", "Agent delay start end with secs =>"+(agentDelayStartTime/1000) +" and Current system time =>"+new Date());
             } catch(Exception e) {}
             EgManagerInfo managerToReport = helper.getManagerToUpload(this);
             
             boolean timeSynced=timer.syncAgentTime();
             if(managerToReport != null && !timeSynced){
             	while(!timer.syncAgentTime()){
             		//Try with backup/non-cluster manager
             		helper.switchManager();
             		if(!helper.managerChangeOccured){
             			//backup also failed	
             			waitForManagerStartup();         				
             		} 	
             	}
             }else if(!timeSynced){
             	//sync Agent time with non-cluster entry
             	while(!timer.syncAgentTime()){
             		//Try with only non-cluster manager
             		waitForManagerStartup();
             	}
             }
           
       }
        
		// Set only after all startup downloads and any delay are finished.
		startedMainAgent = true;

		testInfoThread  = new TestInfoThread(this);
		testInfoThread.start();
		
		downloadTest = new DownloadTest(this);
		downloadTest.reset();
		// The periodic download clocks start from now, so their intervals are counted from the end
		// of startup.
		currentTime = System.currentTimeMillis();
		downloadTestFileTime = currentTime;
		downloadAutoUpgradeFileTime = currentTime;
		downloadWebServiceFileTime = currentTime;
		downloadDiscoveryHelperFileTime = currentTime;
		downloadExcaliburFileTime=currentTime;
		downloadGeoXmlFileTime=currentTime;
		downloadAPMFileTime=currentTime;
		infoGroupFileDownloadTime = currentTime;
		
		ddEnabled=timer.getDetailedDiagnosis();
		
		if(ddEnabled) {
			managerIp=mgrIp;
    		managerPort=port;
		
			long currentTime1=System.currentTimeMillis();
			lastDDUpdate=currentTime1;
			// The mode must have exactly two comma-separated numbers; "3,1" gives normalFreq 3 and
			// badFreq 1, while "0,1" sets badFlag because the normal frequency is 0.
			ddMode=timer.getMode(ddEnabled);
		
			int ddTokenCnt=0;
			StringTokenizer ddTokenizer = new StringTokenizer(ddMode,",");
			ddTokenCnt=ddTokenizer.countTokens();
			if(ddTokenCnt!=2) {
				logToErrorFile("Warn",entity,"Detailed diagnosis mode != 2 problem");
			}
			else {
				normalFreq=Integer.parseInt(ddTokenizer.nextToken());
				badFreq=Integer.parseInt(ddTokenizer.nextToken());
					
				if(normalFreq==0) {
					badFlag=true;
				} else {
					badFlag=false;
				}		
			}
		}
		else {
			logToErrorFile("Warn",entity,"Detailed Diagnosis is not enabled with this agent");				
		}
		

    	// Must run before the first processSectionForThisAgent, because testGenerator relies on
    	// the test arrays it fills.
    	getTestInfo();	   	
    	// The JVM-wide proxy properties are set only when configured to proxy all agent traffic.
    	if(isProxySet && setProxyForAllAgentCommunication){
    		setProxy(proxyHost,proxyPort);
    	}
    	boolean ret = false;
	    // Both flags start true so the first queued files trigger downloads; each becomes false
	    // only after its download succeeds.
	    boolean updateAgentsFile=true;
	    boolean updateTopologyFile = true;
	
	    com.eg.EgTesterInfo egt = null;
	    //polling for events infinitely
	    String error_log = EgInstallInfo.getInstallDir() +  "/agent/logs/error_log";
	    
	    while(true) {
	    	//check and upload agent info
	    	if (writeAgentConfig){
	    		// Retries a pending agent-info upload on every pass until it succeeds.
	    		boolean b = uploadAgentInfo.upload();
	    		if (b){
	    			writeAgentConfig = false;
	    		}
	    	}
	    	currentTime=System.currentTimeMillis();	    	
	    	// Called every pass; it returns at once unless a download is requested or the interval
	    	// has passed.
	    	downloadNewClasses();
	    	
	    	//Check the error_log file size and do rename if required
	    	File ff = new File(error_log);
	    	// Size-based rotation: at 5000000 bytes or more, error_log is renamed to error_log.1
	    	// and the weekly rotation clock restarts.
	    	if(ff.exists() && ff.length()>=5000000) {
	    		EgInstallInfo.fileRename(error_log,error_log+".1");
	    		lastErrorFileChangeTime=currentTime;
	    		logToErrorFile("INFO",entity,"error_log recreated at "+new java.util.Date());
	    	}
	    	ff = null;
	    	
	      	// Every pass rereads the tester info and overwrites the static settings, so changes to
	      	// the agent's configuration take effect within one loop.
	      	egt = new com.eg.EgTesterInfo(whoami);
	    	isRemoteAgent = egt.isRunAsRemoteAgent();
	    	remoteAgentXmxChangeRequired = egt.readRemoteAgentXmxChangeRequiredFlag();
	    	xmxAllocationPercentageFromFreememory = egt.getXmxAllocationPercentage();  
	    	vSphereFailureRestartRequired = egt.getvSphereFailureRestartRequired();
	    	vSphereFailureRestartTime = egt.getvSphereFailureRestartTime();
	    	vmConnPoolUseUsedPool = egt.getVmConnPoolUseUsedPool();
	    	timeoutforVMusedpool = egt.getTimeoutforVMusedPool();
	    	cfDelayTime = egt.getCFTestDelayTime();
	    	esxnetwork_reportDelta = egt.isEsxnetworkReport();
	    	evtCount = egt.getEventCount();
	    	allowHashInDesc = egt.getAllowHashInDescriptor();
	    	insideViewDebugs = egt.getInsideViewDebugs();
	    	intersectingThresholds = egt.getIntersectingThresholds();
	    	isPreciseWindow = egt.getPreciseWindow();
	    	vcClusterReservation = egt.getVCClusterReservations();
	    	isDDB4Measure = egt.isDDb4Measure();
	    	measureTimeOutForDD = egt.getMeasureTimeOutForDD();
	    	useSpaceInDescriptor = egt.getSpaceInDescriptor();
	    	maxParalleleGRemote = egt.getMaxParalleleGRemote();
	    	workingVmIpCachePeriod = egt.getWorkingVmIpCachePeriod();
	    	useShellForRemoteWindows =  egt.isUseShellForRemoteWindows(); 
	    	WmiInsideViewPort = egt.getWmiInsideViewPort();
	    	runNbtTest = egt.getRunNbtTest();
	    	
	    	aesEncrypt = egt.getEncryptUsingAES();
    		maxVmConns = egt.getMaxConnsForVmConnPool();
    		maxConCurrVmConns = egt.getMaxConcurrentConnsForVmConnPool();
    		
    		winpcapTests = egt.getWinpcapTests();
    		// The restart period is configured in days; 0.5 becomes 43200000 ms.
    		winpCapRestart = (long)(egt.getWinpcapRestart()  * EgConfigInfo.msecPerDay);
    		isVmwareExecForInternalAgent=egt.isVmwareExecForInternalAgent();
    		isReportClusterPerformance=egt.isReportClusterPerformance();
    		isVmwareExecForAgentless=egt.isVmwareExecForRemoteAgent();
    		isToCopyInsideViewExeToVms = egt.isToCopyInsideViewExeToVms();
	    	vcOutStandTaskTimeout= egt.getVCOutStandingTaskMaxTime();
	    	maxRdpClientThreads = egt.getMaxRdpClientThreads();
	    	maxIcaClientThreads = egt.getMaxIcaClientThreads();
	    	maxDDLength = egt.getMaxDDLength();
	    	// Configured in seconds; multiplied into milliseconds.
	    	netstatCacheTime = egt.getNetstatCacheTime() * 1000; //milliseconds
	    	maxLineCount = egt.getMaxLineCount();
	    	ddMaxLineSize = egt.getDDMaxLineSize();
	    	ddMaxSizePerFile = egt.getDDMaxSizePerFile();
	    	agentMaxBurst = egt.getMaxBurst();
	    	noThresholdTests = egt.getNoThresholdTests();
	    	CtxXpUser=egt.FindCtxXpUser();
	    	TermUser=egt.FindTermUser();
	    	testerSuspendPeriod = egt.getTesterSuspendPeriod();
	    	isRestartAgent = egt.isAgentRestart();
	    	agentRestartMemoryPct = egt.getAgentRestartMemoryPct();
	    	jsHandleCount = egt.getAgentHandleCount();
	    	vmgGetCpuCachePeriod = egt.getVmgGetCpuCachePeriod();
	    	//If true indicates that DD Optimization is enabled.
	    	isDDOptimized = egt.isDDOptimizationEnabled();
	    	//If true indicates that Vm combined execution is enabled.
	    	isVmCombinedExec = egt.isVmCombinedExecEnabled();
	    	vmCombinedCachePeriod = egt.getVmCombinedCachePeriod();
	    	//If true then agent should use case sensitive config compare.
	    	isCaseSensitiveConfigCompare = egt.isCaseSensitiveConfigCompare();
	    	isManagerConfigEnabled = egt.isManagerConfigEnabled();
	    	//If True then agent side cache will get enabled.
	    	isCacheResultEnabled =egt.isCacheResultEnabled();
	    	eGRemoteTimeout=egt.getEgRemoteTimeout();
	    	
	    	managerVersion = egt.getManagerVersion();
	    	isUseIPForWinAgentless = egt.isUseIPEnabled();
	    	
	    	isMoreInfoForXen =egt.isMoreInfoForXen();
	    	publishedAppsRediscoverPeriod = egt.getPublishedAppsRediscoverPeriod();
	    	excludedAppsList = egt.getExcludedApps();
	    	
	    	//Share the signed script setting with the discovery helper and utilities
	    	isPSSignedScriptEnabled = egt.isPSSignedScriptEnabled();
	    	
	    	AgentDiscoveryHelper.isPSSignedScriptEnabled = isPSSignedScriptEnabled;
	    	EgUtilities.isPSSignedScriptEnabled = isPSSignedScriptEnabled;
	    	
	    	agentHeartbeatFreq=egt.getAgentHeartbeatFrequency(); 
	    	isAgentHeartbeatEnabled=egt.isAgentHeartbeatEnabled();
	    	isReportNewInfoForXD7   = egt.isReportNewInfoForXD7();
	    	isEnableBrowserMonitoring = egt.isEnableBrowserMonitoring();
	    	isReportByMsecs = egt.isReportByMsecs();
	    	isShowFullName= egt.isShowFullName();
	    	isShowUsernameInLowercase = egt.isShowUsernameInLowercase();
	    	egAgentPerfThreadTime = egt.getEgAgentPerfThreadRecheckTime();
	    	isComputeForAllTest =egt.isComputeForAllTest();
	    	setProxyForAllAgentCommunication = egt.isProxyForAllAgentCommunication();
	    	isInsideviewEnabled = egt.isInsideViewEnabled();
	    	isReportVmWithoutUserName= egt.isReportVmWithoutUserName();
	    	isToResetHardwareForESX = egt.isResetHardwareForEsx();
	    	timeToResetHardwarESX = egt.getvSphreRefreshRate();
    		
	    	hasIPChangedToRestartAgent = egt.hasIPChangedToRestartAgent();
	    	getCpuExecMemory = egt.getGetCpuExecMemory();
	    	isEvaluateICANetworkLatency = egt.isEvaluateICANetworkLatency();
	    	isAppPidOptimization = egt.isAppPidOptimization();
	    	isCitrixGeoEnabled = egt.isCitrixGeoEnabled();
	    	isShowProcessDesc = egt.isShowProcessDescription();
	    	processNameDescHash = egt.getProcessDescription();
	    	browserUtilRefresh  = egt.getBrowserUtilRefresh();
	    	
	    	maxTimer = egt.getMaxTimer();
	    	strCScriptOptionalParamters = egt.getCScriptOptionalParams();
	    	
	    	//READ values for java-ssh
	    	bUseJavaSshForRemoteAgent = egt.hasToUseJavaSshForRemoteAgent();
	    	bReportVmNameInLowerCase = egt.hasToReportVmNameInLowerCase();
	    	TIME_OUT_JavaSsh = egt.getTimeOutForJavaSsh();
	    	TIME_OUT_VmAPI = egt.getTimeOutForVmAPI();
	    	// Configured in seconds; multiplied into milliseconds.
	    	TIME_OUT_VmConnPool = egt.getTimeOutForVmConnPool() * 1000;
	    	TIME_OUT_EsxHealthCheck= egt.getTimeOutForEsxHealthCheck()  ;
	    	Xmx_Value = egt.getDsRefreshXmxValue();
	    	
	    	
	    	Ssh_Port 					= egt.getJavaSshPortForVm();	    	
	    	bRefreshEsxDatastore 		= egt.isToRefreshEsxDatastore();
	    	al_VMDiskSizeNames 			= egt.getVMHarddiskName();
	    	Ssh_key_file_location 		= egt.getEgJavaSSHKeyFile();
	    	TIME_OUT_BrokenVm		    = egt.getFailedVMBrokenTimeOut();
	    	FailedVmCachePeriod			= egt.getFailedVmCachePeriod();
	    	VmConnPoolWaitTime			= egt.getWaitTimeForVmConnPool();
	    	TIME_OUT_UPTIME = egt.getTimeOutForUptime();
	    	//READ global parameters for VmInfo
	    	VmInfo.maxVmgThreads			= egt.getMaxVmgThreads();
	    	VmInfo.CACHE_PERIOD_getVmGuestsInfo 	= egt.getCachePeriod_VmGuestsInfo();
	    	VmInfo.CACHE_PERIOD_getVCVmGuestsInfo 	= egt.getCachePeriod_VCVmGuestsInfo();
	    	VmInfo.CACHE_PERIOD_getLoggedOnUsers	= egt.getCachePeriod_LoggedOnUsers();
	    	VmInfo.CACHE_PERIOD_getOsInfo 			= egt.getCachePeriod_OsInfo();	    	
	    	VmInfo.commandTimeOut     				= egt.getVmgCommandTimeOut();
	    	VmInfo.lparCommandTimeOut = egt.getLparCommandTimeOut();
	    	VmInfo.strVmGuestsScriptFile			= egt.getVmGuestsScript();
	    	VmInfo.bDebugEnabled = egt.isVmDebugEnabled();
	    	VmInfo.JavaSshTimeOut = egt.getTimeOutForJavaSsh();
	    	VmInfo.LparSshTimeOut = egt.getTimeOutForLparSsh();
	    	VmInfo.bUseJavaSsh	  = egt.hasToUseJavaSshForVm();
	    	VmInfo.bUseDnsNameForVmGetInfo = egt.hasToUseDnsNameForVmGetInfo();
	    	VmInfo.isToEncryptVmAgentData = egt.hasToEncryptVmAgentData();	    						
	    	VmInfo.print();
	    	
	    	maxDockerThreads = egt.getMaxDockerThreads();
	    	EgTimesyncforEsxUptime =egt.getEgTimesyncforEsxUptime();
	    	isAgentListenOnPort = egt.isRemoteAgentPortEnabled();
	    	remoteAgentPort = egt.getRemoteAgentPort();
	    	vmAgentRequestTimeout = egt.getVmAgentRequestTimeout() ;
	    	
	    	maxJvmThreadBlockedCount = egt.getJvmBlockedCount();
	    	jvmBlockedThreadRestartRequired = egt.getJvmBlockedThreadRestartRequired();
	    	msmtTimeAfterTestExecution = egt.getTeststoComputeMsmtTimeAfterTestExecution();
	    	
	    	hasChgMgrIPorDNSRestartRequiredTime = egt.getChgMgrIPorDNSRestartRequiredTime();
	    	hasChgMgrIPorDNSRestartRequired = egt.getChgMgrIPorDNSRestartRequired();
	    	
	    	snmpRetries=  egt.getSNMPRetries();
	     
	    	if(maxTimer > 0){
	    		// When maxTimer is set, a clock difference from the manager larger than maxTimer
	    		// seconds ends the process with status 0; a 90000 ms difference against maxTimer
	    		// 60 exits, since 90 > 60.
	    		long timeDiff = Math.abs(EgDateInfo.getTimeDiff())/1000;
				if (timeDiff > maxTimer){					
					System.out.println("OOps!! Agent failed to get valid time from eG Manager!!!!");				
					System.exit(0);
				}
			}		    	
	    	if ((currentTime >= nextRouteTime)){
	    		boolean networkCorrelation = false;
	    		// The route object is created only when network correlation is enabled.
	    		networkCorrelation = egt.getNetworkCorrelation(); 
	    		if (networkCorrelation){
	    			EgAgentRoute r = new EgAgentRoute(this);
	    		}
	    	}
	    	egt = null;
	    	
	    	//Desktop agent heart beat
	    	if ( _isDesktopAgent && ((currentTime - lastTimeDesktopRequest) >= com.eg.EgConfigInfo.msecPerMin)){
	    		//do agent heart beat here
	    		reinitSleepTimes();
	    		// Desktop heartbeat every minute: under clustering, a -1 result switches managers
	    		// until validation succeeds, while 0, 2 or 3 end the process.
	    		int status = validateAgent(); 
	    		if (EgInstallInfo.isClusterSupported && status == -1 ){
	    			//Retry again with available managers
	    			while(validateAgent() == -1){
	    				helper.switchManager();
	    				if(!helper.managerChangeOccured ) waitForManagerStartup();
	    			}	    			
	    		}else if (status == 0 || status == 2 || status == 3){
		    		//TO stop tester threads
		    		System.exit(-1);
		    	}	    		
	    		
	    	}

	    	// Hourly: resync time, repeat the maxTimer check and look for testers that have
	    	// stopped reporting.
	    	if((currentTime-lastTimerUpdate) >= com.eg.EgConfigInfo.msecPerHour) {
	    			timer.syncAgentTime();
	     			if (maxTimer > 0){
			    		long timeDiff = Math.abs(EgDateInfo.getTimeDiff())/1000;
						if (timeDiff > maxTimer){					
							System.out.println("OOps!! Agent failed to get valid time from eG Manager!!!!");				
							System.exit(0);
						}
					}		    	
		    		lastTimerUpdate=currentTime;
		    		//Check if any tests crashed 
	    			synchronized(lastUpdateForTest){
		    			Enumeration keys = lastUpdateForTest.keys();
		    			long towHalfHours = com.eg.EgConfigInfo.msecPerMin * 30;
		    			while(keys.hasMoreElements()) {
		    				String key = (String)keys.nextElement();
		    				Long l = (Long)lastUpdateForTest.get(key);
		    				// A value of 0 is the marker testGenerator stores for a test that has
		    				// not reported yet, so it is skipped.
		    				if((l != null) && (l.longValue() == 0))//means tester not running for this test
		    						continue;
		    				long diff = currentTime - l.longValue();
		    				// Thirty minutes without an update makes a test a restart candidate;
		    				// restartTester also requires nine measure periods.
		    				if(diff >= towHalfHours) {
		    					restartTester(key,diff);
		    				}
		    			}
	    			}
	     }
	    	
	     double upperLimit = 1.5;
	     double lowerLimit =0.5;
	     
	     // A new threshold is drawn on every pass: with getRandom() returning 0.37, it is 0.5 +
	     // 0.37 × 1.0 = 0.87 days.
	     long randomDiff = getNextPeriod(upperLimit * com.eg.EgConfigInfo.msecPerDay, lowerLimit*com.eg.EgConfigInfo.msecPerDay);
	     if(currentTime-lastConnectionTime>= randomDiff) {
	     	checkLicense();
	     }
	     
	     //Change the error_log name every 7 days	    
	    	if((currentTime-lastErrorFileChangeTime) >= (7*com.eg.EgConfigInfo.msecPerDay)) {
					// Weekly rotation: any old error_log.1 is deleted, the log is renamed to it,
					// and the clock restarts only when the rename succeeds.
					try {
				     	File errorFile = new File(com.eg.EgConfigInfo.egAgentErrorFile);
				     	File newErrorFile = new File(com.eg.EgConfigInfo.egAgentErrorFile+".1");	
				     	if(newErrorFile.exists()) {
				     		newErrorFile.delete();
				     	}
				     	newErrorFile = new File(com.eg.EgConfigInfo.egAgentErrorFile+".1");						     	
 				     	if(EgInstallInfo.fileRename(errorFile, newErrorFile)) {	
				    		try {
				    			new File(com.eg.EgConfigInfo.egAgentErrorFile).delete();
				    			logToErrorFile("INFO",entity,"error_log recreated at "+new java.util.Date());
				    		}catch(Exception e) {}
				     		lastErrorFileChangeTime = currentTime;
				     	}		
		    		}
		    		catch (Exception ex) {
				      ex.printStackTrace();
				    }	    		
	    	}
	    	
	    	//Each day update encryption settings
	    	if((currentTime-lastEncryptUpdate >= com.eg.EgConfigInfo.msecPerDay)) {
	    		// Daily refresh of whether encryption is required.
	    		isEncryptionRequired=timer.getEncryption();
	    		lastEncryptUpdate=currentTime;
	    	}
	    	
	    	//Each day update detailed diagnosis settings
	    	if((currentTime-lastDDUpdate >= com.eg.EgConfigInfo.msecPerDay)) {
	    		// Daily refresh of the detailed-diagnosis settings; unlike startup, three or more
	    		// numbers are accepted here and only the first two are used.
	    		ddEnabled=timer.getDetailedDiagnosis();
	    		lastDDUpdate=currentTime;
	    		if(ddEnabled) {	    			
		    		synchronized (timer) {
			      		ddMode=timer.getMode(ddEnabled);		      	
			      		int ddTokenCnt=0;
			  			StringTokenizer ddTokenizer = new StringTokenizer(ddMode,",");
			  			ddTokenCnt=ddTokenizer.countTokens();
			  			if(ddTokenCnt>=2) {
			  				normalFreq=Integer.parseInt(ddTokenizer.nextToken());
			  				badFreq=Integer.parseInt(ddTokenizer.nextToken());		  					
			  				if(normalFreq==0) {
			  					badFlag=true;
				      		}
			  				else {
			  					badFlag=false;
			  				}
			      		}
		    		}	    			
	    		}		    	
	    	}
	    	// every 6 hours send virtual info to manager
	    	if((currentTime-lastVirtualReported) >= (com.eg.EgConfigInfo.msecPerDay / 4)){
	    		// Virtual info is sent every six hours, a quarter of a day.
	    		timer.sendVirtualInfo(ipList, configInfo);
	    		lastVirtualReported=currentTime;
	    	}
	    	// With nothing queued, sleep the shorter of lperiod and six hours, then start the next
	    	// pass.
	    	if (filesToUpdate.size() == 0 ) {
	    		threadSleep(lperiod,maintainSleep);
					continue;
	    	}	
					//Process the list of Files which need to be updated.
	    	for(int i=0;i<filesToUpdate.size();i++) {
	    		String file=(String)filesToUpdate.get(i);
	    		if(file.equals(configInfo.egTopologyConfigFile)) {
	    	   updateTopologyFile = true;
	    		}
	    		else if(file.equals(configInfo.egAgentConfigFile)) {
	    			updateAgentsFile = true;
	    		}
	    	}
	    	//Reset the updateFile list
	    	synchronized (this) {                                         
				// The queue is replaced under the agent's lock; later failure paths in this pass
				// add new entries to it.
				filesToUpdate= new ArrayList();
			}
	    	//If Files are not updated then continue
	    	if(!updateAgentsFile && !updateTopologyFile) {
	    		// Neither flag set means no download is needed this pass.
	    		threadSleep(lperiod,maintainSleep);
		    	continue;
		    }
	      
	    	//Get the Topology File 
	    	if(updateTopologyFile) {
	    		// The topology flag clears only after a successful download, so a failed download
	    		// is retried next time the queue is non-empty.
	    		ret = getNewTopologyFile();
	    		if(ret) {
	    			updateTopologyFile = false;
	    		}
	    	}
	    	// Once topology is handled, an agents-file update is still pending only if its flag is
	    	// set.
	    	if(!updateAgentsFile) {
	    		threadSleep(lperiod,maintainSleep);
	    		continue;
	     	}
	     	currentTime = System.currentTimeMillis();
	    	
	    	//Check if enough time period has elapsed since the last download
	    	if((currentTime - lastAgentUpdate) < speriod) {
		    	// lastAgentUpdate is set only when an agents download fails, so this waits out the
		    	// rest of speriod after a failure.
		    	threadSleep((lastAgentUpdate+speriod-currentTime),maintainSleep);
	    		continue;
	    	}
	    	        	        	
	    	// Every download goes to a fresh temporary file; failure to create one ends the
	    	// process.
	    	try {
		    		File dir=new File(com.eg.EgConfigInfo.tmpDir);
					File f = File.createTempFile("Eg_",".ini",dir); 
					egAgentTempConfigFile = f.getAbsolutePath();
			}catch(Exception e) {
					logToErrorFile("ERROR",entity," Failed to create temp file "+e.toString());
					System.exit(-1);
			}
		  //Download the agents file from the manager for comparing it with the existing agents file
			if(!getHttpFileFromMgr(configInfo.getAgentsFile(remote), egAgentTempConfigFile)) {			
					//Download failed
					// Set last update.
					lastAgentUpdate=System.currentTimeMillis();
	       	// Failed download: the temporary file is removed, and what follows depends on whether
	       	// testers are already running.
	       	removeFile(egAgentTempConfigFile);
	       	
	       	// With no testers yet, the existing local agents file is used if present; both config
	       	// files are queued again and addresses are refreshed when no tester could be started.
	       	if (!threadsRunning) {
				File agentFile=new File(configInfo.getAgentsFile(local));
					if (agentFile.exists()) {       		
		       		processSectionForThisAgent(hostName, ipAddresses);
		       		if (runningTesters <= 0) {
		       			filesToUpdate.add(configFile[1]);
	  	  	 			filesToUpdate.add(configFile[0]);
	      	 			threadSleep(speriod,maintainSleep);
		       			checkIpAddress();
						continue;
		       		}
		       		else {
		       			threadSleep(lperiod,maintainSleep);
		       			checkForDownloadThreshFile();
						continue;
		       		}
				} 
	       		else {
	       			// Without a local agents file nothing can be started, so both files are queued
	       			// and the loop retries after speriod.
	       			filesToUpdate.add(configFile[1]);
	       			filesToUpdate.add(configFile[0]);
	       			threadSleep(speriod,maintainSleep);    	    			
					continue;    	    		
	    	      	}
	       	}
	       	else {
	       		// With testers running, a failed download simply waits for the next period and the
	       		// current setup stays.
	       		threadSleep(lperiod,maintainSleep);    	    			
	    	  	continue;
	       	}	       	       	       
			}
			// processAgentsFile rewrites the downloaded temporary file in place, expanding
			// placeholders and adding host and period options, before it is compared or installed.
			updateAgentsFile = false;   	  
			//Check updated agent file has sections for this agent
			processAgentsFile(egAgentTempConfigFile);
			
			// Tells whether the agent is installed in a cloud infrastructure, which adds a cloud
			// check after each install of the agents file.
			com.eg.EgTesterInfo testerInfo = new com.eg.EgTesterInfo(whoami);
			boolean isCloudInfra = testerInfo.isAgentInstalledInCloudInfra();
	
			// No testers yet: the downloaded file is installed and its sections are processed
			// unconditionally.
			if (!threadsRunning) {       			
				EgInstallInfo.fileRename(egAgentTempConfigFile,configInfo.getAgentsFile(local));	
				if(isCloudInfra) {
	   					EgCloudAgentCheck eGCloudCheck  = new EgCloudAgentCheck(this);                			
	   					eGCloudCheck.checkCloudAndUpdate();
	   			}
				//Check for sections specific to this agent				
				processSectionForThisAgent(hostName, ipAddresses);
					// If still no tester runs, both files are queued again and the addresses are
					// refreshed, since the sections may refer to addresses that changed.
					if (runningTesters <= 0) {
					filesToUpdate.add(configFile[1]);
	  	  	filesToUpdate.add(configFile[0]);	
	  	  	threadSleep(lperiod, maintainSleep);
					checkIpAddress();
					continue;
				}      			
				// With testers started, wait, then check whether threshold files need downloading
				// for a changed set of nicks.
				threadSleep(lperiod, maintainSleep);
				checkForDownloadThreshFile();
			} else {				
				//Check if received new Agent Properties are different from current Agent Properties
				if (diffFile(egAgentTempConfigFile, configInfo.getAgentsFile(local))==1) {
	   				// diffFile reports a textual difference; diffIniFile then decides whether any
	   				// section, variable or value differs.
	   				if (debug) System.out.println("SOME DIFF EXISTS!");
	   				//Check if difference related to this agent
		   			if (diffIniFile(configInfo.getAgentsFile(local), egAgentTempConfigFile)) {
		   				if (debug) System.out.println("OUR DIFF EXISTS! -- STOPPING & STARTING");
		   				// A content difference is installed and applied;
		   				// processSectionForThisAgent starts new tests and retires removed ones.
		   				EgInstallInfo.fileRename(egAgentTempConfigFile,configInfo.getAgentsFile(local));	
		   				if(isCloudInfra) {
		   					EgCloudAgentCheck eGCloudCheck  = new EgCloudAgentCheck(this);                			
		   					eGCloudCheck.checkCloudAndUpdate();
		   				}
		   				processSectionForThisAgent(hostName, ipAddresses);
		   				// Marks when the current configuration was applied and clears the reserved
		   				// temporary names.
		   				lastUpdateTime = System.currentTimeMillis();
		      			removeFile(agent_File);
						removeFile(agent_TempFile);
						// A failed upload sets writeAgentConfig so the top of the loop keeps
						// retrying it.
						boolean uploaded = uploadAgentInfo.upload();
						if (uploaded){
							writeAgentConfig = false;
						}else{
							writeAgentConfig = true;
						}
		      			
		      			// All testers gone after the change: queue both files again and refresh
		      			// the addresses.
		      			if (runningTesters <= 0 ) {
		      				filesToUpdate.add(configFile[1]);
		    	  	  	filesToUpdate.add(configFile[0]);	
		    	  	  	threadSleep(lperiod, maintainSleep);
		    					checkIpAddress();
		    					continue;
		      			}
		      			else {
		      				checkForDownloadThreshFile();
		      			}
					}
		   			else {
		   				// Textual-only difference: the file is installed, but no tester change is
		   				// needed.
		   				EgInstallInfo.fileRename(egAgentTempConfigFile,configInfo.getAgentsFile(local));
		  				if(isCloudInfra) {
		   					EgCloudAgentCheck eGCloudCheck  = new EgCloudAgentCheck(this);                			
		   					eGCloudCheck.checkCloudAndUpdate();
		   				}
		  				removeFile(agent_File);
		  				removeFile(agent_TempFile);
			  		}
					threadSleep(lperiod, maintainSleep);
					continue;
				}	else {
					// Identical file: the download is discarded.
					removeFile(egAgentTempConfigFile);
					// If no tester is running, the files are queued again and the addresses
					// refreshed, as on the other paths.
					if (runningTesters <= 0) {
	      		filesToUpdate.add(configFile[1]);
	  	    	filesToUpdate.add(configFile[0]);
	  	    	threadSleep(lperiod, maintainSleep);
				checkIpAddress();
				continue;
	      	} else {
	      		threadSleep(lperiod, maintainSleep);
				}
			}
	     }
		}
            	   
	}
	/**
	 * Default of eight Docker threads; replaced on settings reload.
	 */
	public static int maxDockerThreads = 8;
	
	/**
	 * Reloads the static settings, then rewrites the downloaded agents file: it expands the
	 * (EG_RUNTIME) and (EG_HOME_DIR) placeholders and makes sure each test value carries
	 * -egMeasHost and -egMeasPeriod. It also adds the EgDummyTest entry to every section.
	 */
	private void processAgentsFile(String fName) {
		EgTesterInfo eg=new EgTesterInfo(this.local);
      // Read outside the try, so a failure here is not caught by the handler below.
      cfDelayTime = eg.getCFTestDelayTime();
		try {
			isRemoteAgent = eg.isRunAsRemoteAgent();
			remoteAgentXmxChangeRequired = eg.readRemoteAgentXmxChangeRequiredFlag();
			xmxAllocationPercentageFromFreememory = eg.getXmxAllocationPercentage();
			
			vSphereFailureRestartRequired = eg.getvSphereFailureRestartRequired();
			vSphereFailureRestartTime = eg.getvSphereFailureRestartTime();
			
			vmConnPoolUseUsedPool = eg.getVmConnPoolUseUsedPool();
			timeoutforVMusedpool = eg.getTimeoutforVMusedPool();
			insideViewDebugs     = eg.getInsideViewDebugs();
			esxnetwork_reportDelta = eg.isEsxnetworkReport();
			vcClusterReservation     = eg.getVCClusterReservations();
			intersectingThresholds     = eg.getIntersectingThresholds();
			isPreciseWindow	=	eg.getPreciseWindow();
			evtCount	= eg.getEventCount();
			allowHashInDesc = eg.getAllowHashInDescriptor();
			isDDB4Measure = eg.isDDb4Measure();
			measureTimeOutForDD = eg.getMeasureTimeOutForDD();
			useSpaceInDescriptor = eg.getSpaceInDescriptor();
			maxParalleleGRemote = eg.getMaxParalleleGRemote();
			workingVmIpCachePeriod = eg.getWorkingVmIpCachePeriod();
			WmiInsideViewPort = eg.getWmiInsideViewPort();
			useShellForRemoteWindows = eg.isUseShellForRemoteWindows();
			runNbtTest  = eg.getRunNbtTest();
			maxVmConns  = eg.getMaxConnsForVmConnPool();
			maxConCurrVmConns  = eg.getMaxConcurrentConnsForVmConnPool();
			aesEncrypt = eg.getEncryptUsingAES();
			setProxyForAllAgentCommunication = eg.isProxyForAllAgentCommunication();
			isInsideviewEnabled = eg.isInsideViewEnabled();
			isReportVmWithoutUserName = eg.isReportVmWithoutUserName();
			isToResetHardwareForESX = eg.isResetHardwareForEsx();
			timeToResetHardwarESX = eg.getvSphreRefreshRate();
				
			bUseJavaSshForRemoteAgent = eg.hasToUseJavaSshForRemoteAgent();
			
			bReportVmNameInLowerCase = eg.hasToReportVmNameInLowerCase();
			
			isVmwareExecForInternalAgent = eg.isVmwareExecForInternalAgent();
			isReportClusterPerformance = eg.isReportClusterPerformance();
			isVmwareExecForAgentless = eg.isVmwareExecForRemoteAgent();
			isToCopyInsideViewExeToVms = eg.isToCopyInsideViewExeToVms();
			vcOutStandTaskTimeout = eg.getVCOutStandingTaskMaxTime();
			
			TIME_OUT_JavaSsh = eg.getTimeOutForJavaSsh();
			
			TIME_OUT_EsxHealthCheck = eg.getTimeOutForEsxHealthCheck();	
			
			Xmx_Value = eg.getDsRefreshXmxValue();
				
			Ssh_Port = eg.getJavaSshPortForVm();
			
			// to refresh the esx vmware datastore When TRUE is selected
			bRefreshEsxDatastore = eg.isToRefreshEsxDatastore();

			al_VMDiskSizeNames = eg.getVMHarddiskName();
			
			// For storing key file location
			Ssh_key_file_location = eg.getEgJavaSSHKeyFile();
			// For Server Failure check time out
			TIME_OUT_BrokenVm = eg.getFailedVMBrokenTimeOut();

			FailedVmCachePeriod = eg.getFailedVmCachePeriod();
			VmConnPoolWaitTime = eg.getWaitTimeForVmConnPool();
			testerSuspendPeriod= eg.getTesterSuspendPeriod();
			isRestartAgent = eg.isAgentRestart();
			agentRestartMemoryPct = eg.getAgentRestartMemoryPct();
			jsHandleCount = eg.getAgentHandleCount();
			vmgGetCpuCachePeriod = eg.getVmgGetCpuCachePeriod();
			isDDOptimized = eg.isDDOptimizationEnabled();
			isVmCombinedExec = eg.isVmCombinedExecEnabled();
			vmCombinedCachePeriod = eg.getVmCombinedCachePeriod();
			isCaseSensitiveConfigCompare = eg.isCaseSensitiveConfigCompare();
			isManagerConfigEnabled = eg.isManagerConfigEnabled();
			isCacheResultEnabled = eg.isCacheResultEnabled();
			eGRemoteTimeout = eg.getEgRemoteTimeout();
			
			maxLineCount = eg.getMaxLineCount();
			ddMaxLineSize = eg.getDDMaxLineSize();
			ddMaxSizePerFile = eg.getDDMaxSizePerFile();
			agentMaxBurst = eg.getMaxBurst();
	
			managerVersion = eg.getManagerVersion();
			isUseIPForWinAgentless = eg.isUseIPEnabled();
			isMoreInfoForXen  = eg.isMoreInfoForXen();
			publishedAppsRediscoverPeriod = eg.getPublishedAppsRediscoverPeriod();
			excludedAppsList = eg.getExcludedApps();
			isPSSignedScriptEnabled = eg.isPSSignedScriptEnabled();
			AgentDiscoveryHelper.isPSSignedScriptEnabled=isPSSignedScriptEnabled;
			EgUtilities.isPSSignedScriptEnabled=isPSSignedScriptEnabled;
			agentHeartbeatFreq = eg.getAgentHeartbeatFrequency();
			isAgentHeartbeatEnabled = eg.isAgentHeartbeatEnabled();
			isReportNewInfoForXD7 = eg.isReportNewInfoForXD7();
			isEnableBrowserMonitoring = eg.isEnableBrowserMonitoring();
			isReportByMsecs = eg.isReportByMsecs();
			isShowFullName = eg.isShowFullName();
			isShowUsernameInLowercase = eg.isShowUsernameInLowercase();
			egAgentPerfThreadTime = eg.getEgAgentPerfThreadRecheckTime();
			isComputeForAllTest = eg.isComputeForAllTest();
			hasIPChangedToRestartAgent = eg.hasIPChangedToRestartAgent();
			getCpuExecMemory = eg.getGetCpuExecMemory();
			isEvaluateICANetworkLatency	= eg.isEvaluateICANetworkLatency();
			isAppPidOptimization = eg.isAppPidOptimization();
			isCitrixGeoEnabled=eg.isCitrixGeoEnabled();
			isShowProcessDesc = eg.isShowProcessDescription();
			processNameDescHash = eg.getProcessDescription();
			browserUtilRefresh = eg.getBrowserUtilRefresh();
			maxDockerThreads = eg.getMaxDockerThreads();
			TIME_OUT_UPTIME = eg.getTimeOutForUptime();
			EgTimesyncforEsxUptime = eg.getEgTimesyncforEsxUptime();
			isAgentListenOnPort = eg.isRemoteAgentPortEnabled();
			remoteAgentPort	= eg.getRemoteAgentPort();
			vmAgentRequestTimeout = eg.getVmAgentRequestTimeout();
			msmtTimeAfterTestExecution = eg.getTeststoComputeMsmtTimeAfterTestExecution();
			hasChgMgrIPorDNSRestartRequiredTime = eg.getChgMgrIPorDNSRestartRequiredTime();
			hasChgMgrIPorDNSRestartRequired = eg.getChgMgrIPorDNSRestartRequired();
			snmpRetries = eg.getSNMPRetries();
			
		} catch (Exception rr) {
			rr.printStackTrace();
			logToErrorFile("ERROR", entity,
					"Exception processing processAgentsFile. Exception is: " + rr.toString());
		}
          
		// The file is rewritten through this ini object and saved at the end, replacing the
		// downloaded content.
		IniFile ini = new IniFile(fName, true);
		String[] subs = ini.getSubjects();
        
		// An empty file stays empty unless heartbeats are enabled; in that case a single EgDummy
		// section with the heartbeat period is added and saved without the per-section processing
		// below.
		if ( (subs == null || subs.length == 0) && (!isAgentHeartbeatEnabled) )  {
			return;
		}
		else if ( ( subs == null || subs.length == 0 ) && ( isAgentHeartbeatEnabled ) ){
			ini.setValue(
					"EgDummy",
					"EgDummyTest::EgDummyHost",
					"-auto, -host EgDummyHost -rptName EgDummyHost -mCount 1 -egMeasHost EgDummy -egMeasPeriod "
							+ agentHeartbeatFreq + ", " + agentHeartbeatFreq);
		}
		
		measHosts = "";
		// Each section name is appended to measHosts, with "~|~" between names.
		for (int i = 0; i < subs.length; ++i) {
			String thisSub = subs[i];
			measHosts += thisSub;
			if (i != subs.length - 1) {
				measHosts += "~|~";
			}
			String[] vars = ini.getVariables(thisSub);

			if (vars == null || vars.length == 0) {
				continue;
			}

			for (int k = 0; k < vars.length; ++k) {
				try {
					String val = ini.getValue(thisSub, vars[k]);
					// Values are "flag, args, period", split at the first and last commas; a value
					// with a single comma is left unchanged because both indexes are equal.
					int ind = val.indexOf(',');

					if (ind >= 0) {
						String[] s = new String[3];
						s[0] = val.substring(0, ind);
						int ind2 = val.lastIndexOf(',');

						if (ind2 >= 0 && ind2 > ind) {
							s[2] = val.substring(ind2 + 1);
							s[1] = val.substring(ind + 1, ind2);
							// (EG_RUNTIME) is replaced only when the variable name has the form
							// test:serverType:..., for example
							// "ProcessTest:oracle_server:ora1:orcl".
							int v = s[1].indexOf("(EG_RUNTIME)");

							if (v >= 0) {
								String lhs = vars[k];
								int m = lhs.indexOf(":");

								if (m >= 0) {
									String testName = lhs.substring(0, m);
									String rest = lhs.substring(m + 1);
									m = rest.indexOf(":");
                                    
									if (m >= 0) {
										String serverType = rest.substring(0, m);
										String oraSid = "";
                                        
										if (serverType.equalsIgnoreCase("oracle_server")) {
											// For "oracle_server" the SID is the part after the
											// last colon; in the example above it is "orcl".
											int sid = rest.lastIndexOf(":");
                                            
											if (sid != -1) {
												oraSid = rest.substring(sid + 1);
											}
										}

										// By default the pattern uses this agent's OS; agentless
										// tests take the OS from the token after -os.
										String os = osType;
										
										if (s[1].indexOf("-agentless") >= 0) {
											StringTokenizer ss = new StringTokenizer(s[1]);
											boolean osSeen = false;

											while(ss.hasMoreTokens()) {
												String t = ss.nextToken();

												// Only the token right after the first -os is
												// examined; "2012" gives "Windows2012", "w2k" gives
												// "Windows2000", and an unrecognised token leaves
												// the agent's OS.
												if (t.equalsIgnoreCase("-os")) {
													osSeen = true;
													continue;
												}

												if (osSeen == true) {
													osSeen = false;

													if (t.equalsIgnoreCase("2008")) {
														os = "Windows2008";
														break;
													} else if (t.equalsIgnoreCase("2012")) {
														os = "Windows2012";
														break;
													} else if (t.equalsIgnoreCase("2016")){
														 os = "Windows2016";
														 break;
													}else if (t.equalsIgnoreCase("2019")) {
														os = "Windows2019";
														break;
													}else if (t.equalsIgnoreCase("2003")) {
														os = "Windows2003";
														break;
													}else if (t.equalsIgnoreCase("w2k")) {
														os = "Windows2000";
														break;
													}else if (t.equalsIgnoreCase("nt")) {
														os = "WindowsNT";
														break;
													} else if (t.equalsIgnoreCase("solaris")) {
														os = "Solaris";
														break;
													} else if (t.equalsIgnoreCase("linux")) {
														os = "Linux";
														break;
													}
                                                    
													break;
												}
											}
										}
                                        
										// The process pattern is looked up by OS, server type and
										// test name, and "$sid" in it is replaced by the SID for
										// Oracle entries.
										String testPattern = eg.getProcessPattern(os, serverType, testName);
                                        
										if (serverType.equalsIgnoreCase("oracle_server") &&
											oraSid.trim().length() > 0) {
											testPattern = replace(testPattern, "$sid", oraSid);
										}
                                        
										String x = replace(s[1], "(EG_RUNTIME)",
														   testPattern);
										s[1] = x;
									}
								}
							}

							// (EG_HOME_DIR) is replaced by the install directory wherever it
							// appears.
							int foundIndex = s[1].indexOf("(EG_HOME_DIR)");

							if (foundIndex >= 0) {
								String homeDir = EgInstallInfo.getInstallDir();
								String result = replace(s[1], "(EG_HOME_DIR)",
														homeDir);
								s[1] = result;
							}

							if (s[1].indexOf("-egMeasHost") == -1) {
								s[1] += (" -egMeasHost " +
										thisSub);
							}

							if (s[1].indexOf("-egMeasPeriod") == -1) {
								s[1] += (" -egMeasPeriod " +
										s[2]);
							}

							// Rebuilt as "flag, args , period"; testGenerator later splits it
							// again on commas.
							val = s[0] + ", " + s[1] + " , " + s[2];
							ini.setValue(thisSub, vars[k], val);
						}
					}
				} catch (Exception rr) {
					rr.printStackTrace();
					logToErrorFile("ERROR", entity,
							"Exception processing " + thisSub + " " +
							vars[k] + " val = " +
							ini.getValue(thisSub, vars[k]) +
							". Exception is: " + rr.toString());
				}
			}
			
			// Every section gets an EgDummyTest entry with a 300 second period, overwriting any
			// such entry already present.
			ini.setValue(thisSub,"EgDummyTest::EgDummyHost","-auto, -host EgDummyHost -rptName EgDummyHost -mCount 1 -egMeasHost "
						 + thisSub + " -egMeasPeriod " +300+ ", " +300);

		}

		ini.saveFile();
		ini = null;
	}

	
	/**
	 * Wakes the thresholder only if it is not already working; the flag is checked again under its
	 * lock so that only one caller sets it and interrupts the thread.
	 */
	private void updateThresholder() {
		if(null != thresholder && !thresholder.startWork) {
			synchronized(thresholder.syncFlag) {
				if(!thresholder.startWork) {
					thresholder.startWork = true;
					thresholder.interrupt();	// wake it up from sleep
				}
			}
		}
	}
	
	/**
	 * Returns true if the two files differ in their section names, in any section's variable
	 * names, or in any value. Order does not matter, so the same content in a different order
	 * compares as equal.
	 */
	private boolean diffIniFile(String f1, String f2) {
		IniFile ini1 = new IniFile(f1);
		IniFile ini2 = new IniFile(f2);
		String[] sub1 = ini1.getSubjects();
		String[] sub2 = ini2.getSubjects();
		
		// A different section count is an immediate difference.
		if (sub1.length != sub2.length) {
			return true;
		}

		int i;

		// Every section of the first file must also exist in the second.
		for (i = 0; i < sub1.length; ++i) {
			int j = 0;

			while((j < sub2.length) && (!sub1[i].equals(sub2[j]))) {
				++j;
			}

			if (j == sub2.length) {
				return true;
			}
		}

		// Per section, the variable counts and names must match, and then each value must be
		// equal.
		for (i = 0; i < sub1.length; ++i) {
			String[] var1 = ini1.getVariables(sub1[i]);
			String[] var2 = ini2.getVariables(sub1[i]);
			if (var1.length != var2.length) {
				return true;
			}
			
			int k;
			for (k = 0; k < var1.length; ++k) {
				int m = 0;
				while( (m < var2.length) && (!var1[k].equals(var2[m])) ) {
					m++;
				}
				if (m == var2.length) {
					return true;
				}
			}
			for (k = 0; k < var1.length; ++k) {
				String val1 = ini1.getValue(sub1[i], var1[k]);
				String val2 = ini2.getValue(sub1[i], var1[k]);
				if (!val1.equals(val2)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Line-by-line comparison: returns 1 when the files differ, 0 when they are identical, and -1
	 * on any error.
	 */
	public int diffFile(String inFile1, String inFile2) {
		BufferedReader bufin1 = null;
		BufferedReader bufin2 = null;
		String strIn1 = null;
		String strIn2 = null;
		try {
			File file1 = new File(inFile1);
			File file2 = new File(inFile2);
			if (file1 == null && file2 != null) {
				return 1;
			} else if (file1 != null && file2 == null) {
				return 1;
			} else if (file1 == null && file2 == null) {
				return 0;
			}
			// Different lengths mean different content, so the file is not read; a missing file
			// has length 0, so an existing non-empty file compared with a missing one gives 1.
			if (file1.length() != file2.length()){
				return 1;
			}
			bufin1 = new BufferedReader(new FileReader(file1));
			bufin2 = new BufferedReader(new FileReader(file2));
			
			// Reads one line from each file per step; if the first file still has a line but the
			// second has ended, the loop stops with strIn1 non-null and the method returns 1.
			while ((strIn1 = bufin1.readLine()) != null && (strIn2 = bufin2.readLine()) != null) {
				if (!strIn1.equals(strIn2)){
					bufin1.close();
					bufin2.close();
					return 1;
				}
			}
			// The first file ended: equal only if the second has ended too.
			if(strIn1 == null){
				bufin1.close();
				if (bufin2.readLine() == null){
					bufin2.close();
					return 0;
				}
				else{
					bufin2.close();
					return 1;
				}
			}
			bufin1.close();
			bufin2.close();
			return 1;
		}catch(Exception e){
			// Opening a missing file lands here; two missing files (both length 0) give -1.
			e.printStackTrace();
			logToErrorFile("Warn", entity, "Exception in Diff!");
			try{ bufin1.close(); }catch(Exception befin) {}
			try{ bufin2.close(); }catch(Exception befin) {}
			return -1;
		}
	}

    /**
     * Copies into outFile the sections of inFile that match this host: the nick sections when a
     * nick is set, otherwise the host-name section or sections named "host." plus a domain, and
     * any section named after one of the given addresses. The output file is saved even when no
     * section matched.
     */
    private void getSectionsForHost(String inFile, String outFile, String[] ipAddresses) {

        /**
         * This will copy the sections matching this host into the out file. If
         * the ipAddress or hostname is not found, no section is written.
         *
         * @param inFile the file that contains all the potential sections.
         * @param outFile the name of the file to store the generated ini file.
         * @param ipAddresses a list of ip addresses.
         */

        // open up in file
        IniFile inFilePtr = new IniFile(inFile);

        // open up out file
        IniFile outFilePtr = new IniFile(outFile, true);

        // get host and IPaddress and nick from ini file.
        String[] inFileVars = null; // the key names (ip, hostname...) in an ini
                                    // file
        String[] inFileVals = null; // the contents of a section, used to write
                                    // to the out file

        // check the hostname
        ArrayList subjectNames = new ArrayList();

        // Without a nick, the exact host-name section is tried first; only if it is absent and the
        // host name has no dot are sections named "host." plus a domain taken.
        if (useNick == false) {
            // first check to see if the host name exists.
            if (hostName == null || hostName.equals("")) {
            } else {
                String[] s = inFilePtr.getVariables(hostName);

                if (s != null && s.length > 0) {
                    // found it, add it to the subject array
                    subjectNames.add(hostName);
                } else {
                    // check for hostname without domain
                    if (hostName.indexOf(".") == -1) {
                        // A host "web1" matches sections "web1.corp" and "web1.lab", but not
                        // "web10".
                        String[] subjects = inFilePtr.getSubjects();
                        String dotHostName = new String(hostName + ".");
                        for (int i = 0; i < subjects.length; i++) {
                            if (subjects[i].startsWith(dotHostName)) {
                                subjectNames.add(subjects[i]);
                            }
                        }
                    }
                }

                // don't add any host names that it can't find.
            }
        } else {
            // Each nick token found as a section is added once.
            if (allNicks != null) {
                for (int i = 0; i < allNicks.length; i++) {
                    String[] s = inFilePtr.getVariables(allNicks[i]);
                    if (s != null && s.length > 0) {
                        if (subjectNames.indexOf(allNicks[i]) < 0) {
                            subjectNames.add(allNicks[i]);
                        }
                    }
                }
            }
        }

        // check each of the ipaddresses, if it is found, add it to the subject
        // array
        for (int i = 0; i < ipAddresses.length; i++) {
            // Address sections are added without a duplicate check.
            String[] s = inFilePtr.getVariables(ipAddresses[i]);
            if (s != null && s.length > 0) {
                subjectNames.add(ipAddresses[i]);
            }
        }

        // check to see if we even need to write out out a file
        if (subjectNames.size() > 0) {
            // loop through and copy over each of the sections / subjects in the
            // in file to the out file pointer.
            for (int i = 0; i < subjectNames.size(); i++) {

                // get the values of the subject (tag, value, ...) i.e. one
                // section in an ini file
                String curSubject = (String) subjectNames.get(i);
                // Copies every variable of each matched section unchanged.
                inFileVars = inFilePtr.getVariables(curSubject);
                inFileVals = new String[inFileVars.length];
                for (int j = 0; j < inFileVars.length; j++) {
                    inFileVals[j] = new String(inFilePtr.getValue(curSubject, inFileVars[j]));

                    // write the value to the out file.
                    outFilePtr.setValue(curSubject, inFileVars[j], inFileVals[j]);
                }
            }
        } // end if

        outFilePtr.saveFile();
    }
    
    /**
     * Deletes the file if it exists; the result of delete is ignored.
     */
    private void removeFile(String fileName) {
        // delete the file
        File file = new File(fileName);
        file.delete();
    }

    /**
     * Overwrites dest with the bytes of source in 1024-byte blocks; both streams are closed even
     * if the copy throws.
     */
    private void copyFile(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }
    
    /**
     * Geo entries are "fileName,rest"; the file name is the text before the first comma, so
     * "world.xml,123" gives "world.xml". No comma, an empty value or an error gives null.
     */
    public String getGeoFilename(IniFile geoObj, String variable)   {
        String res = null;
        try {
            String el = geoObj.getValue("XMLs", variable);
            if(el != null && el.trim().length() > 0 && (el.indexOf(",") != -1)) {              
                res = el.substring(0, el.indexOf(","));
            }
            return res;
        }catch(Exception ee) {
            return null;
        }
    }
    /**
     * Brings the GeoXmlFiles directory in line with the downloaded geo list. It compares that list
     * with the local snapshot, fetches changed or new XMLs as a jar, deletes XMLs no longer listed
     * and then refreshes the snapshot. On the first run it fetches everything, and the result is
     * false on every path.
     */
    public boolean downloadGeoFiles() {
        try {
            File f_geo_loc = new File(EgMainAgent.geoLocalFileName);
            File f_geo = new File(EgMainAgent.geoFileName);
            // The snapshot exists only after a successful earlier sync, so its absence selects the
            // first-time path below.
            if (f_geo_loc.exists()) {
                // Old entries come from the snapshot; the current ones, read below, come from the
                // file just downloaded.
                IniFile egGeoLocIni = new IniFile(EgMainAgent.geoLocalFileName);
                String[] xmlLocFiles = egGeoLocIni.getVariables("XMLs");
                Hashtable oldFiles = new Hashtable();
                for (int i = 0; i < xmlLocFiles.length; i++) {
                    String val = egGeoLocIni.getValue("XMLs", xmlLocFiles[i]);
                    oldFiles.put(xmlLocFiles[i], val);
                }

                // now get the current downloaded files from eg_geomapxml.ini
                egGeoIni = new IniFile(EgMainAgent.geoFileName);
                String[] xmlFilesName = egGeoIni.getVariables("XMLs");
                Hashtable currentFiles = new Hashtable();
                for (int i = 0; i < xmlFilesName.length; i++) {
                    String val = egGeoIni.getValue("XMLs", xmlFilesName[i]);
                    currentFiles.put(xmlFilesName[i], val);
                }

                // now compare both the files and get the updated files which needs to be downloaded from the manager
                Hashtable el = compareOldAndnewFiles(oldFiles, currentFiles);
                // Keys in "FilestoDownload" are geo entry names; each is mapped to its file name
                // before the request.
                if (el != null && el.containsKey("FilestoDownload")) {
                    ArrayList elments = (ArrayList) el.get("FilestoDownload");
                    // The request goes to the manager's sendGeoFiles endpoint at the current
                    // manager address and port.
                    String url = EgInstallInfo.urlPrefix + "//" + EgMainAgent.mgrIp + ":" + EgMainAgent.port
                            + com.eg.EgConfigInfo.egMgrUrl + "com.eg.sendGeoFiles";
                    // strip the file names in the ini file and make the array
                    // list
                    ArrayList FilestoDownload = new ArrayList();
                    
                    for(int i = 0; i < elments.size();) {
                        String file_name = getGeoFilename(egGeoIni, (String)elments.get(i));
                        if(file_name != null) {
                            FilestoDownload.add(file_name);
                        }
                        i++;
                    }
                    boolean isJarGen = getJarFileFromManager(url, FilestoDownload);
                    if (isJarGen == true) {
                       //extract all the files from the jar file and then copy
                        // the eg_geoFiles to eg_geoloc files
                       // The local snapshot is refreshed only after the jar was obtained and
                       // extracted, so a failed download or extraction leaves the same differences
                       // to be found on the next call.
                       if (extractJarFile())
                           copyFile(f_geo, f_geo_loc);
                    }
                }
                // Files are removed by looking up their names in the old snapshot, because removed
                // entries no longer appear in the new list.
                if (el != null && el.containsKey("removeList")) {
                    ArrayList elments = (ArrayList) el.get("removeList");
                    String source_name = " ";
                    String file_name = " ";
                    // The path separator is a backslash unless the platform separator is "/".
                    String p_path = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles" + "\\";
                    if(fileSeparator.equals("/")) {
                        p_path = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles" + "/";
                    }
                    for(int i = 0; i < elments.size();) {
                        try {
                        source_name = (String)elments.get(i);
                        file_name = getGeoFilename(egGeoLocIni, source_name);
                        if(file_name != null && file_name.trim().length() != 0) {
                            source_name = p_path + file_name;
                            File d = new File(source_name);
                            if(d.exists()) {
                                d.delete();
                            }
                        }
                        }catch(Exception eesa) {
                            eesa.printStackTrace();
                        }
                        i++;
                    }
                    // With changed files as well, the snapshot waits for their download above.
                    if (!el.containsKey("FilestoDownload"))
                        copyFile(f_geo, f_geo_loc);
                }
                
                // The downloaded jar and its directory are removed once processing is done.
                File file = new File(EgConfigInfo.egAgentConfigDir + "/GeoJar");
                if(file.exists()) {
                    deleteDir(file);
                }
            } else {
                // if eg_geolocalmapxml.ini file doesn't exisit means first time geo map files are being downloaded
                // will downlaod the jar of files from the manager and extract them
                egGeoIni = new IniFile(EgMainAgent.geoFileName);
                // First time: every listed XML is requested; an empty list returns false without
                // contacting the manager.
                String[] xmlFilesName = egGeoIni.getVariables("XMLs");
                String url = EgInstallInfo.urlPrefix + "//" + EgMainAgent.mgrIp + ":" + EgMainAgent.port
                        + com.eg.EgConfigInfo.egMgrUrl + "com.eg.sendGeoFiles";
                // strip the file names in the ini file and make the array
                // list
                ArrayList FilestoDownload = new ArrayList();
                if(xmlFilesName != null && xmlFilesName.length > 0) {
                    for(int i = 0; i < xmlFilesName.length; i++) {
                        String file_name = getGeoFilename(egGeoIni, xmlFilesName[i]);
                        if(file_name != null) {
                            FilestoDownload.add(file_name);
                        }
                    }
                }
                if(FilestoDownload.size() == 0) {
                 return(false);   
                }
                boolean isJarGen = getJarFileFromManager(url, FilestoDownload);
                // will unzip the downloaded jar file and extact all the
                // files and directories
                if (isJarGen == true && extractJarFile()) {
                    // copy files
                    f_geo_loc.createNewFile();
                    // The snapshot is created only after the jar has been downloaded and
                    // extracted.
                    copyFile(f_geo, f_geo_loc); // create the ini file geoloc
                    File file = new File(EgConfigInfo.egAgentConfigDir + "/GeoJar");
                    if(file.exists()) {
                        deleteDir(file);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }
    
    /**
     * Deletes a directory tree depth-first; it stops and returns false at the first entry that
     * cannot be deleted, and any exception also gives false.
     */
    public static boolean deleteDir(File dir) {
        try {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
        }catch(Exception ere) {
            return false;
        }
    }
    /**
     * Treats null and an empty table alike.
     */
    public boolean isEmpty(Hashtable el) {
        if(el == null || el.size() == 0) {
            return(true);
        }else 
            return(false);
    }
    /**
     * Compares two name-to-value tables. It returns null when both are empty or on error,
     * otherwise a table whose "FilestoDownload" and "removeList" keys are present only when
     * non-empty. With old {a:1,b:2} and current {a:1,b:3,c:4} the result holds only
     * FilestoDownload [b,c].
     */
    public Hashtable compareOldAndnewFiles(Hashtable oldFiles, Hashtable currentFiles) {
       Hashtable updatedFiles = new Hashtable();
       ArrayList FilestoDownload = new ArrayList();
       ArrayList removeList = new ArrayList();
        try { 
           if(isEmpty(oldFiles) && isEmpty(currentFiles)) {
               return(null);
           }else if(isEmpty(oldFiles) && !isEmpty(currentFiles)) {
               // When the old table is empty, every current name is downloaded; the loop below
               // adds them again, which the set later removes.
               FilestoDownload = new ArrayList(currentFiles.keySet());
           }else if(!isEmpty(oldFiles) && isEmpty(currentFiles)) {
               removeList = new ArrayList(oldFiles.keySet());
           }
           Iterator old_it = oldFiles.entrySet().iterator();
           while(old_it.hasNext()) {
               Map.Entry en = (Map.Entry)old_it.next();
               String o_key = (String)en.getKey();
               String o_val = (String)en.getValue();
               
               // A name in both tables with a changed value is downloaded; the second loop finds
               // it too.
               if(currentFiles.containsKey(o_key)) {
                   String cur_val = (String)currentFiles.get(o_key);
                   if(!cur_val.equals(o_val)) {
                       FilestoDownload.add(o_key);
                   }
               } else {
                   // no longer listed, mark it for removal
                   removeList.add(o_key);
               }
           }
            // Names only in the current table are new and must be downloaded.
            Iterator cur_it = currentFiles.entrySet().iterator();
            while(cur_it.hasNext()) {
                Map.Entry en = (Map.Entry)cur_it.next();
                String c_key = (String)en.getKey();
                String c_val = (String)en.getValue();
                if(oldFiles.containsKey(c_key)) {
                    String old_val = (String)oldFiles.get(c_key);
                    if(!(c_val.equals(old_val))) {
                        FilestoDownload.add(c_key);
                    }
                } else {
                    // add this file because this is tagged add
                    FilestoDownload.add(c_key);
                }
           }
        } catch(Exception ee) {
            return(null);
        }
        // Both lists pass through a HashSet, so each name appears once but the order is not kept.
        if(FilestoDownload != null && FilestoDownload.size() > 0) {
            Set set = new HashSet(FilestoDownload);
            updatedFiles.put("FilestoDownload", new ArrayList(set));
        }
        if(removeList != null && removeList.size() > 0) {
            Set set = new HashSet(removeList);
            updatedFiles.put("removeList", new ArrayList(set));
        }
        
        return(updatedFiles);
    }
    /**
     * Unpacks GeoJar/xmls.jar into GeoXmlFiles, creating the directory if needed; returns false if
     * the jar cannot be opened or any entry fails.
     */
    public boolean extractJarFile() {
            // this will unjar the jar file and extact all the xml files from jar file and save
            // it in EgAgent/config/GeoXmlFiles
        
            JarEntry entry = null;
            java.io.BufferedOutputStream targetStream = null;
            FileInputStream   fis     = null;
            FileOutputStream  fos     = null;
            JarInputStream source = null;
String jarFile = EgConfigInfo.egAgentConfigDir + "GeoJar/xmls.jar";
            String s_temp = new String();
            File f = null;
            boolean isSuccess = true;
            try {
                f = new File(EgConfigInfo.egAgentConfigDir + "GeoXmlFiles");
                if(!f.exists()) {
                    f.mkdir();
                }
                // The jar path is fixed to what getJarFileFromManager writes.
                fis = new FileInputStream(jarFile);
		source = new JarInputStream(fis);

		int byteCount = -1;
		int DATA_BLOCK_SIZE = 1024;
                byte data[] = new byte[DATA_BLOCK_SIZE];
                String entryName = new String();
                String dirName = new String();
                File f_temp = null;
                try {
		while ((entry = source.getNextJarEntry()) != null) {
                    entryName = entry.getName();
                    // Only the last segment of the entry name is kept (jar names use '/', and '\'
                    // too on '\' platforms), so every entry lands directly in GeoXmlFiles and
                    // entries with the same base name overwrite each other.
                    if(fileSeparator.equals("/")) { 
                        entryName = entryName.substring(entryName.lastIndexOf(fileSeparator) + 1);
                        s_temp = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles"  + fileSeparator + entryName;
                    } else {
                        entryName = entryName.substring(Math.max(entryName.lastIndexOf("\\"), entryName.lastIndexOf("/")) + 1);
                        s_temp = EgConfigInfo.egAgentConfigDir + "GeoXmlFiles" + "\\" + entryName;
                    }
                    
                     f = new File(s_temp);
                     dirName = s_temp.substring(0, s_temp.lastIndexOf(fileSeparator));
                     f_temp = new File(dirName);
                     if(!f_temp.exists()) {
                         f_temp.mkdirs();
                     }
		    fos = new FileOutputStream(f);
		    targetStream = new BufferedOutputStream(fos, DATA_BLOCK_SIZE);

		    // Copies each entry's bytes in 1024-byte blocks until the stream returns -1 for that
		    // entry.
		    while ((byteCount = source.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
			targetStream.write(data, 0, byteCount);
		    }
                    targetStream.close();
		    fos.close();
                   }
                }catch(Exception ec) {
                    ec.printStackTrace();
                    isSuccess = false;
                }
            }catch(Exception ex) {
                 ex.printStackTrace();
                 isSuccess = false;      
            }
            finally {
                try {
                     if(fis != null) {
                        fis.close();
                      }
                     if(fos != null) {
                        fos.close();
                      }
                     if(targetStream != null) {
                        targetStream.close();
                      }
                      if(source != null) {
                         source.close();
                      }
                }catch(Exception e) {

                }
           }
        
        return(isSuccess);
    }

    /**
     * Posts ["agent", file names] to the manager and waits for the jar to be written to
     * GeoJar/xmls.jar. It succeeds only when the request finishes in time with HTTP 200 and the
     * jar was generated.
     */
    public boolean getJarFileFromManager(String urlString, ArrayList FilestoDownload) {
        // will get the files from the manager
        URL url = null;
        HttpURLConnection urlConnection = null;
        ArrayList data = null;
        boolean isJarGenerated = false;
        try {
            
            url = new URL(urlString);// make the connection with the manager
            // This connection is opened directly, without the agent's proxy settings.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");

            // pass the kind of file that this agent needs.
            ArrayList xmit = new ArrayList();
            xmit.add("agent");
            xmit.add(FilestoDownload); // names of the xml files to send

            downloadJarFile ct = new downloadJarFile(urlConnection, true, xmit,  EgConfigInfo.egAgentConfigDir + "/GeoJar", EgConfigInfo.egAgentConfigDir + "/GeoJar/xmls.jar" );

            // Waits at least three minutes; on a timeout the response code stays 0 and the method
            // returns false.
            boolean cflag = checkForTimeout(ct, true);
            
             int responseCode = 0;
                if (cflag == true) {
                    responseCode = ct.code;
                    isJarGenerated = ct.isJarGenerated;
                } 
             
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // request failed or timed out
                return false;

            } else { 
                // successful, the jar is written to GeoJar/xmls.jar
                
                if(isJarGenerated == false) {
                    return(false);
                }    
            } //end else

        } catch (Exception ee) {
            ee.printStackTrace();
            return(false);
        } //end catch

        urlConnection = null;

        return (true);

    }

    /**
     * Reads a reply that starts with the expected jar size in ASCII followed by "$", and writes
     * the rest to GeoJar/xmls.jar. It returns true when the result is corrupt: the stream ended
     * before "$", the written size differs, or an error occurred. "1234$" followed by 1234 bytes
     * gives false.
     */
    private boolean getFile(HttpURLConnection con) {
        InputStream is = null;
        FileOutputStream fos = null;
        DataInputStream dis = null;
        int ind = 0;
        boolean isCorrupted = false;
        try {
            is = con.getInputStream();

            if (is == null) {
            	return (false);
            }
            byte[] b = new byte[1];
            dis = new DataInputStream(is);
            StringBuffer sb = new StringBuffer();
            int x = 0;
            long oldJarSize = 0;
            // the expected jar size is sent first, terminated by '$'
            while(true) {
                // Reading one byte at a time, the stream must reach "$" before it ends; otherwise
                // the result counts as corrupt.
                if (dis.read(b) == -1) {
                    isCorrupted = true;
                    break;
                }
                String s = new String(b);
                if (s.equals("$")) {
                    // A non-numeric size throws and lands in the catch, which also counts as
                    // corrupt.
                    oldJarSize = Long.parseLong(sb.toString());
                    File file = new File(EgConfigInfo.egAgentConfigDir + "/GeoJar");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    String filePath = EgConfigInfo.egAgentConfigDir + "/GeoJar/xmls.jar";
                    file = new File(filePath);
                    fos = new FileOutputStream(file);
                    while ((x = dis.read()) != -1) {
                        fos.write(x);
                    }
                    fos.close();
                    dis.close();
                    
                    // The written file's length must equal the announced size.
                    long newJarSize = file.length();
                    if(oldJarSize != newJarSize) {
                        isCorrupted = true;
                    }
                    break;
                }
                sb.append(s);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            isCorrupted =true;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (dis != null) {
                    dis.close();
                }
            }catch(Exception e) {
            }
        }
        return(isCorrupted);
    }

    /**
     * Default entry point, delegating to the three-argument version.
     */
    public boolean getHttpFileFromMgr(String reqFile, String outFile) {
        return(getHttpFileFromMgr(reqFile, outFile, true));
    }

	//attempt to get the specified url file from manager
	//reqFile is the file path on manager
	//outFile is the local file path
	private boolean getHttpFileFromMgr(String reqFile, String outFile, boolean b) {
		// The geo list triggers downloadGeoFiles when it changes and is also sent with
		// TargetHosts.
		boolean isGeoFile = false;
		if (outFile.equals(geoFileName)) {
			isGeoFile = true;
		}
		
		
		HttpURLConnection uc = null; 
		java.io.File outputFile = null;
		PrintWriter outWriter = null;
		URL url = null;
		// reqFile must begin with EgConfigInfo.homeDir; the prefix is cut off so only the relative
		// path is sent. A shorter reqFile throws before the try.
		int len = com.eg.EgConfigInfo.homeDir.length();
		reqFile = reqFile.substring(len);

		try {

			//if java 1.3 version
			String queryString = "";
			// Java 1.3 runtimes ask the manager not to use AES.
			if (javaver.indexOf("1.3") > -1) {
				queryString = "AESencrypt=false";
			}

			// A null host name would put "null" in the URL, so it is replaced by "".
			if (hostName == null) hostName = ""; 

			// Desktop agents add isDesktop=true; every request asks for gzip.
			if ( _isDesktopAgent) {
				if (queryString.length() == 0) {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?isDesktop=true&hostname="+hostName+"&gzip=true");
				}
				else {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?isDesktop=true&hostname="+hostName+"&"+queryString+"&gzip=true");
				}
			}
			else {
				if (queryString.length() == 0) {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?hostname="+hostName+"&gzip=true");
				}
				else {
					//append "&gzip=true" query string
					url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl + "com.eg.download?hostname="+hostName+"&"+queryString+"&gzip=true");
				}
			} //end if (isDesktopAgent) 

		}
		catch (MalformedURLException m) {
			if (_isDesktopAgent) {
				logToErrorFile("ERROR",entity, "Invalid url "+EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl+"com.eg.download?isDesktop=true");
			}
			else {
				logToErrorFile("ERROR",entity, "Invalid url "+EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + com.eg.EgConfigInfo.egMgrUrl+"com.eg.download");
			}	    
			return (false);
		}       //end catch

		try {

			
			// Requests go through the agent's HTTP proxy when one is set; an unparsable port
			// becomes 0.
			if ( isProxySet ) {
				int i_proxyPort = 0;
				
				try {
					if ( proxyPort != null) {
						i_proxyPort = Integer.parseInt(proxyPort.trim());
					}
				}
				catch (Exception e) {
				}
				SocketAddress addr = new InetSocketAddress(proxyHost, i_proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
				uc = (HttpURLConnection) url.openConnection(proxy);
			}
			else{
				uc = (HttpURLConnection) url.openConnection();
			}
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestProperty("Content-Type","text/html;charset=UTF-8");
			// The request body lines are: the identity string, the relative file path, the digest,
			// and optional UID and TargetHosts lines.
			ArrayList xmit = new ArrayList();
			xmit.add("Ip=" + ipStr);
			xmit.add("File=" + reqFile);
			xmit.add(idDigestStr);
			
			// The UAID goes only with the agents-file request.
			if ((reqFile != null) && 
					(reqFile.endsWith("eg_agents.ini"))) {
				xmit.add("UID=" + uaid);
			}


			// Thresholds, infogroup and geo requests carry the comma-separated group nicks so the
			// manager can choose what to return for them.
			if (isGeoFile || reqFile.endsWith("eg_thresholds.ini") || reqFile.endsWith("eg_infogroup.ini")) {
				String agentNicks = "";
				// The cache is filled on the first such request; later requests rebuild the string
				// from it, for example "web1,db1".
				int siz = uniqueNicks.size();
				if ((uniqueNicks == null) || (siz <= 0)) {
					agentNicks = getUniqueNicks(); //get unique group nicks str
					StringTokenizer st = new StringTokenizer(agentNicks, ",");
					while (st.hasMoreTokens()) {
						uniqueNicks.add(st.nextToken());
					}
				}
				else {
					for (int k = 0; k < siz; k++) {
						agentNicks = agentNicks + "," + (String)uniqueNicks.get(k);
					}
					if ((agentNicks != null) && (agentNicks.startsWith(","))) 
						agentNicks = agentNicks.substring(1);
				}

				xmit.add("TargetHosts=" + agentNicks);
			}

			// The transfer runs on its own connection thread; checkForTimeout waits for it for at
			// least three minutes.
			com.eg.ConnectionThread ct = new com.eg.ConnectionThread(uc, false, xmit);
			ArrayList data = null;
			int code = 0;
			boolean flag = checkForTimeout(ct, true);
			if (flag) {
				code = ct.code;
				data = ct.data;
			}

			ct = null;
			uc = null;
			if(flag == false) {
				logToErrorFile("Warn",entity,"URL Connection timed out ... ");
				return (false);
			}
			// A non-200 reply for the auto-upgrade config file is logged but treated as success,
			// so startup does not block on it; any other file fails.
			if (code != 200) {
				//here code could be 400, 404, 500 or others
				if ((reqFile != null) && (reqFile.indexOf(com.eg.EgConfigInfo.egAgentAutoUpgradeConfigFile) > -1)) {
					//for the auto upgrade config file
					logToErrorFile("Warn",entity, com.eg.EgConfigInfo.egAgentAutoUpgradeConfigFile + " File was not found in the manager side, Please check it...");
					return true;
				}
				else {
					//for other configuration files
					logToErrorFile("Warn",entity, "URL Connection returned bad response; Error Code " + code + ". ipStr is " + ipStr);
					return (false);
				}
			}

			// An empty reply counts as failure and leaves the local file untouched.
			if (data == null || data.size() == 0){
				return (false);
			}

			// Content is written to a new temporary file first, so the local file is replaced only
			// after a complete write.
			File dir = new java.io.File(com.eg.EgConfigInfo.tmpDir);
			String tmpFile = null;
			try {
				outputFile = File.createTempFile("Eg_a_", ".ini", dir);
				tmpFile = outputFile.getAbsolutePath();
				outWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
			}catch (Exception e) {
				logToErrorFile("ERROR",entity, "Cannot open output file " + tmpFile+" "+e.toString());
				if (outWriter != null) {
					outWriter.close();
				}
				if (outputFile != null) {
					try {
						outputFile.delete();
					}
					catch (Exception ee){
					}
				}
				return (false);
			}

			// The first reply line is a "name=millis" timestamp and is not written; every later
			// line is written as UTF-8 text.
			String lastModifiedTime = (String) data.get(0);
			int rr = data.size();
			// A write error stops the copy, deletes the temporary file and reports failure.
			for(int i=1; i<rr;i++){
				outWriter.println( (String) data.get(i));
				if(outWriter.checkError()){
					outWriter.close();
					try {
						outputFile.delete();
					}
					catch (Exception ee){
					}
					return (false);
				}
			}
			if (outWriter != null) {
				outWriter.close();
			}

			// Changed content replaces the local file by rename; identical content is discarded; a
			// comparison error discards it and fails. A reply with only the timestamp line against
			// a missing local file gives two zero-length files, so diffFile returns -1 and the
			// call fails.
			int di = diffFile(tmpFile, outFile);
			if (di == 1) {
				//need rename tmp file to config file
				EgInstallInfo.fileRename(tmpFile, outFile);
				if (isGeoFile) {
					downloadGeoFiles();
				}
			}
			else if (di == 0) {
				//tmp file and config file are identical, delete tmp file
				try {
					outputFile.delete();
				}
				catch (Exception ee){
				}
			}
			else if (di < 0) {
				//something wrong
				try {
					outputFile.delete();
				}
				catch (Exception ee){
				}
				return false;
			}

			// The text after "=" becomes lastMgrFileDownloadTime: "x=12345" gives 12345. A
			// non-numeric value throws into the catch below, so the call reports false even though
			// the file was already replaced.
			if(lastModifiedTime != null) {
				int ind = lastModifiedTime.indexOf("=");
				if (ind >= 0) {
					String time = lastModifiedTime.substring(ind + 1);
					long val = Long.parseLong(time);
					lastMgrFileDownloadTime = val;
					// If the request was for one of the two config files, its timestamp is also
					// stored at the matching index, under the agent's lock.
					for (int j=0; j < configFile.length; j++) {
						if (reqFile.endsWith(configFile[j])) {
							synchronized(this) {
								configUpdateTime[j] = val;
							}
							break;
						}
					}
				}
			}

		}

		catch (Exception e){
			e.printStackTrace();
			logToErrorFile("Warn",entity, "UrlConnection Failed to " + url.toString());
			if (outWriter != null) {
				outWriter.close();
			}
			if (outputFile != null) {
				try {
					outputFile.delete();
				}
				catch (Exception ee){
				}
			}
			return (false);
		}

		return (true);
	} //end private boolean getHttpFileFromMgr (String reqFile, String outFile, boolean b)

	
	//Sets the HTTP and HTTPS proxy of the java .... sets the value inside the application itself.
	public boolean setProxy(String proxyHost, String proxyPort) {
		// Sets the JVM-wide HTTP proxy properties and then the HTTPS ones, restoring the previous
		// values of a group if setting it throws; returns whether the last group was set.
		boolean proxySet = false;
		String sysProxySet = null;
		String sysProxyHost = null;
		String sysProxyPort = null;
		
		try {
			// The previous values are saved first so they can be put back on failure.
			sysProxySet = (String ) System.getProperties().get("proxySet");
			sysProxyHost = (String ) System.getProperties().get("proxyHost");
			sysProxyPort = (String ) System.getProperties().get("proxyPort");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", proxyHost);
			System.getProperties().put("proxyPort", proxyPort);
			proxySet = true;
		}
		catch (Exception e) {
			proxySet = false;
			e.printStackTrace();
			//restore the previous proxy host and port
			System.getProperties().put("proxySet", sysProxySet);
			System.getProperties().put("proxyHost", sysProxyHost);
			System.getProperties().put("proxyPort", sysProxyPort);
		}

		String sysHttpsProxySet = null;
		String sysHttpsProxyHost = null;
		String sysHttpsProxyPort = null;
		
		try {
			sysHttpsProxyHost = (String ) System.getProperties().get("https.proxyHost");
			sysHttpsProxyPort = (String ) System.getProperties().get("https.proxyPort");
			sysHttpsProxySet = (String ) System.getProperties().get("https.proxySet");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			System.getProperties().put("https.proxySet", "true");
			System.getProperties().put("https.proxyHost", proxyHost);
			System.getProperties().put("https.proxyPort", proxyPort);
			proxySet = true;
		}
		catch (Exception e) {
			proxySet = false;
			e.printStackTrace();
			//restore the previous proxy host and port
			System.getProperties().put("https.proxySet", sysHttpsProxySet);
			System.getProperties().put("https.proxyHost", sysHttpsProxyHost);
			System.getProperties().put("https.proxyPort", sysHttpsProxyPort);
			return proxySet;
		}
		
		return proxySet;
	}

	/**
	 * Rereads every static setting from the agent's tester info, sets maxSleep and the CPU
	 * options, and builds the parallel testNames, testClasses and testModes arrays from the
	 * threshold tests and smart tests.
	 */
	public void getTestInfo() {
		// This method gets the test information. The classes are checked
		// and the modes are assigned for each test. If no class is found any
		// corresponding test mode is obtained from the configuration for the
		// agent.

		EgThresholdInfo threshInfo = new EgThresholdInfo(whoami);

		// The list of tests comes from the threshold configuration; smart tests are added from
		// tester info further down.
		String[] allTests = threshInfo.getAllTests();

		EgTesterInfo testerInfo = new EgTesterInfo(whoami);

		isRemoteAgent =  testerInfo.isRunAsRemoteAgent();
		remoteAgentXmxChangeRequired = testerInfo.readRemoteAgentXmxChangeRequiredFlag();
		xmxAllocationPercentageFromFreememory =  testerInfo.getXmxAllocationPercentage();
		vSphereFailureRestartRequired = testerInfo.getvSphereFailureRestartRequired();
		vSphereFailureRestartTime =  testerInfo.getvSphereFailureRestartTime();
		vmConnPoolUseUsedPool = testerInfo.getVmConnPoolUseUsedPool();
		
		timeoutforVMusedpool = testerInfo.getTimeoutforVMusedPool();
		
		cfDelayTime = testerInfo.getCFTestDelayTime();

		evtCount = testerInfo.getEventCount();

		esxnetwork_reportDelta = testerInfo.isEsxnetworkReport();

		allowHashInDesc = testerInfo.getAllowHashInDescriptor();

		insideViewDebugs = testerInfo.getInsideViewDebugs();

		intersectingThresholds = testerInfo.getIntersectingThresholds();

		isPreciseWindow = testerInfo.getPreciseWindow();

		vcClusterReservation = testerInfo.getVCClusterReservations();

		isDDB4Measure = testerInfo.isDDb4Measure();

		measureTimeOutForDD = testerInfo.getMeasureTimeOutForDD();

		useSpaceInDescriptor = testerInfo.getSpaceInDescriptor();

		maxParalleleGRemote = testerInfo.getMaxParalleleGRemote();

		workingVmIpCachePeriod = testerInfo.getWorkingVmIpCachePeriod();

		WmiInsideViewPort = testerInfo.getWmiInsideViewPort();

		maxVmConns = testerInfo.getMaxConnsForVmConnPool();

		maxConCurrVmConns = testerInfo.getMaxConcurrentConnsForVmConnPool();
		
		useShellForRemoteWindows = testerInfo.isUseShellForRemoteWindows();

		runNbtTest = testerInfo.getRunNbtTest();

		aesEncrypt = testerInfo.getEncryptUsingAES();
		winpcapTests = testerInfo.getWinpcapTests();
		// Converted from days to milliseconds: 0.5 gives 43200000.
		winpCapRestart = (long) (testerInfo.getWinpcapRestart()  * (double) EgConfigInfo.msecPerDay);
		
		isVmwareExecForInternalAgent = testerInfo.isVmwareExecForInternalAgent();
		isReportClusterPerformance = testerInfo.isReportClusterPerformance();
		isVmwareExecForAgentless = testerInfo.isVmwareExecForRemoteAgent();

		isToCopyInsideViewExeToVms = testerInfo.isToCopyInsideViewExeToVms();
		
		vcOutStandTaskTimeout = testerInfo.getVCOutStandingTaskMaxTime();
		
		maxDDLength = testerInfo.getMaxDDLength();
		
		netstatCacheTime = testerInfo.getNetstatCacheTime() * 1000L;

		CtxXpUser = testerInfo.FindCtxXpUser();

		TermUser = testerInfo.FindTermUser();
		
		// Test threads and timeouts are read only here: activityTimeout and remoteTimeout are
		// configured in seconds and kept in milliseconds.
		maxTestThreads = testerInfo.getTestThreads();
		activityTimeout = testerInfo.getTimeout() * 1000;
		noThresholdTests = testerInfo.getNoThresholdTests();
		maxRemoteTestThreads = testerInfo.getRemoteTestThreads();
		remoteTimeout = testerInfo.getRemoteTimeout() * 1000;
		maxDiscCount = testerInfo.getNBTReDisc();
		maxLineCount = testerInfo.getMaxLineCount();
		ddMaxLineSize = testerInfo.getDDMaxLineSize();
		ddMaxSizePerFile = testerInfo.getDDMaxSizePerFile();
		agentMaxBurst = testerInfo.getMaxBurst();
		ctxProcsRefresh = testerInfo.getCtxProcsRefreshRate();
		processInfoRefresh = testerInfo.getProcessInfoRefreshRate();
		testerSuspendPeriod = testerInfo.getTesterSuspendPeriod();
		isRestartAgent = testerInfo.isAgentRestart();
		agentRestartMemoryPct = testerInfo.getAgentRestartMemoryPct();
		jsHandleCount = testerInfo.getAgentHandleCount();
		vmgGetCpuCachePeriod = testerInfo.getVmgGetCpuCachePeriod();
		isDDOptimized = testerInfo.isDDOptimizationEnabled();
		isVmCombinedExec = testerInfo.isVmCombinedExecEnabled();
		vmCombinedCachePeriod = testerInfo.getVmCombinedCachePeriod();
		isCaseSensitiveConfigCompare = testerInfo.isCaseSensitiveConfigCompare();
		isManagerConfigEnabled = testerInfo.isManagerConfigEnabled();
		isCacheResultEnabled = testerInfo.isCacheResultEnabled();
		eGRemoteTimeout = testerInfo.getEgRemoteTimeout();
		managerVersion = testerInfo.getManagerVersion();
		isUseIPForWinAgentless = testerInfo.isUseIPEnabled();
		isMoreInfoForXen = testerInfo.isMoreInfoForXen();
		publishedAppsRediscoverPeriod = testerInfo.getPublishedAppsRediscoverPeriod();
		excludedAppsList = testerInfo.getExcludedApps();
		isPSSignedScriptEnabled = testerInfo.isPSSignedScriptEnabled();
		// lets AgentDiscoveryHelper recognize isPSSignedScriptEnabled
		AgentDiscoveryHelper.isPSSignedScriptEnabled = isPSSignedScriptEnabled;
                // lets EgUtilities recognize isPSSignedScriptEnabled
                EgUtilities.isPSSignedScriptEnabled  = isPSSignedScriptEnabled;
		agentHeartbeatFreq = testerInfo.getAgentHeartbeatFrequency();
		isAgentHeartbeatEnabled = testerInfo.isAgentHeartbeatEnabled();
		isReportNewInfoForXD7 = testerInfo.isReportNewInfoForXD7();
		isEnableBrowserMonitoring = testerInfo.isEnableBrowserMonitoring();
		isReportByMsecs = testerInfo.isReportByMsecs();
		isShowFullName = testerInfo.isShowFullName();
                
                isShowUsernameInLowercase         = testerInfo.isShowUsernameInLowercase();
                
		egAgentPerfThreadTime = testerInfo.getEgAgentPerfThreadRecheckTime();
		isComputeForAllTest = testerInfo.isComputeForAllTest();
		setProxyForAllAgentCommunication = testerInfo.isProxyForAllAgentCommunication();
		isInsideviewEnabled = testerInfo.isInsideViewEnabled();
		isReportVmWithoutUserName = testerInfo.isReportVmWithoutUserName();
		isToResetHardwareForESX = testerInfo.isResetHardwareForEsx();
		timeToResetHardwarESX = testerInfo.getvSphreRefreshRate();
		hasIPChangedToRestartAgent = testerInfo.hasIPChangedToRestartAgent();
		getCpuExecMemory = testerInfo.getGetCpuExecMemory();
		isEvaluateICANetworkLatency = testerInfo.isEvaluateICANetworkLatency();
		isAppPidOptimization = testerInfo.isAppPidOptimization();
		isCitrixGeoEnabled = testerInfo.isCitrixGeoEnabled();

		isShowProcessDesc = testerInfo.isShowProcessDescription();
		processNameDescHash = testerInfo.getProcessDescription();
		browserUtilRefresh = testerInfo.getBrowserUtilRefresh();
		
		isRemoteDetailed = testerInfo.getRemoteDetailed();
		isVMWareDetailed = testerInfo.getVMWareDetailed();
		
		maxRdpClientThreads = testerInfo.getMaxRdpClientThreads();
		maxIcaClientThreads = testerInfo.getMaxIcaClientThreads();
		
		maxTimer = testerInfo.getMaxTimer();
		
		strCScriptOptionalParamters = testerInfo.getCScriptOptionalParams();
		bUseJavaSshForRemoteAgent = testerInfo.hasToUseJavaSshForRemoteAgent();
		bReportVmNameInLowerCase = testerInfo.hasToReportVmNameInLowerCase();
		
		TIME_OUT_JavaSsh = testerInfo.getTimeOutForJavaSsh();
		TIME_OUT_VmAPI = testerInfo.getTimeOutForVmAPI();
		TIME_OUT_VmConnPool = testerInfo.getTimeOutForVmConnPool() * 1000L;
		TIME_OUT_EsxHealthCheck = testerInfo.getTimeOutForEsxHealthCheck();
		Xmx_Value = testerInfo.getDsRefreshXmxValue();
		Ssh_Port = testerInfo.getJavaSshPortForVm();
		bRefreshEsxDatastore = testerInfo.isToRefreshEsxDatastore();
		al_VMDiskSizeNames = testerInfo.getVMHarddiskName();
                Ssh_key_file_location=testerInfo.getEgJavaSSHKeyFile();
		
		TIME_OUT_BrokenVm = testerInfo.getFailedVMBrokenTimeOut();
		FailedVmCachePeriod = testerInfo.getFailedVmCachePeriod();
		VmConnPoolWaitTime = testerInfo.getWaitTimeForVmConnPool();	
		
		TIME_OUT_UPTIME = testerInfo.getTimeOutForUptime();
				
		
		// update VmInfo
		VmInfo.maxVmgThreads = testerInfo.getMaxVmgThreads();
		VmInfo.CACHE_PERIOD_getVmGuestsInfo = testerInfo.getCachePeriod_VmGuestsInfo();
		VmInfo.CACHE_PERIOD_getVCVmGuestsInfo = testerInfo.getCachePeriod_VCVmGuestsInfo();
		VmInfo.CACHE_PERIOD_getLoggedOnUsers = testerInfo.getCachePeriod_LoggedOnUsers();
		VmInfo.CACHE_PERIOD_getOsInfo = testerInfo.getCachePeriod_OsInfo();
		VmInfo.commandTimeOut = testerInfo.getVmgCommandTimeOut();

		VmInfo.strVmGuestsScriptFile = testerInfo.getVmGuestsScript();
		VmInfo.bDebugEnabled = testerInfo.isVmDebugEnabled();
		VmInfo.JavaSshTimeOut = testerInfo.getTimeOutForJavaSsh();
		VmInfo.bUseJavaSsh = testerInfo.hasToUseJavaSshForVm();
		VmInfo.bUseDnsNameForVmGetInfo = testerInfo.hasToUseDnsNameForVmGetInfo();
		VmInfo.isToEncryptVmAgentData = testerInfo.hasToEncryptVmAgentData();
		
		VmInfo.print();
		
		// Docker settings
		maxDockerThreads = testerInfo.getMaxDockerThreads();
		
		EgTimesyncforEsxUptime=testerInfo.getEgTimesyncforEsxUptime();
		isAgentListenOnPort = testerInfo.isRemoteAgentPortEnabled();
		remoteAgentPort = testerInfo.getRemoteAgentPort();
		vmAgentRequestTimeout = testerInfo.getVmAgentRequestTimeout();
		
		msmtTimeAfterTestExecution = testerInfo.getTeststoComputeMsmtTimeAfterTestExecution();
		hasChgMgrIPorDNSRestartRequiredTime = testerInfo.getChgMgrIPorDNSRestartRequiredTime();
		hasChgMgrIPorDNSRestartRequired = testerInfo.getChgMgrIPorDNSRestartRequired();
		
		snmpRetries = testerInfo.getSNMPRetries();
		
		// Unless -maxSleep was given, a positive configured value in minutes wins (5 gives 300000
		// ms), and anything else restores the 15 minute default.
		if (!maxSleepSet) {
			double newSleep = testerInfo.getMaxSleep();
			if (newSleep > 0) {
				EgAgentCommon.maxSleep = (long) (newSleep * EgConfigInfo.msecPerMin);
			} else {
				EgAgentCommon.maxSleep = EgAgentCommon.defaultMaxSleep;
			}
		}
		
        capCpu100 = testerInfo.capCpu100();
        divideNumProcessors = testerInfo.divideNumProcessors();
        
System.out.println("MaxSleep is " + EgAgentCommon.maxSleep);
System.out.println("capCpu100 is " + capCpu100);
System.out.println("divideNumProcessors is " + divideNumProcessors);

		ArrayList testNameList = new ArrayList();
		ArrayList testClassList = new ArrayList();
		ArrayList testModeList = new ArrayList();

		String className = null;

		// Builds three lists that stay index-aligned; an entry is added to all three or to none.
		if (allTests != null && allTests.length > 0) {
			for (int t = 0; t < allTests.length; t++) {
				allTests[t] = allTests[t].trim();

				// A class named after the test plus "er" in this package is used directly as a
				// Java tester: "DiskTest" uses "DiskTester".
				className = allTests[t] + "er";

				try {
					Class.forName("unnamed." + className);
					testNameList.add(allTests[t]);
					testModeList.add("java");
					testClassList.add(className);
				} catch (Exception e) {
					// Class not found, so get the mode
					String execInfo = testerInfo.getTesterForTest(allTests[t]);
					if (execInfo != null && !execInfo.equals("")) {
						StringTokenizer testerTokens = new StringTokenizer(
								execInfo, ",");

						if (testerTokens.countTokens() >= 2) {
							testNameList.add(allTests[t]);
							testModeList.add(testerTokens.nextToken().trim());
							testClassList.add(testerTokens.nextToken().trim());
						}
					} else {
						// With no tester info, names ending in "_ex" use GenericTester and all
						// others use EgHelperContext.
						testNameList.add(allTests[t]);
						testModeList.add("java");
						if (allTests[t].endsWith("_ex"))
							testClassList.add("GenericTester");
						else
							testClassList.add("EgHelperContext");
					}
				}
			}

			// EgDummyTest is added only when the threshold list is non-empty, matching the dummy
			// entry that processAgentsFile puts in each section.
			testNameList.add("EgDummyTest");
			testModeList.add("java");
			testClassList.add("EgHelperContext");

		}
		
		// Now check for smart thresholds
		String[] allSmartTests = testerInfo.getAllSmartTests();
		
		// Smart tests missing from the list are added as Java tests run by GenericTester.
		int testIndx = -1;
		if (allSmartTests != null && allSmartTests.length > 0) {
			for (int t = 0; t < allSmartTests.length; t++) {
				testIndx = testNameList.indexOf(allSmartTests[t]);
				if (testIndx < 0) {
					// Will assume execution in Java
					testNameList.add(allSmartTests[t]);
					testModeList.add("java");
					testClassList.add("GenericTester");
				}
			}
		}

		// Now put the test information into the arrays
		testNames = new String[testNameList.size()];
		// The arrays are rebuilt from the lists, so a test's name, class and mode share one index.
		testClasses = new String[testNameList.size()];
		testModes = new String[testNameList.size()];

		for (int a = 0; a < testNameList.size(); a++) {
			testNames[a] = (String) testNameList.get(a);
			testClasses[a] = (String) testClassList.get(a);
			testModes[a] = (String) testModeList.get(a);
		}
	}

    /**
     * Applies the installed agents file: starts testers for newly configured tests through
     * testGenerator and retires those no longer configured. It then updates the running flags,
     * thresholder, packet-capture state and app-launch process.
     */
    public void processSectionForThisAgent (String hosts, String[] parsedHosts) {
        boolean newTestersAdded = false;
        EgAgentInfo agentInfo = new EgAgentInfo("agent");
        isExternalAgent = agentInfo.isExternalAgent();
        agentInfo = null;
        // Removes the web adapter lock file before the tests are set up.
        removeFile(configInfo.webAdapterLockFile);
        IniFile inFilePtr = new IniFile(configInfo.getAgentsFile(this.local));

        // One false flag per current test; testGenerator sets a flag to true for each test still
        // configured and appends true for new ones, keeping the list aligned with
        // currentTestNames.
        ArrayList flag = new ArrayList();
        for (int j = 0; j < currentTestNames.size(); j++) {
            flag.add(new Boolean(false));
        }

        String[] indexArray = inFilePtr.getSubjects();
        EgAgentInfo e2 = new EgAgentInfo("agent");
        // Every section name of the agents file is used, both to find assigned tests and as the
        // section list given to testGenerator.
        testsToRun = e2.getAllTestsFor(indexArray);
        e2 = null;

        // Forces a tester class download for the newly assigned tests before any tester is
        // created.
        this.needToDownload = true;
        downloadNewClasses();

        if (testGenerator(inFilePtr, indexArray, testNames, testClasses, testModes, flag, testsToRun)) {
            newTestersAdded = true;
        }

        // Removes each test whose flag stayed false: its per-test tables are cleared, its
        // running-thread entry is moved to deleteThread, and the counter drops. j is stepped back
        // because the lists shrink.
        for (int j = 0; j < flag.size(); j++) {
            boolean b = ((Boolean) flag.get(j)).booleanValue();
            if (!b) {
                String newKey = (String) currentTestNames.get(j);
                testerForTest.remove(newKey);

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
                // The flag and the name are removed at the same index, so the two lists stay
                // aligned for the following entries.
                flag.remove(j);
                currentTestNames.remove(j);
                int c = runningThread.size();
                // Only the first running-thread entry beginning "name:" is moved.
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
                synchronized (this) {
                    runningTesters--;
                    j--;
                }
            }
        }

        if (debug) {
            System.out.println("Running Testers " + runningTesters);
        }
        // threadsRunning follows runningTesters, which decides how run() handles later downloads.
        if (runningTesters > 0) {
            threadsRunning = true;
        } else {
            threadsRunning = false;
        }
        // New testers wake the thresholder; the thresholder is created once, when the first test
        // exists.
        if (newTestersAdded) {
            updateThresholder();
        }
        if (currentTestNames.size() > 0 && !startedThresholding) {
            thresholder = new Thresholder(this);
            startedThresholding = true;
        }
        // Packet capture is marked running while any current test is listed in winpcapTests and
        // cleared when none is.
        if (currentTestNames.size() > 0) {
            if (isRunningWinpcap) {
                boolean anyFound = false;
                for (int i = 0; i < currentTestNames.size(); i++) {
                    if (winpcapTests.contains(currentTestNames.get(i))) {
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
                    if (winpcapTests.contains(currentTestNames.get(i))) {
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
        // AppLaunch.exe is force-killed on every call unless one of the three app-launch tests is
        // configured, and the launcher thread's started flag is reset.
        if (currentTestNames.contains("AppLaunchTest") || currentTestNames.contains("TermAppLaunchTest") || currentTestNames.contains("VTAppLaunchTest")) {
            isKillAppLaunch = false;
        }
        if (isKillAppLaunch) {
            try {
                EgUtilities egUtil = EgUtilities.createInstance();
                egUtil.getExecOutputLines("TASKKILL.EXE /F /T /IM AppLaunch.exe");
                AppLaunchTestThread.isThreadStarted = false;
            } catch (Exception ex) {}
        }
    }

    /**
     * Uniform value in [min, max): min 0.1, max 1.0 and nextDouble 0.5 give 0.55.
     */
    public static double getRandom(double min, double max, Random aRandom) {
        double randomNumber = -5.0;
        double range = max - min;
        double fraction = range * aRandom.nextDouble();
        randomNumber = fraction + min;
        return randomNumber;
    }

    /**
     * Returns a shuffled copy; null and single-element arrays are returned as given, and any error
     * returns the original order.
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
                // The index is floor(r × remaining) with r in [0.1, 1.0); with 5 names left and r
                // = 0.55 it picks index 2, and an index equal to the size is pulled back by one.
                double randomNo = getRandom(0.1, 1.0, new Random());
                len = (int)(randomNo * len);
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
     * Reads every variable of the given sections (in shuffled order within each section), parses
     * its "flag, args, period" value and decrypts password parameters. For each assigned test it
     * records the arguments and the minimum period and starts a reflective tester if one is not
     * running. Returns whether any tester was started.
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
                myTests.add(testsToRun[j]);
            }
        }

        ArrayList allVars = new ArrayList();
        ArrayList allIndexes = new ArrayList();

        // The array holds section names; variable and section are kept at the same index so each
        // value can be read from its own section.
        for (int x = 0; x < ipAddress.length; x++) {
            String[] v = inFilePtr.getVariables(ipAddress[x]);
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
            // The first token is the auto flag, the second the arguments and the third the measure
            // period in seconds.
            StringTokenizer st1 = new StringTokenizer(matSecVals[j], ",");
            if (st1.countTokens() != 0) {
                String autoFlag = st1.nextToken();
                if (autoFlag.trim().equalsIgnoreCase("-auto")) {
                    isAuto[j] = true;
                } else {
                    isAuto[j] = false;
                }
                String temp = new String(st1.nextToken().trim());
                // Arguments mentioning "password" are split into name/value pairs, and every value
                // whose name ends in "password" is decrypted before the string is rebuilt.
                if (temp != null &&
                        temp.toLowerCase().indexOf("password") != -1)
                {
                    String newTemp = "";
                    ArrayList aListValues = getParameterList(temp);
                    if (aListValues != null && !aListValues.isEmpty()) {
                        for (int i = 0; i < aListValues.size(); i+= 2) {
                            String strParamName = (String)aListValues.get(i);
                            String strParamValue = (String)aListValues.get(i + 1);

                            if (strParamName.toLowerCase().endsWith("password")) {
                                String crypted = strParamValue;// -- encrypted
                                String tempPass = "";
                                // Several encrypted values separated by "|" are decrypted one by
                                // one and joined with "~p@ss~".
                                if (crypted.indexOf("|") > -1) {
                                    StringTokenizer st11 = new StringTokenizer(crypted, "|");
                                    while (st11.hasMoreTokens()) {
                                        tempPass += (EgCrypt.decrypt(st11.nextToken()) + "~p@ss~");
                                    }
                                    tempPass = tempPass.substring(0, tempPass.length() - "~p@ss~".length());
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
                // A missing or non-numeric period defaults to 300 seconds.
                try {
                    meaPeriodList[j] =  Integer.parseInt(st1.nextToken().trim());
                } catch (Exception g4) {
                    meaPeriodList[j] = 300;
                }
            }
        }
        for(int j = 0; j < testNames.length; j++) {
            if (myTests.contains(testNames[j])) {
                String key = testNames[j];
                ArrayList argsStore = new ArrayList();
                ArrayList measurePeriod = new ArrayList();
                // An entry belongs to a test when its name starts with "Test:"; auto entries whose
                // arguments still contain " $" placeholders are skipped.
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
                    // The shortest period among a test's entries is used for the whole tester:
                    // periods 300 and 60 give 60, stored as 60000 ms.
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
                        // 0 marks a test that has not reported yet, which the hourly crash check
                        // skips.
                        lastUpdateForTest.put(key, new Long(0));
                    }
                    measurePeriodForTest.put(key, new Integer(minMeasurePeriod * 1000));

                    // An already running test only has its flag set; its stored arguments and
                    // period are updated, but the running tester is not restarted.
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
                        // The new name and its true flag are appended together, keeping the two
                        // lists aligned.
                        currentTestNames.add(key);
                        flag.add(new Boolean(true));
                        if (debug) { System.out.println("ADDING " + testNames[j]); }
                        // Only "java" and "jre" modes create a tester here; other modes are
                        // recorded as current tests without a thread.
                        if (testModes[j].equalsIgnoreCase("java") ||
                            testModes[j].equalsIgnoreCase("jre"))
                        {
                            String threadName = new String(key);
                            // The tester class must be in this package and offer a (ThreadGroup,
                            // String, EgMainAgent, String, String, Long) constructor plus a
                            // startTester(String[], Integer) method.
                            Class c = Class.forName("unnamed." + testClasses[j]);
                            Class[] paramTypes = {
                                Class.forName("java.lang.ThreadGroup"),
                                Class.forName("java.lang.String"),
                                Class.forName("unnamed.EgMainAgent"),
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
                                // A failing startTester is logged, but the tester is still counted
                                // as running.
                                c.getMethod("startTester", argsType).invoke(o, objArgs);
                            } catch (Exception e) {
                                logToErrorFile("Warn", this.entity,
                                    e.toString() + " for " + threadName);
                                System.err.println("Exception for test - " + threadName);
                                e.printStackTrace();
                            }
                            synchronized (this) {
                                runningTesters++;
                                newTestersAdded = true;
                            }
                            try {
                                // Pauses testerSuspendPeriod between starts so testers do not all
                                // begin at once.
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
     * Sleeps for the shorter of the two periods: (20 min, 6 h) sleeps 20 minutes.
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
    private void threadSleep
                (long sleepPeriod) {
        // Sleeps until a fixed deadline in chunks limited to [minimumSleep, maxSleep]; a 20 minute
        // sleep with a 15 minute maxSleep runs as 15 and then 5 minutes.
        long nextMeasureTime = System.currentTimeMillis() + sleepPeriod;
        // Clears any earlier wake-up request so it cannot cut this sleep short.
        synchronized (syncFlag) {
            startWork = false;
            isInterrupted = false;
        }
        while (sleepPeriod > 0) {
            // A remainder below minimumSleep is stretched to the minimum, so the sleep can end
            // slightly after the deadline.
            if (sleepPeriod < minimumSleep) {
                sleepPeriod = minimumSleep;
            } else if (sleepPeriod > maxSleep)
            {
                sleepPeriod = maxSleep;
            }
            try {
                // An interrupt is recorded and the loop carries on with whatever time is left.
                Thread.currentThread().sleep(sleepPeriod);
            } catch (InterruptedException e) {
                synchronized (syncFlag) {
                    isInterrupted = true;
                }
            }
            // Another thread setting startWork ends the sleep early.
            if (startWork) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            sleepPeriod =  nextMeasureTime - currentTime;
        }
        // A full sleep ends with startWork set to true.
        synchronized (syncFlag) {
            startWork = true;
        }
        return;
    }
    /**
     * Pseudo-random factor taken from the clock's last two digits, with a floor of 0.1: a time
     * ending in 37 gives 0.37, and one ending in 07 gives 0.1.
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
     * Spreads a period by ±20 percent: for 300 the range is 240 to 360, and a factor of 0.5 gives
     * 300.
     */
    public static long getNextPeriod(int period) {
        double randomizeFactor = 0.20;
        double upper = period * (1 + randomizeFactor);
        double lower = period * (1 - randomizeFactor);
        return (long) (lower + (getRandom() * ( upper -lower)));
    }
    /**
     * With the factor from getRandom() the result lies between lower + 0.1 × range and lower +
     * 0.99 × range.
     */
    public long getNextPeriod(double upper, double lower) {
        return (long) (lower + (getRandom() * ( upper -lower)));
    }
    /**
     * Downloads the topology file into its local path.
     */
    public boolean getNewTopologyFile() {
        return getHttpFileFromMgr(configInfo.getTopologyFile(this.remote),
            configInfo.getTopologyFile(this.local));
    }
    /**
     * Polls every 250 ms (stretched to minimumSleep if larger) until the connection thread reports
     * done, returning true. Once the configured timeout is used up, or the clock moves backwards,
     * it interrupts and stops the thread and returns false.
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
            // Measured sleep time is added up, so a timeout of 1000 ms ends after about four 250
            // ms polls.
            if ((totalSleepTime >= timeout) || realSleep < 0) {
                break;
            }
            long nextSleepTime = sleepPeriod;
            if (timeout - totalSleepTime < nextSleepTime)
            {
                nextSleepTime = timeout - totalSleepTime;
            }
            // The last poll is shortened to the remaining time; when nothing is left the thread is
            // stopped.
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
    /**
     * Same wait as above, but never shorter than three minutes even if the configured timeout is
     * lower.
     */
    public boolean checkForTimeout(com.eg.ConnectionThread ct, boolean b) {
        //b used _only_ to differentiate function signature
        long timeout = configInfo.getResponseCodeTimeout;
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
    /**
     * Same three-minute minimum wait, applied to the jar download thread.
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

    
	/**
	 * Validates the agent with the manager until the status allows startup to continue. Status 0
	 * ends the process, 2 (not monitored yet) registers external or remote agents and backs off,
	 * and -1 (no contact) backs off or returns under clustering. Status 3 (invalid UAID) backs
	 * off, and any other status ends the loop. Desktop agents use the servlet statuses instead.
	 */
	private int validateAgent() {
	    String ipV6Identifier = com.eg.EgInstallInfo.ipV6Identifier;
        // Ensure that the current version of the agent is compatible
        // with the product license.
        int status = -1;
        while (true) {
        	if(!_isDesktopAgent){
            // Each check records the connection time used by the later license rechecks.
            status = timer.isValid(ipStr);
                  // record the connection time
                  lastConnectionTime = System.currentTimeMillis();
                  if (status == 0) {
                        logToErrorFile("ERROR", entity, "Incompatible product version! Please check your Product License...");
                        System.exit(-1);
                  } else if (status == 2) {
                        // Not monitored yet: external or remote agents that are not the manager's
                        // default agent register themselves, then back off.
                        logToErrorFile("WARN", entity, "Applications executing on this server are not currently monitored by  the manager. Waiting ... " + ipStr);
                        // register the agent details on the manager
			            String  agentType = EgConfigureAgent.getAgentType();
                        // Empty values and "false" for the default-agent and emulation flags are
                        // both sent as "no".
                        String  MgrDefaultAgent= EgConfigureAgent.getMgrDefaultAgent();
			 			String  CliEmuStatus = EgConfigureAgent.getCliEmuStatus();
			            if (MgrDefaultAgent == null || MgrDefaultAgent.trim().length() == 0) {
			            	MgrDefaultAgent = "no";
			            } else {
				            if(MgrDefaultAgent.equalsIgnoreCase("false"))
				            	MgrDefaultAgent = "no";
			            }
			            
			            if (CliEmuStatus == null || CliEmuStatus.trim().length() == 0) {
			            	CliEmuStatus = "no";
						} else {
			            	if(CliEmuStatus.equalsIgnoreCase("false"))
	
			            	CliEmuStatus = "no";
			            }
			            
			            if(agentType != null && (agentType.equalsIgnoreCase("external") || agentType.equalsIgnoreCase("remote"))
			            		&& MgrDefaultAgent.equalsIgnoreCase("no")) {
			            	IniFile nickIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini");
			            	String strNick = nickIni.getValue("NICKNAME", 
												                   "Nick");
			            	String nickNameForAgent = "";
			            	if((strNick == null) || (strNick.trim().length() == 0)) {
			            		// Without a configured nick the host name is used, cut to its
			            		// first 32 characters; a configured nick is cut at its first
			            		// colon.
			            		nickNameForAgent = hostName;
								// restrict the nick to 32 characters
			            		if(nickNameForAgent.length() > 32)
				              			nickNameForAgent = nickNameForAgent.substring(0,32);
			            	} else {
				            	int i = strNick.indexOf(":");
				            	if(i != -1)
				            		nickNameForAgent= strNick.substring(0, i);
				            	else
				            		nickNameForAgent= strNick;		            	
			            	}
			            	timer.registerAgentOnTheManager(agentType, hostName, nickNameForAgent, uaid,CliEmuStatus);
			            }
                        threadSleep(sleepPeriod);
                        
                        // if the agent has not been monitored by the manager for the
            			// configured number of days, allow a longer sleep cycle
            			// to reduce the load on the manager
                        try{
							// The day threshold is read again on every wait; an unparsable value
							// falls back to 2.
							EgTesterInfo	testInfo = new EgTesterInfo(	local);
							String str=testInfo.getValueFor("AGENT_SETTINGS",	"IncreaseAgentSleepTimeAfter");
							sleepTimeIncreaseAfterDays=Integer.parseInt(str);
                        }catch(Exception e){
                        	//Error in fetching from config file
                        	sleepTimeIncreaseAfterDays=2;
                        }

						long firstStartTime=readAgentStartTime(agentStartTime);//Read Agent Start Time           			
            			
						// Past the threshold since the first recorded start, the backoff may grow
						// to an hour; before that it is capped at ten minutes, for example 400000
						// × 1.5 = 600000 stays at the cap.
						if ((lastConnectionTime - firstStartTime) >  (sleepTimeIncreaseAfterDays*EgConfigInfo.msecPerDay)) {
	                        // if time interval greater than specified days increase agent sleep cycle
							// to max an hour !!!!
	                        sleepPeriod = (long) (1.5 * sleepPeriod);
	                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
	                        	sleepPeriod = EgConfigInfo.msecPerHour;
	                        }
	                  } else {
	                        // not yet configured in the manager for that amount of time
	                        // increase max sleep time to 10min
				            sleepPeriod = (long) (1.5 * sleepPeriod);
						    if (sleepPeriod > 600000L) {
							    sleepPeriod = 600000L;
							}
	                  }
	                  totalSleepPeriod += sleepPeriod;
	                  // Addresses are refreshed after each wait so the next check sends the
	                  // current identity.
	                  checkIpAddress();
                  } else if (status < 0) {
                  	// with clustering support, return to the caller
                	if(EgInstallInfo.isClusterSupported) return status;
                        // Under clustering the failure is returned at once so the caller can try
                        // another manager.
                        logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
                        threadSleep(sleepPeriod);
                        totalSleepPeriod += sleepPeriod;
                        sleepPeriod = (long) (1.5 * sleepPeriod);
                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
                              sleepPeriod = EgConfigInfo.msecPerHour;
                        }
                        checkIpAddress();
                  } else if (status == 3) {
                        // An invalid UAID backs off like a lost connection but does not refresh
                        // the addresses.
                        logToErrorFile("ERROR", entity, "Invalid unique agent ID...");
                        threadSleep(sleepPeriod);
                        totalSleepPeriod += sleepPeriod;
                        sleepPeriod = (long) (1.5 * sleepPeriod);
                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
                              sleepPeriod = EgConfigInfo.msecPerHour;
                        }
                  } else {
                        break;
                  }
        	}
        else{
        	
        	// Desktop statuses 0, 2 and 3 are returned so the caller can exit; -1 backs off or
        	// returns under clustering.
        	status=validateDesktopAgent();
        	if(status==0){
        		logToErrorFile("ERROR", entity, "Invalid license!!!!, eG Desktop Agent is terminated");
        		return status;
        	}
        	if(status==2){
        		logToErrorFile("ERROR", entity, "Disallowed!!!!, eG Desktop Agent is terminated");
        		return status;
        	}
        	if(status==3){
        		logToErrorFile("ERROR", entity, "Could not allow automatically!!!!, eG Desktop Agent is terminated");;
        		return status;
        	}
        	//-1 means the desktop agent couldn't connect to the mgr
        	if(status==-1){
                  	// with clustering support, return to the caller; otherwise check again
                	if(EgInstallInfo.isClusterSupported) return status;
                        logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
                        threadSleep(sleepPeriod);
                        totalSleepPeriod += sleepPeriod;
                        sleepPeriod = (long) (1.5 * sleepPeriod);
                        if (sleepPeriod > EgConfigInfo.msecPerHour) {
                              sleepPeriod = EgConfigInfo.msecPerHour;
                        }
        	}
        	else{
        		break;
        	}
        }

        }
             
        // reinitialize sleep times
        sleepPeriod = com.eg.EgConfigInfo.initialSleepPeriod;
        // Leaving the loop always resets the backoff, so the next phase starts from the initial
        // period.
        totalSleepPeriod = 0;
        return status;
  }

  /**
   * Resets the backoff between startup phases so delays from one phase do not carry into the next.
   */
  private void reinitSleepTimes() {
      sleepPeriod = com.eg.EgConfigInfo.initialSleepPeriod;
      totalSleepPeriod = 0;
  }

  /**
   * Rechecks the license and records the connection time; only an incompatible version (0) ends
   * the process, and other statuses are ignored here.
   */
  private void checkLicense() {
      // recheck the license
      // also get the lastConnectionTime;
      int     status = timer.isValid(ipStr);
      lastConnectionTime = System.currentTimeMillis();
      if (status == 0) {
            logToErrorFile("ERROR", entity, "Incompatible product version! Please check your Product License...");
            System.exit(-1);
      }
  }

  // restart a particular test
  private void restartTester(String test, long diff) {
      // Nothing can be restarted before getTestInfo has built the test arrays.
      String threadName = null;
      if (testNames == null) {
            return;
      }

	  //check if diff is < 9 * measure period
	  //if so return
	  //if not then stop thread, remove from hashtable
	  //and go on to restart the thread
	  
	  if (testerForTest.containsKey(test)) {
	  	Object o = testerForTest.get(test);
	    EgTester e = (EgTester)o;
        // The tester is left alone unless diff reaches nine times its measurePeriod; with 300000
        // the cutoff is 2700000, compared directly with diff in milliseconds.
        int mp = e.measurePeriod;
	    if (diff < (9 * mp)) {
	    	return;
	    } else {
	    	//stop test here
	    	if (e.tests != null) {	    
	    		// Each test of the tester is stopped and cleared before the thread is interrupted.
	    		for (int i = 0; i < e.tests.length; i++) {
	    			if (e.tests[i] != null) {
	    				e.tests[i].stopTest();
	    				e.tests[i] = null;
	    			}
	    		}
	    		e.tests = null;
	    	}

	    	// Two rounds of interrupts; while the tester is inSync each round tries up to ten
	    	// times, pausing testerSuspendPeriod between tries, until inSync clears.
	    	for (int k = 0; k < 2; k++) {
	    		if (e.inSync) {
	    			for (int i = 0; i < 10; i++) {
	    				try { e.interrupt();	} catch(Exception ie) {}
	    				try {
	    					Thread.currentThread().sleep(testerSuspendPeriod);
	    				} catch(Exception ie) {}
	    				if (!e.inSync)	break;
	    			}
	    		} else {
	    			try { e.interrupt();	} catch(Exception ie) {}
	    			try {
	    				Thread.currentThread().sleep(testerSuspendPeriod);
	    			} catch(Exception ie) {}
	    		}
	    	}

            // The tester's sync entries are removed before the thread is stopped.
            EgTester.dataFileSync.remove(test);
            EgTester.threshFileSync.remove(test);

	    	//this has to be the last step !
	    	((Thread)o).stop();

	    }
	  }

	  
      // A new tester is built from the saved arguments and period; this also happens when no
      // tester was registered for the test.
      for (int i = 0; i < testNames.length; i++) {
      	if (testNames[i].equalsIgnoreCase(test)) {
            if (testModes[i].equalsIgnoreCase("java") ||
                testModes[i].equalsIgnoreCase("jre")) {
            	try {
            		threadName = new String(test);
           			Class c = Class.forName("unnamed." + testClasses[i]);
               		Class paramTypes[] = {Class.forName("java.lang.ThreadGroup"),
                                       Class.forName("java.lang.String"),
                                       Class.forName("unnamed.EgMainAgent"),
                                       Class.forName("java.lang.String"),
                                       Class.forName("java.lang.String"),
                                       Class.forName("java.lang.Long")};
                   	Constructor ctor = c.getConstructor(paramTypes);
                   	Long t = new Long(lperiod);
                   	Object arguments[] = {group, threadName, this, mgrIp,
                               				port, t};
                   	Object o = ctor.newInstance(arguments);
                   	testerForTest.put(test, o);
			

               		Class argsType[] = {Class.forName("[Ljava.lang.String;"),
                   	                    Class.forName("java.lang.Integer")};
               		Object objArgs[] = new Object[2];
               		// Uses the arguments and millisecond period that testGenerator stored for the
               		// test.
               		objArgs[0] = (Object[])argumentsForTest.get(test);
               		objArgs[1] = (Integer)measurePeriodForTest.get(test);
			
			    	System.out.println("Restarting .... " + test + " " + new Date());
					
	   			    try {
                   		c.getMethod("startTester", argsType).invoke(o, objArgs);
	   			    } catch (Exception ex) {
		   			    logToErrorFile("Warn", entity, ex.toString());
		   			    ex.printStackTrace();
	   			    }

                   	break;
 				} catch(Exception ex) {
					ex.printStackTrace();
				}
            }
		}
      }
        
  }

    /**
     * Replaces every occurrence of s_search from left to right: replace("a$sidb$sid", "$sid",
     * "orcl") gives "aorclborcl". s_search must not be empty, because an empty pattern always
     * matches at index 0 and the loop would not end.
     */
    public static String replace(String s,String s_search,String s_replace)
    {
       StringBuffer sb_tmp = new StringBuffer();

       while (s.indexOf(s_search) > -1)
       {
           sb_tmp.append(s.substring(0,s.indexOf(s_search)) + s_replace);
           s = s.substring(s.indexOf(s_search) + s_search.length(),s.length());
       }

       // Appends the rest after the last match, or the whole string when nothing matched.
       if (s.length() > 0) sb_tmp.append(s);

       return sb_tmp.toString();
    }

  /**
   * Returns the classpath with every .jar and .zip in dir appended if not already present,
   * duplicates removed and backslashes turned into "/". Returns null when dir is missing or empty.
   */
  private static String getClasspath(String dir, String classpath, String sep) {
	  
	  classpath = replace(classpath, "\\", "/");
	  dir = replace(dir, "\\", "/");
	  
	  File f = new File(dir);
	  // A directory that cannot be listed or has no entries gives null rather than the unchanged
	  // classpath.
	  String s[] = f.list();
	  if (s == null || s.length == 0)	return null;
	  ArrayList a = new ArrayList();
	  for (int i = 0; i < s.length; i++) {
		  if (s[i].endsWith(".jar") || s[i].endsWith(".zip")) {
			  String n = dir + "/" + s[i];
			  
			  if (!a.contains(n)) {
				  a.add(n);
			  }
		  }
	  }
	  
	  ArrayList c = new ArrayList();
	  // The existing entries keep their order; jars from dir follow in listing order.
	  StringTokenizer st = new StringTokenizer(classpath, sep);
	  while (st.hasMoreTokens()) {
		  String s1 = st.nextToken();
		  if (!c.contains(s1))
			  c.add(s1);
	  }
	  
	  for (int i = 0; i < a.size(); i++) {
		  if (!c.contains(a.get(i)))
			  c.add(a.get(i));
	  }
	  
	  String s2 = "";
	  for (int i = 0; i < c.size(); i++) {
		  s2 += c.get(i);
		  if (i < c.size() - 1)
			  s2 += sep;
	  }
	  
	  s2 = replace(s2, "\\", "/");

	  return s2;
  }


  /**
   * Enables SSL through EgSSL when sslFlag is "true". With highSecurity off, it also replaces the
   * default HTTPS socket factory and hostname verifier with ones built from MyX509TrustManager and
   * MyHostnameVerifier, which apply to every HttpsURLConnection created afterwards.
   */
  public void enableSSL() {
    if (sslFlag != null && sslFlag.equals("true")) {		
    	EgSSL egSSL = EgSSL.getInstance();
    	egSSL.enableSSL();

    	// If not in highSecurity mode allow all certificates !!!!!!!!
    	SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
    	SSLSocket sock = null;
    	if (!highSecurity) {
			try{
				// Create a trust manager that does not validate certificate chains
				X509TrustManager tm = new MyX509TrustManager();

				// Now put the trust manager into an array
				KeyManager km[] = null;
				TrustManager tma[] = {tm};

				// Now install the trust manager as the default for HTTPS connections
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(km, tma, new SecureRandom());
				SSLSocketFactory sf1 = sc.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(sf1);				 	
				HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
			}catch (Exception ee) {
				ee.printStackTrace();
			}			
		}          
    }
  } 
	 
  private void downloadNewClasses(){
  	int maxAttempts = 3;
  	long curTime = System.currentTimeMillis();
  	long diffTime = curTime - downloadTestUpdateTime;

  	// A quick check outside the lock skips the work when no download is requested and the interval
  	// has not passed.
  	if( (!needToDownload && (diffTime < downloadTestInterval) ))
		return;
  	// Nothing to download until tests are assigned.
  	if(testsToRun ==null || testsToRun.length<=0)
		return;
  	synchronized(downloadSync){
  		diffTime = curTime - downloadTestUpdateTime;
  		// Checked again under the lock; an interval-based download also needs a non-zero
  		// downloadTestUpdateTime, while a requested download always proceeds.
  		if(needToDownload || ( (diffTime >= downloadTestInterval) && (downloadTestUpdateTime != 0L ))){
			for(int i=0; i<maxAttempts; i++){
				// Up to three attempts; needToDownload clears only on success, so a failed request
				// is retried on the next call.
				if(downloadTest.download(testsToRun)){
					needToDownload = false;
					break;	
	  			}
	  		}
	  	}
	}
 }
 
 
	
 /**
  * Logs, sleeps sleepPeriod, adds it to the total, grows it by half up to one hour (40 minutes
  * becomes 60), and then refreshes the host addresses.
  */
 private void waitForManagerStartup() {
 	logToErrorFile("WARN", entity, "Manager could notbe contacted. Waiting ...");
 	// Manager may not be running
 	// let's wait.
 	threadSleep(sleepPeriod);
 	totalSleepPeriod += sleepPeriod;
 	sleepPeriod = (long) (sleepPeriod * 1.5);
 	if (sleepPeriod > EgConfigInfo.msecPerHour) {
 		sleepPeriod = EgConfigInfo.msecPerHour;
 	}
 	checkIpAddress();
 }
   
  /**
   * Returns the first-start time stored in agent/logs/eg_agentTime.ini; if none is stored, or
   * reading fails, it stores t and returns it. It returns 0 only if writing also fails.
   */
  private long readAgentStartTime(long t){
	  // Read the agent start time from eg_agentTime.ini
	  //If file DNE or value of key DNE then write curr time as AgentFirstStartTime
	  //else return the value of AgentFirstStartTime

	  long value=0;
	try{

		 IniFile agentTimeIni= new IniFile(EgInstallInfo.getInstallDir() +  
					"/agent/logs/eg_agentTime.ini");      
		  String line =	agentTimeIni.getValue("AGENT_STARTTIME", 
						"AgentFirstStartTime");
		  // A stored non-numeric value throws and falls through to the catch, which overwrites it
		  // with t.
		  if (line != null &&  line.trim().length() >0){
				  value = Long.parseLong(line);
		  } else{
			 agentTimeIni =new IniFile( EgInstallInfo.getInstallDir() + 
					"/agent/logs/eg_agentTime.ini",true);
			 
			 agentTimeIni.setValue( "AGENT_STARTTIME", "AgentFirstStartTime", 
					String.valueOf(t) );
			 agentTimeIni.saveFile();
		    value=t;
		  }
	}   catch(Exception e){
		try{
			IniFile agentTimeIni =new IniFile( EgInstallInfo.getInstallDir() + 
					"/agent/logs/eg_agentTime.ini",true);
			agentTimeIni.setValue( "AGENT_STARTTIME", "AgentFirstStartTime", 
					String.valueOf(t) );
			agentTimeIni.saveFile();
		   value=t;	  
		}
		catch(Exception e1){
			
		}
	}
	  return value;
  }     	  

  
  private ArrayList getParameterList(String str){

		String delimiter = " -";
			
//			 List of alternating keys and values
			  ArrayList aListResultant = new ArrayList();
			
			  String prevKey = "";
			// Start at the first '-'
			  str = str.substring(str.indexOf("-"));
			  
			  // Pieces are cut at each " -"; the final piece is handled after the loop.
			  int spaceHyphenIdx = str.indexOf(delimiter);

			  while(spaceHyphenIdx != -1){
			  // Take each piece between ' -'			
				  String cutString = str.substring(0,spaceHyphenIdx);
//				   if there is no space in the cutString then it is part of previous value
				  if(cutString.trim().indexOf(" ") == -1){
//				    Read the next piece till you find ' -'
					  String strPart1 = str.substring(cutString.length()+1);
					  // A bare flag with no value is joined with the next piece: "-flag -x 1 -y 2"
					  // gives ["-flag", "-x 1", "-y", "2"].
					  String strPart2 = strPart1.substring(0,strPart1.indexOf(delimiter));
					  cutString = cutString + " "+strPart2;
					  
					  spaceHyphenIdx = cutString.length();
				  }
				  // A quoted value may contain " -", so the cut is extended to the closing quote:
				  // "-args \"a -b\" -c 1" gives ["-args", "\"a -b\"", "-c", "1"].
				  if(cutString.indexOf("\"") != -1){
//				     Search for matching " from spaceHyphenIdx
					  String strAfterDoubleQuotes = str.substring(spaceHyphenIdx);
					  String remainingPiece = strAfterDoubleQuotes.substring(0,strAfterDoubleQuotes.indexOf("\"")+1);
					  cutString = cutString + remainingPiece;
					  
					  String key = cutString.substring(0,cutString.indexOf(" "));
					  String value = cutString.substring(cutString.indexOf(" ")+1);
					  
					  aListResultant.add(key.trim());
					  aListResultant.add(value.trim());
					  
					  String remainingString = strAfterDoubleQuotes.substring(strAfterDoubleQuotes.indexOf("\"")+1);
					  str = remainingString.trim();
					  if(str.length() == 0){
						  spaceHyphenIdx = -1;
//						Come out of while loop
					  }else{
						  spaceHyphenIdx = str.indexOf(delimiter);
					  }
				  }else{
					  // A piece starting "- " belongs to the previous value: "-range 1 - 5 -x 2"
					  // gives ["-range", "1 - 5", "-x", "2"]. The extended value is removed and
					  // appended again, so it keeps its position only when the previous key was
					  // the last one added.
					  if(cutString.startsWith("- ")){
						  int idx = aListResultant.indexOf(prevKey);
						  String strValue = (String)aListResultant.get(idx+1);
						  strValue = strValue + " "+cutString;
					//Remove the old value
						  aListResultant.remove(idx+1);
					// Add the modified value
						  aListResultant.add(strValue);
						  str = str.substring(cutString.length()+1);
					  }else{
						  String key = cutString.substring(0,cutString.indexOf(" "));
						  String value = cutString.substring(cutString.indexOf(" ")+1);
						  aListResultant.add(key.trim());
						  aListResultant.add(value.trim());
						  prevKey = key.trim();
						  str = str.substring(spaceHyphenIdx+1);

					  }
					  spaceHyphenIdx = str.indexOf(delimiter);
				  }
			  }// End of while loop
			  // The last piece is split at its first space, or appended to the previous value if
			  // it starts with "- ".
			  if(str.length()>0){
				  if(str.startsWith("- ")){
					  int idx = aListResultant.indexOf(prevKey);
					  String strValue = (String)aListResultant.get(idx+1);
					  strValue = strValue + " "+str;
//					Remove the old value
					  aListResultant.remove(idx+1);
//					Add the modified value
					  aListResultant.add(strValue);
				  }else{
//					For last value instead of parsing the '-' and adding the pieces
					  String lastKey = str.substring(0,str.indexOf(" "));
					  String lastValue = str.substring(str.indexOf(" ")+1);
					  aListResultant.add(lastKey.trim());
					  aListResultant.add(lastValue.trim());
				  }
			  }
			  return aListResultant;
	  }

  	/**
  	 * Builds a comma-separated list of unique host nicks, taking each entry up to its first colon
  	 * and skipping EgDummyHost entries: ["web1:7077", "EgDummyHost:0"] gives "web1".
  	 */
  	public String getUniqueNicks(){
  		String nicks = "";
		EgAgentInfo egagentInfo = new EgAgentInfo("agent");
		String comps[] = egagentInfo.getUniqueHosts(true);
		egagentInfo = null;
		if (comps != null){
			int len = comps.length;
			if (len > 0){
				String entry = null;
				for(int k = 0; k< len; k++){
					entry = comps[k];
					if (!entry.startsWith("EgDummyHost")){
						nicks += ","+entry.substring(0, entry.indexOf(":"));
					}
				}
			}
		}
		
		// Drops the leading comma added before the first nick.
		if(nicks !=null && nicks.startsWith(",")){
			nicks = nicks.substring(1);
		}
			
  		return nicks;
  	}
  	
	/**
	 * Downloads thresholds, infogroup and geo files again whenever the set of unique nicks differs
	 * from the cached one, updating the cache and download times.
	 */
	public void checkForDownloadThreshFile(){
		String agentNicks = getUniqueNicks();
		ArrayList curretUniqueNicks = new ArrayList();
		StringTokenizer st = new StringTokenizer(agentNicks, ",");
		while(st.hasMoreTokens()){
			curretUniqueNicks.add(st.nextToken());
		}
				
		//First check, are the unique nicks identified now and previously same ?
		int len = uniqueNicks.size();
		int len2 = curretUniqueNicks.size();
		// Equal sizes and containsAll mean the same set of nicks; any other case counts as a
		// change.
		if (len != len2 || (len == len2 && !uniqueNicks.containsAll(curretUniqueNicks))){
			// The cache is replaced before the downloads, so the requests send the new nicks as
			// TargetHosts.
			uniqueNicks = (ArrayList) curretUniqueNicks.clone();
			
			//If they differ, download the thresholds file from the manager
			getHttpFileFromMgr(configInfo.getThresholdsFile(remote), configInfo.getThresholdsFile(local));
			
			//Download the infogroup file from the manager
			getHttpFileFromMgr(configInfo.getInfoGroupFile(remote), configInfo.getInfoGroupFile(local));
			                       		  
			// Both times take the timestamp of whichever of the two downloads last succeeded.
			threshFileDownloadTime = lastMgrFileDownloadTime;
			infoGroupFileDownloadTime = lastMgrFileDownloadTime;

			// Get the geo file now
			getHttpFileFromMgr(configInfo.getGeoFile(remote), configInfo.getGeoFile(local));
			downloadGeoXmlFileTime = lastMgrFileDownloadTime;		
		}
	}

	/**
	 * Runs "which netstat" and sets isNetStatExistsOnLinux to false only when stderr has a line
	 * containing "no netstat in"; an exception leaves it true.
	 */
	public static void setNetStatExistsOnLinux(){
		boolean isNetStatExists = true;
		try{
			String cmd = "which netstat";
 			EgUtilities egutil = EgUtilities.createInstance();
 			ArrayList alList = egutil.getExecOutputLines(cmd);
 			// The exec helper returns stdout lines at index 0 and stderr lines at index 1; only
 			// stderr is examined.
 			if(alList != null && alList.size() >= 2){
 				ArrayList outList = (ArrayList) alList.get(0);
 				ArrayList errList = (ArrayList) alList.get(1);
 				if(errList != null && errList.size() > 0){
					int size = errList.size();
					for(int i=0; i<size; i++){
						String line = (String) errList.get(i);
 						if(line == null || line.trim().length() == 0){
 							continue;
 						}
						line = line.trim();
						if(line.indexOf("no netstat in") >= 0){
							isNetStatExists = false;
 							break;
						}
					}
				}
  			}
 		}catch(Exception e){
			isNetStatExists = true;
			e.printStackTrace();
		}
		isNetStatExistsOnLinux = isNetStatExists;
	}
} // EGMAIN AGENT
