/*
 * Loads eg_tests.ini from the owner's config folder once, at construction, and answers every
 * tester setting from that in-memory copy, so edits on disk are seen only by a new instance. The
 * typed getters all go through four helpers: str applies the default for a missing or empty value,
 * and bool, num and list build on it, so each getter is just a key plus a default. A few methods
 * read other sections directly (TESTERS, SMART_TESTS, PROCESS_PATTERNS, PROCESS_DESCRIPTIONS), and
 * getValueFor reads any section with no default at all.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The tester settings of agent/config/eg_tests.ini. Each setting is the key of section
 * AGENT_SETTINGS named like its getter without get, is, has or Find; a missing or unreadable value
 * gives the value the agent starts with. Lists are comma separated.
 */
public class EgTesterInfo {

    private IniFile ini;

    public EgTesterInfo(String who) {
        // The path is the install folder, then the who value, then config/eg_tests.ini; a missing
        // file leaves every section empty, so each getter returns its default.
        ini = new IniFile(EgInstallInfo.getInstallDir() + "/" + who + "/config/eg_tests.ini");
    }

    /**
     * Unlike the typed getters, this returns null for a missing key and an empty string for an
     * empty value.
     */
    public String getValueFor(String section, String key) {
        return ini.getValue(section, key);
    }

    private String str(String key, String def) {
        // An empty value counts as missing, so "Timeout=" in the file yields the default just as
        // an absent key does.
        String v = ini.getValue("AGENT_SETTINGS", key);
        return (v == null || v.length() == 0) ? def : v;
    }

    private boolean bool(String key, boolean def) {
        // Once a value is present, only true or yes in any case give true; "1", "on" or "false"
        // all give false, and only an absent or empty value gives the default.
        String v = str(key, null);
        return v == null ? def : (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes"));
    }

    private double num(String key, double def) {
        try {
            // A missing value reaches parseDouble as an empty string and fails into the default;
            // "1e3" parses to 1000 and "NaN" parses as NaN, which the int and long casts in the
            // getters turn into 0.
            return Double.parseDouble(str(key, "").trim());
        } catch (Exception e) {
            return def;
        }
    }

    private ArrayList list(String key) {
        ArrayList l = new ArrayList();
        // Items are trimmed and blanks skipped, so "a, ,b," gives [a, b]; a missing key gives an
        // empty list, never null.
        StringTokenizer st = new StringTokenizer(str(key, ""), ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s.length() > 0) l.add(s);
        }
        return l;
    }

    /**
     * "mode,class" of the test's [TESTERS] entry, or null.
     */
    public String getTesterForTest(String test) {
        return ini.getValue("TESTERS", test);
    }

    /**
     * Keys of SMART_TESTS in file order, or an empty array when the section is absent.
     */
    public String[] getAllSmartTests() {
        return ini.getVariables("SMART_TESTS");
    }

    public String getProcessPattern(String os, String type, String test) {
        // The key joins the three arguments with colons; an absent pattern gives an empty string,
        // not null.
        String p = ini.getValue("PROCESS_PATTERNS", os + ":" + type + ":" + test);
        return p == null ? "" : p;
    }

    public Hashtable getProcessDescription() {
        // A fresh table on each call; values come from the same section's own keys, so none is
        // null when Hashtable.put receives them.
        Hashtable h = new Hashtable();
        String[] keys = ini.getVariables("PROCESS_DESCRIPTIONS");
        for (int i = 0; i < keys.length; i++) {
            h.put(keys[i], ini.getValue("PROCESS_DESCRIPTIONS", keys[i]));
        }
        return h;
    }

