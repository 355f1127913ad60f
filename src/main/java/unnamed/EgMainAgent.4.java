package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.EgDebugInfo;
import com.eg.EgMaintenanceInfo;
import com.eg.EgManagerInfo;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Main agent process: fetches configuration from the manager, keeps clock and settings in step
 * with it, and starts and supervises the tester threads.
 */
public class EgMainAgent extends EgAgentCommon {
	public static long timeoutforVMusedpool=15*60*1000;
	public static long egAgentPerfThreadTime=15*60*1000;
	public static boolean isComputeForAllTest=false;
	public static boolean esxnetwork_reportDelta=false;
	public static int evtCount=250;
	public static boolean allowHashInDesc = false;
	public static boolean useSpaceInDescriptor = false;
	public static long workingVmIpCachePeriod = 60*60*1000;//cache period
	public static long maxParalleleGRemote = 10;
	public static boolean runNbtTest = false;
	public static long netstatCacheTime = 10*1000;
    
	public long nextRouteTime = 0;
	public boolean debug=EgDebugInfo.getAgentdebug();
	public int runningTesters=0; 
	public static boolean isProxySet=false;
	public static String proxyHost;
	public static String proxyPort;
	public static boolean isEncryptionRequired=false;
	public long lastErrorFileChangeTime=0;
	public static boolean insideViewDebugs = false;
	public static boolean vcClusterReservation = false;
	public static boolean aesEncrypt = false;
	public long lastConnectionTime;	
	public long lastVirtualReported=0;
	public String ipList;
	public com.eg.EgConfigInfo configInfo;
	public String local="agent";
	public String remote="manager";
	public String entity="EgMainAgent";
	private String whoami=local;
	public static String mgrIp;
	public static String port = "8080";
	private String egAgentTempConfigFile; 
	public static long maxDDLength = 200000;
	private boolean threadsRunning=false;
	public  DownloadTest downloadTest;
	public  long downloadTestFileTime;
	public  long downloadAPMFileTime;
	public  long downloadAutoUpgradeFileTime;
	public  long downloadWebServiceFileTime;
	public  long downloadDiscoveryHelperFileTime;
	public  long downloadExcaliburFileTime;
	public  long downloadGeoXmlFileTime;
	public  long downloadservicsFileTime;
    
	public String hostName=getHostName();
	public static String[] ipAddresses; 
	public static long cfDelayTime = 15*60*1000;
	private long speriod;
    private long lperiod;
	public TestInfoThread  testInfoThread;
	private String agent_File; 
	private String agent_TempFile;
	public String [] configFile;
	public long lastMgrFileDownloadTime;
	public long lastUpdateTime;
	public ArrayList filesToUpdate=new ArrayList();
	public long aggFileDownloadTime=0;
	public long compositeFileDownloadTime=0;
	public long dbFileDownloadTime=0;	
	public long testerSuspendPeriod=500;
	public long threshFileDownloadTime=0;
	public long infoGroupFileDownloadTime=0;
	public Hashtable lastUpdateForTest = new Hashtable();
	public EgAgentTimer timer;
	private long lastTimerUpdate=0;
	private long lastEncryptUpdate=0;
	public static String managerIp="";
	public static String managerPort="";
	public static boolean ddEnabled=false;
	public static int normalFreq=0;
	public static int badFreq=0;
	public static boolean badFlag=false;
	public String ddMode="";
	public long lastDDUpdate=0;
	public static boolean startedMainAgent=false;
	public static EgMaintenanceInfo maintenancePeriod=null;
	public static long maxLineCount = 3000;
	public static long ddMaxLineSize = 1000000;
	public static long ddMaxSizePerFile = 5242880;
	public static long agentMaxBurst = 50;
	AgentClusterHelper helper = null;
	public static boolean CtxXpUser=false;
	public static boolean TermUser=false;
	public static boolean isVmwareExecForInternalAgent =false;
	public static boolean isVmwareExecForAgentless =false;
	public static boolean isReportClusterPerformance =true;
	
	public static ArrayList noThresholdTests = new ArrayList();
	
	
	private static boolean _isDesktopAgent = false;
	private long lastTimeDesktopRequest = 0;
	public static ArrayList winpcapTests = new ArrayList();
	public static long winpCapRestart = 0;
	public static boolean isRemoteAgent = false;
	public static boolean remoteAgentXmxChangeRequired = false;
	public static int xmxAllocationPercentageFromFreememory = 75;
	public static boolean vSphereFailureRestartRequired = false;
	public static long vSphereFailureRestartTime = 1000*60*60;
	public static boolean vmConnPoolUseUsedPool = false;
	private UploadAgentInfo uploadAgentInfo = null;
	private boolean writeAgentConfig = false;
	public static int maxRdpClientThreads = 0;
	public static int maxIcaClientThreads = 0;
	
