/*
 * Holds settings for virtual machine monitoring as public static fields with built-in defaults,
 * and the agent overwrites some of them from its tests file. print dumps the current values.
 */
package unnamed;

/**
 * Settings of virtual machine monitoring, set by the agent from eg_tests.ini.
 */
public class VmInfo {

    /**
     * Each field is a public static shared by the whole process, so one assignment is seen by
     * every reader; for example, MaxVmgThreads=7 in the tests file leaves this at 7.
     */
    public static int maxVmgThreads = 10;
    public static long CACHE_PERIOD_getVmGuestsInfo = 300000;
    public static long CACHE_PERIOD_getVCVmGuestsInfo = 300000;
    public static long CACHE_PERIOD_getLoggedOnUsers = 300000;
    public static long CACHE_PERIOD_getOsInfo = com.eg.EgConfigInfo.msecPerHour;
    public static long commandTimeOut = 60;
    public static long lparCommandTimeOut = 60;
    public static String strVmGuestsScriptFile = "";
    public static boolean bDebugEnabled = false;
    public static long JavaSshTimeOut = 60;
    public static long LparSshTimeOut = 60;
    public static boolean bUseJavaSsh = false;
    public static boolean bUseDnsNameForVmGetInfo = false;
    public static boolean isToEncryptVmAgentData = false;

    /**
     * Writes every field on one standard output line; a new field shows up here only if it is
     * added to this string.
     */
    public static void print() {
        System.out.println("VmInfo: maxVmgThreads=" + maxVmgThreads + " CACHE_PERIOD_getVmGuestsInfo=" + CACHE_PERIOD_getVmGuestsInfo
                + " CACHE_PERIOD_getVCVmGuestsInfo=" + CACHE_PERIOD_getVCVmGuestsInfo + " CACHE_PERIOD_getLoggedOnUsers=" + CACHE_PERIOD_getLoggedOnUsers
                + " CACHE_PERIOD_getOsInfo=" + CACHE_PERIOD_getOsInfo + " commandTimeOut=" + commandTimeOut + " lparCommandTimeOut=" + lparCommandTimeOut
                + " strVmGuestsScriptFile=" + strVmGuestsScriptFile + " bDebugEnabled=" + bDebugEnabled + " JavaSshTimeOut=" + JavaSshTimeOut
                + " LparSshTimeOut=" + LparSshTimeOut + " bUseJavaSsh=" + bUseJavaSsh + " bUseDnsNameForVmGetInfo=" + bUseDnsNameForVmGetInfo
                + " isToEncryptVmAgentData=" + isToEncryptVmAgentData);
    }
}
