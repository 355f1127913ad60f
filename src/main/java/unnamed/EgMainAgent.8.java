package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.egurkha.util.EgUtilities;
import java.util.ArrayList;
import java.util.StringTokenizer;

// Loads the agent's settings from the tester information object and builds the lists of
// test names, classes and modes.
public class EgMainAgent extends EgAgentCommon {

	/**
	 * These values hold only until getTestInfo loads the tester configuration, which overwrites
	 * each of them.
	 */
	public static long timeoutforVMusedpool = (15 * 60 * 1000);

	public static long egAgentPerfThreadTime = (long) (15 * 60 * 1000);
	
	public static boolean isComputeForAllTest = false;
	
	public static boolean esxnetwork_reportDelta = false;
	
	public static int evtCount = 250;

	public static boolean allowHashInDesc = false;

	public static boolean useSpaceInDescriptor = false;

	/**
	 * The default is 3,600,000 ms, or one hour.
	 */
	public static long workingVmIpCachePeriod = 1 * 60 * 60 * 1000;

	public static long maxParalleleGRemote = 10;

	public static boolean runNbtTest = false;

	public static long netstatCacheTime = 10 * 1000;

	public static boolean insideViewDebugs = false;
	
	public static boolean vcClusterReservation = false;

	public static boolean aesEncrypt = false;

	private String whoami = local;

	private String[] testNames;

	private String[] testClasses;

	private String[] testModes;

	public static long maxDDLength = 200000;

	public static long cfDelayTime = 15*60*1000;

	// Thread configuration
	// The local tester configuration
	public int maxTestThreads = 1;

	public long activityTimeout = 10 * 1000;

	public long testerSuspendPeriod = 500;

	public int maxRemoteTestThreads = 1;

	public long remoteTimeout = 10;

	public int maxDiscCount = 3;

	public static long maxLineCount = 3000;

	public static long ddMaxLineSize = 1000000;
	
	public static long ddMaxSizePerFile = 5 * 1024 * 1024;
	
	public static long agentMaxBurst = 50;

	public static long ctxProcsRefresh = 30*1000;

	public static long processInfoRefresh = 30*1000; // 30 seconds

	public static boolean CtxXpUser = false;

	public static boolean TermUser = false;

	public static boolean isRemoteDetailed = false;
	
	public static boolean isVMWareDetailed = false;
	
	public static boolean isVmwareExecForInternalAgent = false;

	public static boolean isVmwareExecForAgentless = false;
	
	public static boolean isReportClusterPerformance = true;

	private boolean maxSleepSet = false;

    public static boolean capCpu100 = true;

    public static boolean divideNumProcessors = false;

    public static ArrayList noThresholdTests = new ArrayList();

    public static ArrayList winpcapTests = new ArrayList();

	public static long winpCapRestart = 0;
    
    public static boolean isRemoteAgent = false;

    public static boolean remoteAgentXmxChangeRequired = false;

    public static int xmxAllocationPercentageFromFreememory = 75;
    
	public static boolean vSphereFailureRestartRequired = false;

	public static long vSphereFailureRestartTime =  1*60*60 * 1000;
	
	public static boolean vmConnPoolUseUsedPool = false;
	
	public static int maxRdpClientThreads = 0;

	public static int maxIcaClientThreads = 0;
	
	public static long maxTimer = 0;
	
	public static String strCScriptOptionalParamters = "";
	
	public static boolean bUseJavaSshForRemoteAgent = false;
	
	public static boolean bReportVmNameInLowerCase = false;
	
	public static long TIME_OUT_JavaSsh = (60);
	
	public static long TIME_OUT_UPTIME = (60 * 60);

	public static long TIME_OUT_VmAPI = (120);
	
	public static long TIME_OUT_VmConnPool = (30 * 60 * 1000);
	
	public static long TIME_OUT_EsxHealthCheck = (30 * 60);
	
	public static String Xmx_Value = "256M";
	
	public static int[] Ssh_Port = {22};
	
	public static boolean bRefreshEsxDatastore = true;
	
	public static ArrayList al_VMDiskSizeNames = new ArrayList();
    
	public static String Ssh_key_file_location = "none";
	
	public static long TIME_OUT_BrokenVm = (20 * 1000);
	
	public static long FailedVmCachePeriod = (10 * 60 * 1000);
	
	public static long VmConnPoolWaitTime = (60 * 1000);

	public static  boolean setProxyForAllAgentCommunication = false;

	public static boolean isInsideviewEnabled = true;

	public static boolean isReportVmWithoutUserName = true;
	
	public static boolean isToResetHardwareForESX = true;

	/**
	 * The default is 1,800,000 ms, or 30 minutes.
	 */
	public static long timeToResetHardwarESX = 30 * 60 * 1000;

	public static long maxVmConns = 20;
	
	public static long maxConCurrVmConns = 0;

	public static long WmiInsideViewPort = 60001;

	public static boolean useShellForRemoteWindows = false;

	public static boolean isDDB4Measure = true;

	public static long measureTimeOutForDD = 60000;

	public static boolean isRestartAgent = false;

	public static int agentRestartMemoryPct = 40;

	public static long jsHandleCount = -1;
    
	public static double vmgGetCpuCachePeriod = 20.0;

	public static boolean isDDOptimized = false;
	
	public static boolean isVmCombinedExec = false;
	
	public static long vmCombinedCachePeriod = 4*60*1000;
	
	public static boolean isCaseSensitiveConfigCompare = true;
	
	public static boolean isManagerConfigEnabled = false;

	public static boolean isCacheResultEnabled = false;
	
	public static long eGRemoteTimeout = 60;

	public static double managerVersion = 5.6;

	public static boolean isMoreInfoForXen = true;

	public static  boolean isUseIPForWinAgentless = false;