	//READ the maximum time difference acceptable between manager and agent.
	public static long maxTimer=0;
	
	public static String strCScriptOptionalParamters="";
	
	//use JavaSSH for remote agent
	public static boolean bUseJavaSshForRemoteAgent = false; 
	public static boolean bReportVmNameInLowerCase = false;
	public static long TIME_OUT_JavaSsh = 60;
	public static long TIME_OUT_UPTIME = 60*60;
	public static long TIME_OUT_VmAPI = 60*2;
	public static long TIME_OUT_VmConnPool = 30*60*1000; // 30 minutes by default
	public static long TIME_OUT_EsxHealthCheck =30*60; 
	public static String Xmx_Value = "256M";

	/**
	 * Downloads the mandatory manager files in a fixed order, blocking until each arrives. Then it
	 * applies settings and polls forever, rereading tester settings and handling queued
	 * config-file updates.
	 */
	@Override
	public void run() {
		boolean first=true;
		long lastAgentUpdate=0,currentTime;
		long lastMaintenanceFileUpdate=0;
		long maintainSleep=EgConfigInfo.msecPerHour*6;
		
		try {
			// Two temp files are created only to reserve unique names in tmpDir. The agent cannot
			// continue without them and exits.
			File dir=new File(com.eg.EgConfigInfo.tmpDir);
			File f = File.createTempFile("Eg_",".ini",dir); 
			agent_File= f.getAbsolutePath();
			f = File.createTempFile("Eg_",".ini",dir); 
			agent_TempFile = f.getAbsolutePath();
		}catch(Exception e) {
			logToErrorFile("ERROR",entity," Failed to create temp file ");
			System.exit(-1);
		}
		// Only the generated paths are kept; the files are removed so later steps begin without
		// them.
		removeFile(egAgentTempConfigFile);
		removeFile(agent_TempFile);
		removeFile(agent_File);
		
		// The db file must arrive before anything else, and startup blocks here until it does. In
		// cluster mode a failed try switches manager and retries without waiting. Only when no
		// switch happens does it wait for the manager.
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
		// The || chain stops at the first failed download. The retry then starts again from the
		// thresholds file, so files already fetched in that round are downloaded again. In cluster
		// mode a manager switch retries at once; otherwise the loop waits for the manager first.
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
		// Built only after the maintenance periods file is on disk.
		maintenancePeriod = new EgMaintenanceInfo("agent");
		// These downloads are optional; their results are ignored and startup goes on.
		getHttpFileFromMgr(configInfo.getWebServiceFile(remote),configInfo.getWebServiceFile(local));
		getHttpFileFromMgr(configInfo.getDiscoveryHelperFile(remote),configInfo.getDiscoveryHelperFile(local));
	     // These three times take whatever lastMgrFileDownloadTime holds at this point, not the
	     // time of their own files.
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
            // AgentDelayedStartTime is in seconds; 120 gives a 120,000 ms sleep. A non-numeric
            // value parses to 0, meaning no delay. Any failure reading the file also leaves the
            // delay at 0.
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
        // This clock sync runs only after a configured delay. With a manager to report to, each
        // failed sync switches manager and waits only when no switch occurred. Without one, it
        // waits between tries. Either way it loops until the sync succeeds.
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
        
		// Set only after every mandatory file has been downloaded.
		startedMainAgent = true;

		testInfoThread  = new TestInfoThread(this);
		testInfoThread.start();
		
		downloadTest = new DownloadTest(this);
		downloadTest.reset();
		// All periodic download clocks start from the same moment, so their first refresh is
		// measured from here.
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
		
		// At startup the mode must have exactly two comma-separated numbers, normal then bad
		// frequency. Any other count only logs a warning and leaves the frequencies unchanged. A
		// normal frequency of 0 sets badFlag; for example, "0,5" gives normalFreq 0, badFreq 5 and
		// badFlag true.
		if(ddEnabled) {
			managerIp=mgrIp;
    		managerPort=port;
		
			long currentTime1=System.currentTimeMillis();
			lastDDUpdate=currentTime1;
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
		

    	getTestInfo();	   	
    	// The proxy is applied only when a proxy is set and the settings ask for it on all agent
    	// communication.
    	if(isProxySet && setProxyForAllAgentCommunication){
    		setProxy(proxyHost,proxyPort);
    	}
    	boolean ret = false;
	    boolean updateAgentsFile=true;
	    boolean updateTopologyFile = true;
	
	    com.eg.EgTesterInfo egt = null;
	    //polling for events infinitely
	    String error_log = EgInstallInfo.getInstallDir() +  "/agent/logs/error_log";
	    
	    while(true) {
	    	//check and upload agent info
	    	if (writeAgentConfig){
	    		boolean b = uploadAgentInfo.upload();
	    		if (b){
	    			writeAgentConfig = false;
	    		}
	    	}
	    	currentTime=System.currentTimeMillis();	    	
	    	downloadNewClasses();
	    	
	    	//Check the error_log file size and do rename if required
	    	File ff = new File(error_log);
	    	// Size-based rotation at 5,000,000 bytes. It also restarts the 7-day rotation clock.
	    	if(ff.exists() && ff.length()>=5000000) {
	    		EgInstallInfo.fileRename(error_log,error_log+".1");
	    		lastErrorFileChangeTime=currentTime;
	    		logToErrorFile("INFO",entity,"error_log recreated at "+new java.util.Date());
	    	}
	    	ff = null;
	    	
	      	// Tester settings are reread on every pass, so changed values apply without a restart.
	      	// Several are unit-converted below.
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
    		// The multiplier converts days to ms, and the cast drops any fraction of a ms; 0.5
    		// gives 43,200,000.
    		winpCapRestart = (long)(egt.getWinpcapRestart()  * EgConfigInfo.msecPerDay);
    		isVmwareExecForInternalAgent=egt.isVmwareExecForInternalAgent();
    		isReportClusterPerformance=egt.isReportClusterPerformance();
    		isVmwareExecForAgentless=egt.isVmwareExecForRemoteAgent();
    		isToCopyInsideViewExeToVms = egt.isToCopyInsideViewExeToVms();
	    	vcOutStandTaskTimeout= egt.getVCOutStandingTaskMaxTime();
	    	maxRdpClientThreads = egt.getMaxRdpClientThreads();
	    	maxIcaClientThreads = egt.getMaxIcaClientThreads();
	    	maxDDLength = egt.getMaxDDLength();
	    	// Seconds to ms: 10 gives 10000.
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
	    	
	    	// The same flag is copied into the static fields of the discovery helper and the
	    	// utilities so they match this agent.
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
	    	// Seconds to ms: 1800 gives 1,800,000.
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
	     
	    	// maxTimer is in seconds and the time difference is divided by 1000 to match. For
	    	// example, maxTimer 300 with a 400,000 ms difference gives 400 > 300, and the agent
	    	// exits. A value of 0 disables the check.
	    	if(maxTimer > 0){
	    		long timeDiff = Math.abs(EgDateInfo.getTimeDiff())/1000;
				if (timeDiff > maxTimer){					
					System.out.println("OOps!! Agent failed to get valid time from eG Manager!!!!");				
					System.exit(0);
				}
			}		    	
	    	// Route correlation runs only when the tester settings enable network correlation. The
	    	// EgAgentRoute object is not kept.
	    	if ((currentTime >= nextRouteTime)){
	    		boolean networkCorrelation = false;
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

	    	// This runs hourly: it resyncs the clock, repeats the skew check, then looks for
	    	// stalled testers. Entries of 0 mark tests with no running tester and are skipped. Any
	    	// other entry older than 30 minutes restarts its tester; for example, one last updated
	    	// 40 min ago gives 2,400,000 >= 1,800,000 ms.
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
		    				if((l != null) && (l.longValue() == 0))//means tester not running for this test
		    						continue;
		    				long diff = currentTime - l.longValue();
		    				if(diff >= towHalfHours) {
		    					restartTester(key,diff);
		    				}
		    			}
	    			}
	     }
	    	
	     // getNextPeriod gets the bounds 1.5 and 0.5 days, that is 129,600,000 and 43,200,000 ms.
	     // The license is checked once the time since the last connection reaches the returned
	     // period.
	     double upperLimit = 1.5;
	     double lowerLimit =0.5;
	     
	     long randomDiff = getNextPeriod(upperLimit * com.eg.EgConfigInfo.msecPerDay, lowerLimit*com.eg.EgConfigInfo.msecPerDay);
	     if(currentTime-lastConnectionTime>= randomDiff) {
	     	checkLicense();
	     }
	     
	     //Change the error_log name every 7 days	    
	    	if((currentTime-lastErrorFileChangeTime) >= (7*com.eg.EgConfigInfo.msecPerDay)) {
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
	    		isEncryptionRequired=timer.getEncryption();
	    		lastEncryptUpdate=currentTime;
	    	}
	    	
	    	//Each day update detailed diagnosis settings
	    	if((currentTime-lastDDUpdate >= com.eg.EgConfigInfo.msecPerDay)) {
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
	    		timer.sendVirtualInfo(ipList, configInfo);
	    		lastVirtualReported=currentTime;
	    	}
	    	// When nothing is queued the pass ends here with a sleep of lperiod.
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
				filesToUpdate= new ArrayList();
			}
	    	//If Files are not updated then continue
	    	if(!updateAgentsFile && !updateTopologyFile) {
	    		threadSleep(lperiod,maintainSleep);
		    	continue;
		    }
	      
