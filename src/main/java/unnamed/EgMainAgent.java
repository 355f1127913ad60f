package unnamed;

import com.eg.EgDebugInfo;
import com.eg.EgJarFileLoader;
import com.eg.EgLangInfo;
import com.eg.EgMaintenanceInfo;
import com.eg.IPV6Helper;
import com.eg.IniFile;
import com.egurkha.util.EgJNIUtil;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EgMainAgent extends EgAgentCommon {
  //A Hashtable of hashes. where top level key is testername and value is hash of name:value
    public static Hashtable ht_TesterDetailHash = new Hashtable();
  
    /**
     * 900000 ms is 15 minutes.
     */
    public static long timeoutforVMusedpool = 900000;

    public static Hashtable ht_AgentSelfTestInfo = new Hashtable();
    
    public static boolean is_eGAgentMonitoringEnabled = false;
    
    public static Hashtable ht_TotalTimeHash = new Hashtable();
    public static Hashtable ht_FinalTotalTimeHash = new Hashtable();
    public static long egAgentPerfThreadTime = 900000;
    
    public static Hashtable ht_SleepStartTimeHash = new Hashtable(); //<key,SleepStartTime>
    public static Hashtable ht_TotalSleepTimeHash = new Hashtable(); //<key,TotalSleepTime>
    public static Hashtable ht_FinalTotalSleepTimeHash = new Hashtable();
    
    
    public static boolean isComputeForAllTest = false;
    
    public static boolean esxnetwork_reportDelta = false;
    
    public static String syncMgrUpload = new String("kimu");
    public static int evtCount = 250;
    
    public static boolean allowHashInDesc = false;
    
    public static boolean useSpaceInDescriptor = false;
    
    /**
     * 3600000 ms is one hour.
     */
    public static long workingVmIpCachePeriod = 3600000; //time to rediscover working ip addresses of vm
    public static long maxParalleleGRemote = 10;
    public static boolean runNbtTest = false;
    
    public static long netstatCacheTime = 10000;
    public long nextRouteTime = 0;
    public boolean debug = 
        EgDebugInfo.getAgentdebug();
    public static EgMainAgent me = null;
    public static String downloadSync = "down";
    public static String controlSync = "ctrl";
    public static String testFileSync = "tests";
    public ArrayList runningThread = new ArrayList();
    public ArrayList deleteThread = new ArrayList();
    public int runningTesters = 0;
    public String measHosts = "";
    public static boolean controlMode = false;
    
    // proxy support for agents
    public static  boolean isProxySet = false;
    public static  boolean isAuthenticationRequired = false;
    public static  String proxyHost = null;
    public static  String proxyPort = null;
    public static  String proxyUsername = null;
    public static  String proxyPassword = null;

    // encrypted passwords in the agent properties
    public static  boolean isEncryptionRequired = false;

    public long lastErrorFileChangeTime = 0;

    public static boolean insideViewDebugs=false;
    public static boolean vcClusterReservation=false;


    // AES support for cscript query compression
     public static  boolean aesEncrypt = false;
    
public long sleepPeriod;
public long totalSleepPeriod = 0;
public long lastConnectionTime;
public static String encodeString;
    public boolean highSecurity = false;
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
    public String remote = "manager";
    public String entity = "EgMainAgent";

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

    public String[] testsToRun;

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

    public DownloadTest downloadTest;
    public long downloadTestUpdateTime;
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
    
    public String idDigestStr = null;
    
    // control file delay time
    public static long cfDelayTime = 900000;
    
	ThreadGroup group = new ThreadGroup("EgTests");
    /**
     * sleep period (speriod) and log period(lperiod)
     */
    private long speriod;
    private long lperiod;

    /**
     * set true if we have started thresholding
     */
    private boolean startedThresholding = false;

    /**
     * threshold data
     */
    public Thresholder thresholder;
    
    public TestInfoThread testInfoThread;

    /**
     * names of files where we keep some important local info
     */
    private String agent_File;
    private String agent_TempFile;
    public String[] configFile;
    public String testInfoFile;

    /**
     * time at which some files were last updated
     */

    public long[] configUpdateTime;
    public long testInfoFileUpdateTime;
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
    public long testerSuspendPeriod = 500;
    public long threshFileDownloadTime = 0;
    public long infoGroupFileDownloadTime = 0;

    /**
     * last time each test was measured
     */
    public Hashtable lastUpdateForTest = new Hashtable();

    public Hashtable testerForTest = new Hashtable();

    /**
     * agent timer to do regular work
     */
    public EgAgentTimer timer;

    private long lastTimerUpdate = 0;
    private long lastEncryptUpdate = 0;

    public String osType = "";

    public static Hashtable ddHash = new Hashtable();

    public static String managerIp="";
    public static String managerPort="";
    public static boolean ddEnabled = false;
    public static int normalFreq = 0;
    public static int badFreq = 0;
    public static boolean badFlag = false;
    public String ddMode = "";
    public long lastDDUpdate = 0;
    private boolean useNick = false;
    private String nickName = null;

	private String[] allNicks = null;
public static String sslFlag = null;
 
    public static EgMgrUpload mgrUpload=null;

    private long downloadTestInterval = 0;
    public static boolean isExternalAgent = false;
    public static Boolean synch = new Boolean(true);
    public static boolean startedMainAgent = false;
    private static EgCorrectiveScriptDownloader correctiveScriptDownloader = null; //Used for Corrective Script by CSDownloader thread
    public static EgMaintenanceInfo maintenancePeriod = null;//Used for Corrective Script by CSDownloader thread for
    
    private static ArrayList perfObjs = new ArrayList();
    private static ArrayList perfCounters = new ArrayList();
    
    public int maxRemoteTestThreads = 1;
    public long remoteTimeout = 10;
    public int maxDiscCount = 3;
    public static long maxLineCount = 3000;
    public static long ddMaxLineSize = 1000000;
    /**
     * 5242880 bytes is 5 × 1024 × 1024, or 5 MB.
     */
    public static long ddMaxSizePerFile = 5242880;
    public static long agentMaxBurst = 50;

    public long downloadMgrConfigFileTime;

    AgentClusterHelper helper = null;
    
    private boolean doPerfmonCheck = true;
    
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
     	 * This stays -1 until main assigns the local processor count.
     	 */
     	public static int numProcessors = -1;
    	private static Hashtable remoteProcessors = new Hashtable(); // remote #proc cache
    	private static Hashtable lastCheckTime = new Hashtable(); // remote #proc cache:last check time
    	private static long maxCheckTime =  -1;

        private boolean maxSleepSet = false;

    // tests which don't have thresholds set
    public static ArrayList noThresholdTests = new ArrayList();
    
       private static boolean _isDesktopAgent = false;
	
	   private EgDesktopAgent desktopAgent = null;


       public static boolean isDesktopAgent() {
    	   
    	   return _isDesktopAgent;
    	   
       }
       
       private long lastTimeDesktopRequest = 0l;
     

       public static ArrayList winpcapTests = new ArrayList();
       
       
       public static boolean isRunningWinpcap = false;  

       public static long winpCapRestart = 0;

    public static long agentStartTime = System.currentTimeMillis();


       public static boolean isRemoteAgent = false;


    public static boolean remoteAgentXmxChangeRequired = false;
    public static int xmxAllocationPercentageFromFreememory=75;//75% of total agent freememory for java heap

    public static boolean vSphereFailureRestartRequired = false;
    /**
     * 3600000 ms is one hour.
     */
    public static long vSphereFailureRestartTime = 3600000;

    public static boolean vmConnPoolUseUsedPool = false;


    private UploadAgentInfo uploadAgentInfo =null;//For uploading java Thread info to Manager
    private boolean writeAgentConfig = false;
    
    public static int maxRdpClientThreads = 0;
    public static int maxIcaClientThreads = 0;
    public static long maxTimer = 0;

        public static long getCpuExecMemory = 256;

       private static String javaver = System.getProperty("java.version");

       public static String strCScriptOptionalParamters ="";

       public static boolean bUseJavaSshForRemoteAgent = false;

       public static boolean bReportVmNameInLowerCase = false;

       public static long TIME_OUT_JavaSsh = 60;
    public static long TIME_OUT_UPTIME = 3600;
    public static long TIME_OUT_VmAPI = 120;
    /**
     * 1800000 ms is 30 minutes.
     */
    public static long TIME_OUT_VmConnPool = 1800000;

       public static long TIME_OUT_EsxHealthCheck = 1800;
       public static String Xmx_Value = "256M";

        public static int[] Ssh_Port = {22};

    public static boolean bRefreshEsxDatastore = true;
    public static ArrayList al_VMDiskSizeNames = new ArrayList();
    public static String Ssh_key_file_location="none";
    public static long TIME_OUT_BrokenVm = 20000;
    /**
     * 600000 ms is 10 minutes.
     */
    public static long FailedVmCachePeriod = 600000;
    public static long VmConnPoolWaitTime = 60000;
    public static boolean setProxyForAllAgentCommunication = false;
    public static boolean isInsideviewEnabled = true;
    public static boolean isReportVmWithoutUserName = true;
    public static boolean isToResetHardwareForESX = true;
    /**
     * 1800000 ms is 30 minutes.
     */
    public static long timeToResetHardwarESX=1800000;
    public static long maxVmConns = 20;
    public static long maxConCurrVmConns = 0;
    public static long WmiInsideViewPort= 60001;

/**
 * This is a plain string comparison, not a numeric one. For example, both "1.8.0_292" and "17"
 * compare greater than or equal to "1.5".
 */
public static boolean java15Version = (System.getProperty("java.version").compareTo("1.5")>=0)?true:false;
    public static EgVmAgentThread VmAgentUpgThread = null;

      public static boolean useShellForRemoteWindows = false;
      private int sleepTimeIncreaseAfterDays = 2;

public static boolean isDDB4Measure = true;
public static long measureTimeOutForDD = 60000;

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

/**
 * 4320000 ms is 72 minutes.
 */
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
    private static long agentDelayStartTime = 0;


    public static String uaid = null;
	
	public static int vmAgentRequestTimeout = 10000;
	
	public static boolean isToCopyInsideViewExeToVms = true;
    
    public static long vcOutStandTaskTimeout = 1800000;  //vCenter outstanding task timeout
    
    public static boolean isShowProcessDesc = false ;

    public static Hashtable processNameDescHash = new Hashtable();

	public static boolean hasChgMgrIPorDNSRestartRequired = false;
 	/**
 	 * 600000 ms is 10 minutes.
 	 */
 	public static long hasChgMgrIPorDNSRestartRequiredTime= 600000;
    
    private static String geoFileName =  EgInstallInfo.getInstallDir()  + "/agent/config/eg_geomapxml.ini";
    private static String geoLocalFileName =  EgInstallInfo.getInstallDir()  + "/agent/config/eg_geolocalmapxml.ini";
    IniFile egGeoIni = new IniFile(geoFileName);
    
    
    public static ArrayList<String> msmtTimeAfterTestExecution = new ArrayList<String>();
    
    public static String mgrModel = "enterprise"; 
    
    public static int snmpRetries = 0;

    public static ArrayList uniqueNicks =  new ArrayList();

	public static boolean jvmBlockedThreadRestartRequired = false;

	public static int maxJvmThreadBlockedCount = -1;	

    String fileSeparator = System.getProperty("file.separator");

    public static boolean isNetStatExistsOnLinux = true;

    /**
     * Returns an empty string when the local host cannot be resolved, so callers get "" rather
     * than null or an exception.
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


    public String getFullyQualifiedDomainName() {

        String strFqdn;

        try {
            // When reverse lookup fails, getCanonicalHostName returns the address in textual form,
            // which is why the result is checked for IPv4 and IPv6 literals below.
            strFqdn = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e) {
            strFqdn = "";
        }


        // an IP address is not a domain name
        if (strFqdn !=null && strFqdn.length() >0) {

            boolean isIPV4 = IPV6Helper.validateIPV4(strFqdn);
            boolean isIPV6 = IPV6Helper.validateIPV6(strFqdn);
            // A bare IP literal is reported as "", so callers see either a real name or an empty
            // string, never null.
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

		if(args == null || args.length < 5) {
			return false;
		}
		
		File dirCheck = new File(args[5]);
		if(dirCheck.exists() ==  true) {
			
			// The system property and EgInstallInfo are both set to the same path, and this
			// happens only when that path exists.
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

		// Remote processor counts are cached per nbtName for one hour. A host checked at minute 0
		// is answered from the cache until minute 59 and is discovered again from minute 60.
		long cur = System.currentTimeMillis();

		Long last = (Long) lastCheckTime.get(nbtName);

		// A timestamp is only ever stored together with a count, so a non-null time means
		// remoteProcessors also holds an entry for this host.
		if (last != null) {
			long ll = last.longValue();
			if ((cur - ll) < EgConfigInfo.msecPerHour) {
				Integer i = (Integer) remoteProcessors.get(nbtName);
				return i.intValue();
			}
		}

		String[] s = EgJNIUtil.discoverPdhInstances(EgLangInfo.getPerfmonObject("Processor"), nbtName);

		// When discovery yields nothing, the last known count is reused, or 1 if this host has
		// never been discovered. The result is therefore always at least 1 and is safe to divide
		// by.
		if (s == null || s.length == 0) {
			if (last != null) {
				Integer i = (Integer) remoteProcessors.get(nbtName);
				return i.intValue();
			} else {
				return 1;
			}
		}

		// The time is stamped only after a successful discovery. A failed attempt leaves the old
		// stamp, so every later call retries discovery until one succeeds.
		remoteProcessors.put(nbtName, new Integer(s.length));
		lastCheckTime.put(nbtName, new Long(cur));

		return s.length;
	}
	

	/**
	 * This only clamps values above 100. Negative or NaN input is returned unchanged, and the
	 * clamp is skipped entirely when capCpu100 is off.
	 */
	public static double checkCpuCap(double cpu) {
		if (capCpu100 && (cpu > 100.0)) cpu = 100.0;
		return cpu;
	}
	
	public static double reportCpu(double cpu) {
		return reportCpu(cpu, false);
	}
	
	/**
	 * The value is divided only when both the caller's flag and the global divideNumProcessors are
	 * set. For example, 380 with 4 processors gives 95, while 480 gives 120, which is clamped to
	 * 100 when capCpu100 is set.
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
    * This is the same as the local variant, but the divisor is the remote host's cached processor
    * count. With the flag set and division enabled, this may trigger a discovery call.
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
	 * The install directory must be set first, because the processor count, IPv6 separators and
	 * jar loading below all come after it.
	 */
	public static void main(String[] args) {
			boolean b = setInstallInfo(args);
			numProcessors =EgInstallInfo.numProcessors();
	    	
	        // IPv6 support
	        ip_sep = EgInstallInfo.ipV6Sep;
	        ipV6Identifier = EgInstallInfo.ipV6Identifier;
	        
	        maxCheckTime =  EgConfigInfo.msecPerHour;
	        // This sets a 15-minute sleep step, used both for the startup delay and for the
	        // half-day wait loop.
	        maxSleep = EgConfigInfo.msecPerMin * 15L;
	        defaultMaxSleep = EgConfigInfo.msecPerMin * 15L;

			// load the agent jar file at the beginning
            new EgJarFileLoader("agent");
			
			EgMainAgent e;
			// The agent is built before the install-directory check because logging the failure
			// needs this instance.
			e = new   EgMainAgent(args);


			if (b == false) {
				e.logToErrorFile("ERROR", e.entity, "Install directory "+args[5] + " is not a valid Directory");
				System.exit(-1);
			}
			// These are created only after the install directory is confirmed. The downloader
			// handle returned by getCorrectiveScriptDownloaderHandle stays null until this point.
			maintenancePeriod = new EgMaintenanceInfo("agent");   //init singleton object
	        correctiveScriptDownloader = new EgCorrectiveScriptDownloader();

			// The first download waits 30 minutes. It sleeps in steps of maxSleep, each capped at
			// 30 minutes, so with a 15-minute maxSleep this is two sleeps.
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
                // The requested step is counted whether or not the sleep was interrupted. An
                // interrupted sleep therefore shortens the real wait instead of repeating the
                // step.
                tot1 = tot1 + sleepVal;
            } // WHILE
			
			// This loop never exits. Every exception from a download is swallowed so that the next
			// cycle still runs.
			while (true) {
				
				try {   

				System.out.println("***************  EGMAIN AGENT **********************");
				
                System.out.println("downloadRecentScripts");
                
                correctiveScriptDownloader.downloadRecentScripts(); // download corrective scripts every half day

                // Downloads run about every half day: with a 15-minute step, that is 48 sleeps
                // between calls. Elapsed time is counted in requested sleep time, not measured
                // clock time.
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
        newIps = getIpAddressesOfHost();
        // A null or empty address list leaves ipAddresses, ipStr, ipList and the nick fields
        // exactly as they were.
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
            // ipList holds the addresses only. It is taken before the nick or host name is
            // appended.
            ipList = ipStr;
            String[] a = null;
            EgNick nick = new EgNick(a);
            nickName = nick.getNick();
            useNick = false;
            // The name slot uses the nick first, then the host name, then a single space, so the
            // string always ends with a separator followed by a non-empty name.
            if (nickName != null && !nickName.equals("")) {
                ipStr = ipStr + ip_sep + nickName;
                useNick = true;
                // A nick may hold several names separated by ip_sep, and each becomes one entry in
                // allNicks. allNicks is replaced only here, so it keeps its old value when no nick
                // is set.
                StringTokenizer nickTokens = new StringTokenizer(nickName, ip_sep);
                allNicks = new String[nickTokens.countTokens()];
                for (int m = 0; m < allNicks.length; m++) {
                    allNicks[m] = nickTokens.nextToken();
                }
            } else if (hostName != null && !hostName.equals("")) {
                ipStr = ipStr + ip_sep + hostName;
            } else {
                ipStr = ipStr + ip_sep + " ";
            }
            // The IPv6 identifier is prefixed last, after the name has been appended.
            ipStr = ipV6Identifier + ipStr;
            idDigestStr = generateMD(ipAddresses[0]);
        }
    }

} // EGMAIN AGENT
