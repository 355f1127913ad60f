package com.eg;

/**
 * Periods and file locations of the agent. Files the agent keeps lie under
 * install/agent/config, the manager's copies under install/manager/config; the manager is asked
 * for the latter path with the install folder cut off.
 */
public class EgConfigInfo {

    public static final long msecPerMin = 60 * 1000L;
    public static final long msecPerHour = 60 * msecPerMin;
    public static final long msecPerDay = 24 * msecPerHour;

    public static String homeDir = EgInstallInfo.getInstallDir();
    public static String tmpDir = System.getProperty("java.io.tmpdir");
    public static String egAgentConfigDir = homeDir + "/agent/config/";
    public static String egAgentErrorFile = homeDir + "/agent/logs/error_log";
    public static String webAdapterLockFile = homeDir + "/agent/logs/webadapter.lck";
    public static String egMgrUrl = "/servlet/";

    public static String egAgentConfigFile = "eg_agents.ini";
    public static String egTopologyConfigFile = "eg_topology.ini";
    public static String egTestInfoFile = "eg_tests.ini";
    public static String egAgentAutoUpgradeConfigFile = "eg_autoupgrade.ini";

    /** retry and update periods of the agent, and the first wait for the manager */
    public static long retryPeriod = msecPerMin;
    public static long agentUpdatePeriod = 5 * msecPerMin;
    public static long initialSleepPeriod = 10000;

    /** how long a manager request may take */
    public static long getResponseCodeTimeout = msecPerMin;

    public EgConfigInfo(String who) {
    }

    /**
     * who is "agent" or "manager".
     */
    private String file(String who, String name) {
        return homeDir + "/" + who + "/config/" + name;
    }

    public String getAgentsFile(String who) { return file(who, egAgentConfigFile); }
    public String getTopologyFile(String who) { return file(who, egTopologyConfigFile); }
    public String getTestsFile(String who) { return file(who, egTestInfoFile); }
    public String getAutoUpgradeFile(String who) { return file(who, egAgentAutoUpgradeConfigFile); }
    public String getThresholdsFile(String who) { return file(who, "eg_thresholds.ini"); }
    public String getInfoGroupFile(String who) { return file(who, "eg_infogroup.ini"); }
    public String getGeoFile(String who) { return file(who, "eg_geomapxml.ini"); }
    public String getDbFile(String who) { return file(who, "eg_db.ini"); }
    public String getApmFile(String who) { return file(who, "eg_apm.ini"); }
    public String getAggregateFile(String who) { return file(who, "eg_aggregates.ini"); }
    public String getCompositeFile(String who) { return file(who, "eg_composite.ini"); }
    public String getMaintenancePeriodsFile(String who) { return file(who, "eg_maintenance.ini"); }
    public String getWebServiceFile(String who) { return file(who, "eg_webservices.ini"); }
    public String getDiscoveryHelperFile(String who) { return file(who, "eg_discoveryhelper.ini"); }
    public String getExcaliburFile(String who) { return file(who, "eg_excalibur.ini"); }
    public String getServicesFile(String who) { return file(who, "eg_services.ini"); }
    public String getManagerIniFile(String who) { return file(who, "eg_manager.ini"); }
}