	    	//Get the Topology File 
	    	if(updateTopologyFile) {
	    		ret = getNewTopologyFile();
	    		if(ret) {
	    			updateTopologyFile = false;
	    		}
	    	}
	    	if(!updateAgentsFile) {
	    		threadSleep(lperiod,maintainSleep);
	    		continue;
	     	}
	     	currentTime = System.currentTimeMillis();
	    	
	    	//Check if enough time period has elapsed since the last download
	    	if((currentTime - lastAgentUpdate) < speriod) {
		    	threadSleep((lastAgentUpdate+speriod-currentTime),maintainSleep);
	    		continue;
	    	}
	    	        	        	
	    	// Each attempt writes to a fresh temp file in tmpDir. If one cannot be created, the
	    	// agent exits.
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
	       	removeFile(egAgentTempConfigFile);
	       	
	       	if (!threadsRunning) {
				File agentFile=new File(configInfo.getAgentsFile(local));
					if (agentFile.exists()) {       		
		       		processSectionForThisAgent(hostName, ipAddresses);
		       		if (runningTesters <= 0) {
		       			// Requeueing both config files makes the next pass repeat the download.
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
	       			filesToUpdate.add(configFile[1]);
	       			filesToUpdate.add(configFile[0]);
	       			threadSleep(speriod,maintainSleep);    	    			
					continue;    	    		
	    	      	}
	       	}
	       	else {
	       		threadSleep(lperiod,maintainSleep);    	    			
	    	  	continue;
	       	}	       	       	       
			}
			// The download succeeded, so no further agents-file update is pending.
			updateAgentsFile = false;   	  
			//Check updated agent file has sections for this agent
			processAgentsFile(egAgentTempConfigFile);
			