	public static long publishedAppsRediscoverPeriod = 72*60*1000;

	public static boolean intersectingThresholds = false;
	
	public static boolean isPreciseWindow= false;

	public static ArrayList excludedAppsList = new ArrayList();

	/**
	 * Rebuilds testNames, testClasses and testModes from scratch on each call. It also overwrites
	 * every static setting, so the new values apply to all instances and to every class reading
	 * these fields.
	 */
	public void getTestInfo() {
		// This method gets the test information. The classes are checked
		// and the modes are assigned for each test. If no class is found any
		// corresponding test mode is obtained from the configuration for the
		// agent.

		EgThresholdInfo threshInfo = new EgThresholdInfo(whoami);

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
		// The configured restart interval is in days. It is scaled by msecPerDay in double
		// arithmetic and truncated to whole milliseconds, so 0.5 becomes half of msecPerDay.
		winpCapRestart = (long) (testerInfo.getWinpcapRestart()  * (double) EgConfigInfo.msecPerDay);
		
		isVmwareExecForInternalAgent = testerInfo.isVmwareExecForInternalAgent();
		isReportClusterPerformance = testerInfo.isReportClusterPerformance();
		isVmwareExecForAgentless = testerInfo.isVmwareExecForRemoteAgent();

		isToCopyInsideViewExeToVms = testerInfo.isToCopyInsideViewExeToVms();
		
		vcOutStandTaskTimeout = testerInfo.getVCOutStandingTaskMaxTime();
		
		maxDDLength = testerInfo.getMaxDDLength();
		
		// The configured value is in seconds; the 1000L factor makes the product a long. For
		// example, 10 seconds becomes 10000 ms, the same as the default.
		netstatCacheTime = testerInfo.getNetstatCacheTime() * 1000L;

		CtxXpUser = testerInfo.FindCtxXpUser();

		TermUser = testerInfo.FindTermUser();
		
		maxTestThreads = testerInfo.getTestThreads();
		// The configured timeout is multiplied by 1000 to give milliseconds. The default of 10 *
		// 1000 matches a setting of 10.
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
		// The flag is copied by value into AgentDiscoveryHelper and EgUtilities. A later change to
		// isPSSignedScriptEnabled reaches them only if the copies are repeated.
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
		// Seconds from the configuration are stored as milliseconds. The default 30 * 60 * 1000 is
		// 1,800,000 ms, or 30 minutes.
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
		// This reads the same setting as TIME_OUT_JavaSsh above, so the two always start out
		// equal.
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
		
		// A positive configured value is in minutes and is scaled to milliseconds; the long cast
		// drops any fractional millisecond. Zero or a negative value falls back to
		// defaultMaxSleep.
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
        
// This is printed after the sleep block, so it shows whichever value is in effect, configured or
// default.
System.out.println("MaxSleep is " + EgAgentCommon.maxSleep);
System.out.println("capCpu100 is " + capCpu100);
System.out.println("divideNumProcessors is " + divideNumProcessors);

		ArrayList testNameList = new ArrayList();
		ArrayList testClassList = new ArrayList();
		ArrayList testModeList = new ArrayList();

		String className = null;

		if (allTests != null && allTests.length > 0) {
			for (int t = 0; t < allTests.length; t++) {
				// Names are trimmed in place before the class lookup and before being stored, so
				// surrounding spaces never reach the test lists.
				allTests[t] = allTests[t].trim();

				// The Java class tried for a test is the test name with "er" appended, so test
				// "DiskTest" is looked up as class "DiskTester". If that class loads, the test
				// always runs in mode "java" with that class and the configured tester entry is
				// not consulted.
				className = allTests[t] + "er";

				try {
					Class.forName(className);
					testNameList.add(allTests[t]);
					testModeList.add("java");
					testClassList.add(className);
				} catch (Exception e) {
					// Class not found, so get the mode
					String execInfo = testerInfo.getTesterForTest(allTests[t]);
					// The configured tester entry is read as "mode,class", for example
					// "java,SomeTester". Tokens after the second are ignored. An entry with fewer
					// than two tokens drops the test from all three lists.
					if (execInfo != null && !execInfo.equals("")) {
						StringTokenizer testerTokens = new StringTokenizer(
								execInfo, ",");

						if (testerTokens.countTokens() >= 2) {
							testNameList.add(allTests[t]);
							testModeList.add(testerTokens.nextToken().trim());
							testClassList.add(testerTokens.nextToken().trim());
						}
					} else {
						// With no tester entry the test still runs in mode "java". Names ending in
						// "_ex" go to GenericTester and all others go to EgHelperContext.
						testNameList.add(allTests[t]);
						testModeList.add("java");
						if (allTests[t].endsWith("_ex"))
							testClassList.add("GenericTester");
						else
							testClassList.add("EgHelperContext");
					}
				}
			}

			// EgDummyTest is appended after the real tests, and only when allTests is non-empty.
			// With no tests at all it is not added.
			testNameList.add("EgDummyTest");
			testModeList.add("java");
			testClassList.add("EgHelperContext");

		}
		
		// Now check for smart thresholds
		String[] allSmartTests = testerInfo.getAllSmartTests();
		
		int testIndx = -1;
		if (allSmartTests != null && allSmartTests.length > 0) {
			for (int t = 0; t < allSmartTests.length; t++) {
				// A smart-threshold test is added only if its exact name is not already listed.
				// Names repeated in allSmartTests are therefore added only once.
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
		testClasses = new String[testNameList.size()];
		testModes = new String[testNameList.size()];

		for (int a = 0; a < testNameList.size(); a++) {
			testNames[a] = (String) testNameList.get(a);
			testClasses[a] = (String) testClassList.get(a);
			testModes[a] = (String) testModeList.get(a);
		}
	}

}
