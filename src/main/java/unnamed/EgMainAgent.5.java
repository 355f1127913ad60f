package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EgMainAgent extends EgAgentCommon {

    /**
     * These static defaults apply until processAgentsFile overwrites them with the values from
     * EgTesterInfo.
     */
    public static boolean isPreciseWindow = false;

	/**
	 * 900000 ms is 15 minutes.
	 */
	public static long timeoutforVMusedpool = 900000;
	public static long egAgentPerfThreadTime = 900000;
	public static boolean isComputeForAllTest = false;
	public String measHosts = "";
	public static boolean insideViewDebugs = false;
	public static boolean vcClusterReservation = false;
	public static boolean aesEncrypt = false;
	
	public String local = "agent";          // eg_agent is local
    public String entity = "EgMainAgent";          // application for log
    public String os;
    
    public static long cfDelayTime = 900000;

    /**
     * Time out period for EgTester
     */
    public long testerSuspendPeriod = 500;

    public String osType = "";
    
	public static long maxLineCount = 3000;
	public static long ddMaxLineSize = 1000000;
	/**
	 * 5 * 1024 * 1024 = 5242880.
	 */
	public static long ddMaxSizePerFile = 5 * 1024 * 1024;
	public static long agentMaxBurst = 50;
	public static boolean isVmwareExecForInternalAgent = false;
	public static boolean isVmwareExecForAgentless = false;
	public static boolean isReportClusterPerformance = true;
	public static boolean isRemoteAgent = false;
	public static boolean remoteAgentXmxChangeRequired =false;
	public static int xmxAllocationPercentageFromFreememory = 75;
	public static boolean vSphereFailureRestartRequired  = false;
	/**
	 * 60 * 60 * 1000 = 3600000 ms, which is one hour.
	 */
	public static long vSphereFailureRestartTime = 60 * 60 * 1000;
	public static boolean vmConnPoolUseUsedPool = false;
	public static boolean bUseJavaSshForRemoteAgent = false;
	public static boolean bReportVmNameInLowerCase = false;
	public static long TIME_OUT_JavaSsh = 60;
	public static long TIME_OUT_UPTIME = 60*60;
	public static long TIME_OUT_EsxHealthCheck = 30*60;
	public static String Xmx_Value = "256M";
	public static int[] Ssh_Port = {22};
	public static boolean bRefreshEsxDatastore = true;
	/** For storing VM hard disk names */
	public static ArrayList al_VMDiskSizeNames = new ArrayList();
	
	/** For storing key file location */
	public static String Ssh_key_file_location = "none";
	
	/** For Server Failure check time out */
	public static long TIME_OUT_BrokenVm = 20000;

	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
	 */
	public static long FailedVmCachePeriod = 10 * 60 * 1000;
	
	public static long VmConnPoolWaitTime = 60 * 1000;
	public static boolean setProxyForAllAgentCommunication = false;
	public static boolean isInsideviewEnabled = true;
	public static boolean isReportVmWithoutUserName = true;
	public static boolean isToResetHardwareForESX = true;
	public static long timeToResetHardwarESX = 30*60*1000;
	public static long maxVmConns = 20;
	public static long maxConCurrVmConns = 0;
	public static long WmiInsideViewPort = 60001;
	public static boolean useShellForRemoteWindows = false;
	public static boolean isDDB4Measure= true;
	public static long measureTimeOutForDD= 60000;
	public static boolean isRestartAgent = false;
	public static int agentRestartMemoryPct = 40;
	public static long jsHandleCount = -1;
	public static double vmgGetCpuCachePeriod = 20;
	public static boolean isDDOptimized = false;
	public static boolean isVmCombinedExec = false;
	/**
	 * 4 * 60 * 1000 = 240000 ms, which is four minutes.
	 */
	public static long vmCombinedCachePeriod = 4 * 60 * 1000;
	public static boolean isCaseSensitiveConfigCompare =  true;
	public static boolean isManagerConfigEnabled = false;
	public static boolean isCacheResultEnabled = false;
	public static long eGRemoteTimeout = 60;
	public static double managerVersion = 5.6;
	public static boolean isMoreInfoForXen = true;
	public static boolean isUseIPForWinAgentless = false;
	public static long publishedAppsRediscoverPeriod = 4320000L;
	public static boolean intersectingThresholds = false;
	public static ArrayList excludedAppsList = new ArrayList();
	public static boolean isPSSignedScriptEnabled = false;
	public static int agentHeartbeatFreq = 300;
	public static boolean isAgentHeartbeatEnabled = false;
	public static boolean isReportNewInfoForXD7 = false;
	public static boolean isEnableBrowserMonitoring = false;
	public static boolean isReportByMsecs = false;
	public static boolean isShowFullName =false;	
	public static boolean isShowUsernameInLowercase = false;
	public static int evtCount=250;
	public static boolean allowHashInDesc = false;
	public static boolean hasIPChangedToRestartAgent = true;
	public static long getCpuExecMemory = 256;
	public static int maxDockerThreads = 8;
	public static double EgTimesyncforEsxUptime = 5.0;
	public static boolean esxnetwork_reportDelta = false;
	public static boolean isEvaluateICANetworkLatency = false;
	public static boolean isAppPidOptimization = false;
	public static boolean isCitrixGeoEnabled = false;	
	public static boolean isAgentListenOnPort = false;
	public static int remoteAgentPort = 60010;
	public static int vmAgentRequestTimeout = 10 * 1000; 
	public static boolean isToCopyInsideViewExeToVms = true;
	public static long vcOutStandTaskTimeout = 30*60*1000; 
	public static boolean isShowProcessDesc = false;
	public static long workingVmIpCachePeriod = 60*60*1000;
	public static long maxParalleleGRemote = 10;
	public static boolean runNbtTest = false;
	public static boolean useSpaceInDescriptor = false;
	public static long browserUtilRefresh = (120*1000);
	
	private void processAgentsFile(String fName) {
		EgTesterInfo eg=new EgTesterInfo(this.local);
      // This call is outside the try, so an exception from it leaves the method before any setting
      // or file is processed.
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
			// The flag is copied into these static fields only at load time. Later changes to
			// isPSSignedScriptEnabled do not reach them.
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
          
		IniFile ini = new IniFile(fName, true);
		String[] subs = ini.getSubjects();
        
		// With no subjects and heartbeat off, the method returns before saveFile, so the file on
		// disk is left untouched.
		if ( (subs == null || subs.length == 0) && (!isAgentHeartbeatEnabled) )  {
			return;
		}
		else if ( ( subs == null || subs.length == 0 ) && ( isAgentHeartbeatEnabled ) ){
			// subs was read before this entry is added, so the loop below never sees EgDummy; the
			// entry reaches disk only through saveFile.
			ini.setValue(
					"EgDummy",
					"EgDummyTest::EgDummyHost",
					"-auto, -host EgDummyHost -rptName EgDummyHost -mCount 1 -egMeasHost EgDummy -egMeasPeriod "
							+ agentHeartbeatFreq + ", " + agentHeartbeatFreq);
		}
		
		measHosts = "";
		// measHosts joins the subject names with "~|~". For example, subjects a and b give
		// "a~|~b".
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
					int ind = val.indexOf(',');

					// A value is split at its first and last comma into s[0], s[1] and s[2], so
					// the middle part may itself hold commas. For example, "-auto, -host h -x a,b,
					// 300" gives "-auto", " -host h -x a,b" and " 300". A value with only one
					// comma fails the ind2 > ind check below and is left unchanged.
					if (ind >= 0) {
						String[] s = new String[3];
						s[0] = val.substring(0, ind);
						int ind2 = val.lastIndexOf(',');

						if (ind2 >= 0 && ind2 > ind) {
							s[2] = val.substring(ind2 + 1);
							s[1] = val.substring(ind + 1, ind2);
							int v = s[1].indexOf("(EG_RUNTIME)");

							if (v >= 0) {
								String lhs = vars[k];
								// The key is read as testName:serverType:..., and (EG_RUNTIME) is
								// replaced only when both colons are present.
								int m = lhs.indexOf(":");

								if (m >= 0) {
									String testName = lhs.substring(0, m);
									String rest = lhs.substring(m + 1);
									m = rest.indexOf(":");
                                    
									if (m >= 0) {
										String serverType = rest.substring(0, m);
										String oraSid = "";
                                        
										// For an Oracle server, the SID is the text after the last
										// colon of the key. For example, "T:oracle_server:orcl"
										// gives "orcl".
										if (serverType.equalsIgnoreCase("oracle_server")) {
											int sid = rest.lastIndexOf(":");
                                            
											if (sid != -1) {
												oraSid = rest.substring(sid + 1);
											}
										}

										// os is a local variable that hides the os field, and it
										// starts from osType.
										String os = osType;
										
										// Only the token right after the first -os is examined. An
										// unknown value stops the scan and leaves os as osType.
										if (s[1].indexOf("-agentless") >= 0) {
											StringTokenizer ss = new StringTokenizer(s[1]);
											boolean osSeen = false;

											while(ss.hasMoreTokens()) {
												String t = ss.nextToken();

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

							int foundIndex = s[1].indexOf("(EG_HOME_DIR)");

							if (foundIndex >= 0) {
								String homeDir = EgInstallInfo.getInstallDir();
								String result = replace(s[1], "(EG_HOME_DIR)",
														homeDir);
								s[1] = result;
							}

							// A host or period that is already given is kept. Otherwise the
							// subject name and the third part of the value are appended.
							if (s[1].indexOf("-egMeasHost") == -1) {
								s[1] += (" -egMeasHost " +
										thisSub);
							}

							if (s[1].indexOf("-egMeasPeriod") == -1) {
								s[1] += (" -egMeasPeriod " +
										s[2]);
							}

							// Rebuilt as first, middle and last parts with ", " and " , " between
							// them. s[1] and s[2] keep their own leading spaces from the split.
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
			
			// Every subject gets this entry with a fixed period of 300, which replaces any
			// existing entry of the same name. It is written after the loop over vars, so the loop
			// never rewrites it.
			ini.setValue(thisSub,"EgDummyTest::EgDummyHost","-auto, -host EgDummyHost -rptName EgDummyHost -mCount 1 -egMeasHost "
						 + thisSub + " -egMeasPeriod " +300+ ", " +300);

		}

		// Writes the expanded values back to fName, so the file on disk holds the substituted
		// command lines.
		ini.saveFile();
		ini = null;
	}

	
	/**
	 * Double-checked: startWork is read without the lock and checked again under syncFlag, so only
	 * one caller sets it and interrupts the thread.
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
	 * Returns true when the two files differ in subject names, in variable names under a subject,
	 * or in any value. Order is ignored, and names and values are compared case-sensitively.
	 */
	private boolean diffIniFile(String f1, String f2) {
		IniFile ini1 = new IniFile(f1);
		IniFile ini2 = new IniFile(f2);
		String[] sub1 = ini1.getSubjects();
		String[] sub2 = ini2.getSubjects();
		
		if (sub1.length != sub2.length) {
			return true;
		}

		int i;

		for (i = 0; i < sub1.length; ++i) {
			int j = 0;

			while((j < sub2.length) && (!sub1[i].equals(sub2[j]))) {
				++j;
			}

			if (j == sub2.length) {
				return true;
			}
		}

		// The subject sets already match here, so each subject of ini1 is looked up in ini2 as
		// well.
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
	 * Returns 0 when the files match line by line, 1 when they differ, and -1 on any exception.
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
			// File.length() returns 0 for a missing file. Two missing files pass this check and
			// then fail when opened, which returns -1.
			if (file1.length() != file2.length()){
				return 1;
			}
			bufin1 = new BufferedReader(new FileReader(file1));
			bufin2 = new BufferedReader(new FileReader(file2));
			
			// Because of the short-circuit, once file1 ends no line is read from file2. The check
			// below reads it to see whether file2 has more lines.
			while ((strIn1 = bufin1.readLine()) != null && (strIn2 = bufin2.readLine()) != null) {
				if (!strIn1.equals(strIn2)){
					bufin1.close();
					bufin2.close();
					return 1;
				}
			}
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
			// Reached only when file2 ended while file1 still had a line.
			return 1;
		}catch(Exception e){
			e.printStackTrace();
			logToErrorFile("Warn", entity, "Exception in Diff!");
			// Either reader may still be null here. The empty catch also covers that case.
			try{ bufin1.close(); }catch(Exception befin) {}
			try{ bufin2.close(); }catch(Exception befin) {}
			return -1;
		}
	}
}