    /**
     * Each getter below pairs an AGENT_SETTINGS key with the default used when the value is
     * missing; capCpu100 is among the flags that default to true, so only an explicit value other
     * than true or yes turns it off.
     */
    public boolean capCpu100() { return bool("capCpu100", true); }
    public boolean divideNumProcessors() { return bool("divideNumProcessors", false); }
    /**
     * The Find getters drop that prefix for their key, so this reads CtxXpUser.
     */
    public boolean FindCtxXpUser() { return bool("CtxXpUser", false); }
    public boolean FindTermUser() { return bool("TermUser", false); }
    /**
     * Returns -1 when unset; a value beyond the long range, such as "1e30", saturates at
     * Long.MAX_VALUE through the cast.
     */
    public long getAgentHandleCount() { return (long) num("AgentHandleCount", -1); }
    /**
     * The int cast truncates, so "299.9" gives 299.
     */
    public int getAgentHeartbeatFrequency() { return (int) num("AgentHeartbeatFrequency", 300); }
    public int getAgentRestartMemoryPct() { return (int) num("AgentRestartMemoryPct", 40); }
    public boolean getAllowHashInDescriptor() { return bool("AllowHashInDescriptor", false); }
    public long getBrowserUtilRefresh() { return (long) num("BrowserUtilRefresh", 120000); }
    public long getCachePeriod_LoggedOnUsers() { return (long) num("CachePeriod_LoggedOnUsers", 300000); }
    /**
     * The default is EgConfigInfo.msecPerHour, 3,600,000.
     */
    public long getCachePeriod_OsInfo() { return (long) num("CachePeriod_OsInfo", EgConfigInfo.msecPerHour); }
    public long getCachePeriod_VCVmGuestsInfo() { return (long) num("CachePeriod_VCVmGuestsInfo", 300000); }
    public long getCachePeriod_VmGuestsInfo() { return (long) num("CachePeriod_VmGuestsInfo", 300000); }
    public long getCFTestDelayTime() { return (long) num("CFTestDelayTime", 900000); }
    public boolean getChgMgrIPorDNSRestartRequired() { return bool("ChgMgrIPorDNSRestartRequired", false); }
    public long getChgMgrIPorDNSRestartRequiredTime() { return (long) num("ChgMgrIPorDNSRestartRequiredTime", 600000); }
    public String getCScriptOptionalParams() { return str("CScriptOptionalParams", ""); }
    public long getCtxProcsRefreshRate() { return (long) num("CtxProcsRefreshRate", 30000); }
    public long getDDMaxLineSize() { return (long) num("DDMaxLineSize", 1000000); }
    public long getDDMaxSizePerFile() { return (long) num("DDMaxSizePerFile", 5242880); }
    public String getDsRefreshXmxValue() { return str("DsRefreshXmxValue", "256M"); }
    public long getEgAgentPerfThreadRecheckTime() { return (long) num("EgAgentPerfThreadRecheckTime", 900000); }
    public String getEgJavaSSHKeyFile() { return str("EgJavaSSHKeyFile", "none"); }
    public long getEgRemoteTimeout() { return (long) num("EgRemoteTimeout", 60); }
    /**
     * Double getters such as this return the parsed value unrounded.
     */
    public double getEgTimesyncforEsxUptime() { return num("EgTimesyncforEsxUptime", 5.0); }
    public boolean getEncryptUsingAES() { return bool("EncryptUsingAES", false); }
    public int getEventCount() { return (int) num("EventCount", 250); }
    public ArrayList getExcludedApps() { return list("ExcludedApps"); }
    public long getFailedVMBrokenTimeOut() { return (long) num("FailedVMBrokenTimeOut", 20000); }
    public long getFailedVmCachePeriod() { return (long) num("FailedVmCachePeriod", 600000); }
    public long getGetCpuExecMemory() { return (long) num("GetCpuExecMemory", 256); }
    public boolean getInsideViewDebugs() { return bool("InsideViewDebugs", false); }
    public boolean getIntersectingThresholds() { return bool("IntersectingThresholds", false); }
    public int[] getJavaSshPortForVm() {
        ArrayList l = list("JavaSshPortForVm");
        int[] ports = new int[l.size()];
        // Every item must parse as an integer; an item like "22x" throws NumberFormatException out
        // of this method instead of falling back to a default.
        for (int i = 0; i < ports.length; i++) ports[i] = Integer.parseInt(((String) l.get(i)).trim());
        // An empty or missing list gives the single port 22.
        return ports.length > 0 ? ports : new int[] {22};
    }
    public int getJvmBlockedCount() { return (int) num("JvmBlockedCount", -1); }
    public boolean getJvmBlockedThreadRestartRequired() { return bool("JvmBlockedThreadRestartRequired", false); }
    public long getLparCommandTimeOut() { return (long) num("LparCommandTimeOut", 60); }
    /**
     * Parsed as a number, so "5.10" reads as 5.1 and compares equal to "5.1".
     */
    public double getManagerVersion() { return num("ManagerVersion", 5.6); }
    public long getMaxBurst() { return (long) num("MaxBurst", 50); }
    public long getMaxConcurrentConnsForVmConnPool() { return (long) num("MaxConcurrentConnsForVmConnPool", 0); }
    public long getMaxConnsForVmConnPool() { return (long) num("MaxConnsForVmConnPool", 20); }
    public long getMaxDDLength() { return (long) num("MaxDDLength", 200000); }
    public int getMaxDockerThreads() { return (int) num("MaxDockerThreads", 8); }
    public int getMaxIcaClientThreads() { return (int) num("MaxIcaClientThreads", 0); }
    public long getMaxLineCount() { return (long) num("MaxLineCount", 3000); }
    public long getMaxParalleleGRemote() { return (long) num("MaxParalleleGRemote", 10); }
    public int getMaxRdpClientThreads() { return (int) num("MaxRdpClientThreads", 0); }
    public double getMaxSleep() { return num("MaxSleep", 0); }
    public long getMaxTimer() { return (long) num("MaxTimer", 0); }
    public int getMaxVmgThreads() { return (int) num("MaxVmgThreads", 10); }
    /**
     * The default is EgConfigInfo.msecPerMin, 60,000.
     */
    public long getMeasureTimeOutForDD() { return (long) num("MeasureTimeOutForDD", EgConfigInfo.msecPerMin); }
    public int getNBTReDisc() { return (int) num("NBTReDisc", 3); }
    public long getNetstatCacheTime() { return (long) num("NetstatCacheTime", 10); }
    public boolean getNetworkCorrelation() { return bool("NetworkCorrelation", false); }
    /**
     * List getters build a new list on each call, so a caller may modify it without affecting
     * other results.
     */
    public ArrayList getNoThresholdTests() { return list("NoThresholdTests"); }
    public boolean getPreciseWindow() { return bool("PreciseWindow", false); }
    public long getProcessInfoRefreshRate() { return (long) num("ProcessInfoRefreshRate", 30000); }
    public long getPublishedAppsRediscoverPeriod() { return (long) num("PublishedAppsRediscoverPeriod", 4320000); }
    /**
     * A value above Integer.MAX_VALUE saturates there through the int cast rather than wrapping.
     */
    public int getRemoteAgentPort() { return (int) num("RemoteAgentPort", 60010); }
    public boolean getRemoteDetailed() { return bool("RemoteDetailed", false); }
    public int getRemoteTestThreads() { return (int) num("RemoteTestThreads", 1); }
    /**
     * Timeout defaults differ by getter, 10 here and 60 for the Java SSH and LPAR ones; nothing in
     * this class fixes a unit for them.
     */
    public long getRemoteTimeout() { return (long) num("RemoteTimeout", 10); }
    public boolean getRunNbtTest() { return bool("RunNbtTest", false); }
    public int getSNMPRetries() { return (int) num("SNMPRetries", 0); }
    public boolean getSpaceInDescriptor() { return bool("SpaceInDescriptor", false); }
    public long getTesterSuspendPeriod() { return (long) num("TesterSuspendPeriod", 500); }
    public ArrayList getTeststoComputeMsmtTimeAfterTestExecution() { return list("TeststoComputeMsmtTimeAfterTestExecution"); }
    /**
     * Defaults to one thread when unset or unreadable; zero or negative values in the file are
     * returned unchanged.
     */
    public int getTestThreads() { return (int) num("TestThreads", 1); }
    public long getTimeout() { return (long) num("Timeout", 10); }
    public long getTimeOutForEsxHealthCheck() { return (long) num("TimeOutForEsxHealthCheck", 1800); }
    public long getTimeOutForJavaSsh() { return (long) num("TimeOutForJavaSsh", 60); }
    public long getTimeOutForLparSsh() { return (long) num("TimeOutForLparSsh", 60); }
    public long getTimeOutForUptime() { return (long) num("TimeOutForUptime", 3600); }
    public long getTimeOutForVmAPI() { return (long) num("TimeOutForVmAPI", 120); }
    public long getTimeOutForVmConnPool() { return (long) num("TimeOutForVmConnPool", 1800); }
    /**
     * Defaults in this run differ widely in scale, such as 900000 here against 1800 for
     * TimeOutForVmConnPool, so a value only makes sense in the unit its reader expects.
     */
    public long getTimeoutforVMusedPool() { return (long) num("TimeoutforVMusedPool", 900000); }
    public boolean getVCClusterReservations() { return bool("VCClusterReservations", false); }
    public long getVCOutStandingTaskMaxTime() { return (long) num("VCOutStandingTaskMaxTime", 1800000); }
    public int getVmAgentRequestTimeout() { return (int) num("VmAgentRequestTimeout", 10000); }
    public long getVmCombinedCachePeriod() { return (long) num("VmCombinedCachePeriod", 240000); }
    public boolean getVmConnPoolUseUsedPool() { return bool("VmConnPoolUseUsedPool", false); }
    public long getVmgCommandTimeOut() { return (long) num("VmgCommandTimeOut", 60); }
    public double getVmgGetCpuCachePeriod() { return num("VmgGetCpuCachePeriod", 20); }
    public String getVmGuestsScript() { return str("VmGuestsScript", ""); }
    public ArrayList getVMHarddiskName() { return list("VMHarddiskName"); }
    public boolean getVMWareDetailed() { return bool("VMWareDetailed", false); }
    public boolean getvSphereFailureRestartRequired() { return bool("vSphereFailureRestartRequired", false); }
    /**
     * The default is EgConfigInfo.msecPerHour; the key keeps the lowercase v of the getter name.
     */
    public long getvSphereFailureRestartTime() { return (long) num("vSphereFailureRestartTime", EgConfigInfo.msecPerHour); }
    public long getvSphreRefreshRate() { return (long) num("vSphreRefreshRate", 1800000); }
    public long getWaitTimeForVmConnPool() { return (long) num("WaitTimeForVmConnPool", EgConfigInfo.msecPerMin); }
    public double getWinpcapRestart() { return num("WinpcapRestart", 0); }
    public ArrayList getWinpcapTests() { return list("WinpcapTests"); }
    public long getWmiInsideViewPort() { return (long) num("WmiInsideViewPort", 60001); }
    public long getWorkingVmIpCachePeriod() { return (long) num("WorkingVmIpCachePeriod", EgConfigInfo.msecPerHour); }
    /**
     * The default of 75 also applies to a value that fails to parse, such as "75%".
     */
    public int getXmxAllocationPercentage() { return (int) num("XmxAllocationPercentage", 75); }
    /**
     * The has getters drop that prefix for their key, so this reads IPChangedToRestartAgent, which
     * defaults to true.
     */
    public boolean hasIPChangedToRestartAgent() { return bool("IPChangedToRestartAgent", true); }
    public boolean hasToEncryptVmAgentData() { return bool("ToEncryptVmAgentData", false); }
    public boolean hasToReportVmNameInLowerCase() { return bool("ToReportVmNameInLowerCase", false); }
    public boolean hasToUseDnsNameForVmGetInfo() { return bool("ToUseDnsNameForVmGetInfo", false); }
    public boolean hasToUseJavaSshForRemoteAgent() { return bool("ToUseJavaSshForRemoteAgent", false); }
    public boolean hasToUseJavaSshForVm() { return bool("ToUseJavaSshForVm", false); }
    public boolean isAgentHeartbeatEnabled() { return bool("AgentHeartbeatEnabled", false); }
    public boolean isAgentInstalledInCloudInfra() { return bool("AgentInstalledInCloudInfra", false); }
    public boolean isAgentRestart() { return bool("AgentRestart", false); }
    public boolean isAppPidOptimization() { return bool("AppPidOptimization", false); }
    public boolean isCacheResultEnabled() { return bool("CacheResultEnabled", false); }
    /**
     * Another flag whose default is true; writing "yes" keeps it on and any other value turns it
     * off.
     */
    public boolean isCaseSensitiveConfigCompare() { return bool("CaseSensitiveConfigCompare", true); }
    public boolean isCitrixGeoEnabled() { return bool("CitrixGeoEnabled", false); }
    public boolean isComputeForAllTest() { return bool("ComputeForAllTest", false); }
    public boolean isDDb4Measure() { return bool("DDb4Measure", true); }
    public boolean isDDOptimizationEnabled() { return bool("DDOptimizationEnabled", false); }
    public boolean isEnableBrowserMonitoring() { return bool("EnableBrowserMonitoring", false); }
    public boolean isEsxnetworkReport() { return bool("EsxnetworkReport", false); }
    public boolean isEvaluateICANetworkLatency() { return bool("EvaluateICANetworkLatency", false); }
    public boolean isInsideViewEnabled() { return bool("InsideViewEnabled", true); }
    public boolean isManagerConfigEnabled() { return bool("ManagerConfigEnabled", false); }
    public boolean isMoreInfoForXen() { return bool("MoreInfoForXen", true); }
    public boolean isProxyForAllAgentCommunication() { return bool("ProxyForAllAgentCommunication", false); }
    public boolean isPSSignedScriptEnabled() { return bool("PSSignedScriptEnabled", false); }
    public boolean isRemoteAgentPortEnabled() { return bool("RemoteAgentPortEnabled", false); }
    public boolean isReportByMsecs() { return bool("ReportByMsecs", false); }
    public boolean isReportClusterPerformance() { return bool("ReportClusterPerformance", true); }
    public boolean isReportNewInfoForXD7() { return bool("ReportNewInfoForXD7", false); }
    public boolean isReportVmWithoutUserName() { return bool("ReportVmWithoutUserName", true); }
    public boolean isResetHardwareForEsx() { return bool("ResetHardwareForEsx", true); }
    public boolean isRunAsRemoteAgent() { return bool("RunAsRemoteAgent", false); }
    public boolean isShowFullName() { return bool("ShowFullName", false); }
    public boolean isShowProcessDescription() { return bool("ShowProcessDescription", false); }
    public boolean isShowUsernameInLowercase() { return bool("ShowUsernameInLowercase", false); }
    public boolean isToCopyInsideViewExeToVms() { return bool("ToCopyInsideViewExeToVms", true); }
    public boolean isToRefreshEsxDatastore() { return bool("ToRefreshEsxDatastore", true); }
    public boolean isUseIPEnabled() { return bool("UseIPEnabled", false); }
    public boolean isUseShellForRemoteWindows() { return bool("UseShellForRemoteWindows", false); }
    public boolean isVmCombinedExecEnabled() { return bool("VmCombinedExecEnabled", false); }
    public boolean isVmDebugEnabled() { return bool("VmDebugEnabled", false); }
    public boolean isVmwareExecForInternalAgent() { return bool("VmwareExecForInternalAgent", false); }
    public boolean isVmwareExecForRemoteAgent() { return bool("VmwareExecForRemoteAgent", false); }
    /**
     * Unlike the other getters, this one's key is the whole method name, prefix included.
     */
    public boolean readRemoteAgentXmxChangeRequiredFlag() { return bool("readRemoteAgentXmxChangeRequiredFlag", false); }
}