			com.eg.EgTesterInfo testerInfo = new com.eg.EgTesterInfo(whoami);
			boolean isCloudInfra = testerInfo.isAgentInstalledInCloudInfra();
	
			// On the first successful load the file is installed without comparison, and this
			// agent's sections are processed.
			if (!threadsRunning) {       			
				EgInstallInfo.fileRename(egAgentTempConfigFile,configInfo.getAgentsFile(local));	
				if(isCloudInfra) {
	   					EgCloudAgentCheck eGCloudCheck  = new EgCloudAgentCheck(this);                			
	   					eGCloudCheck.checkCloudAndUpdate();
	   			}
				//Check for sections specific to this agent				
				processSectionForThisAgent(hostName, ipAddresses);
					if (runningTesters <= 0) {
					filesToUpdate.add(configFile[1]);
	  	  	filesToUpdate.add(configFile[0]);	
	  	  	threadSleep(lperiod, maintainSleep);
					checkIpAddress();
					continue;
				}      			
				threadSleep(lperiod, maintainSleep);
				checkForDownloadThreshFile();
			} else {				
				//Check if received new Agent Properties are different from current Agent Properties
				if (diffFile(egAgentTempConfigFile, configInfo.getAgentsFile(local))==1) {
	   				if (debug) System.out.println("SOME DIFF EXISTS!");
	   				//Check if difference related to this agent
		   			if (diffIniFile(configInfo.getAgentsFile(local), egAgentTempConfigFile)) {
		   				if (debug) System.out.println("OUR DIFF EXISTS! -- STOPPING & STARTING");
		   				EgInstallInfo.fileRename(egAgentTempConfigFile,configInfo.getAgentsFile(local));	
		   				if(isCloudInfra) {
		   					EgCloudAgentCheck eGCloudCheck  = new EgCloudAgentCheck(this);                			
		   					eGCloudCheck.checkCloudAndUpdate();
		   				}
		   				processSectionForThisAgent(hostName, ipAddresses);
		   				lastUpdateTime = System.currentTimeMillis();
		      			removeFile(agent_File);
						removeFile(agent_TempFile);
						// A failed upload sets writeAgentConfig, so the loop head retries it on
						// every pass until it succeeds.
						boolean uploaded = uploadAgentInfo.upload();
						if (uploaded){
							writeAgentConfig = false;
						}else{
							writeAgentConfig = true;
						}
		      			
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
					removeFile(egAgentTempConfigFile);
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

	   
}
