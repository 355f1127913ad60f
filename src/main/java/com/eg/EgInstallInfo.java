package com.eg;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Where the agent is installed and how it reaches the manager. The install folder starts from the
 * system property egurkhaInstallDir, because static initialisers read it before main runs.
 */
public class EgInstallInfo {

    private static String installDir = System.getProperty("egurkhaInstallDir");

    /**
     * Separator between the addresses and names of an ip string, and the prefix that marks such a
     * string; neither can occur in an IPv4 or IPv6 address.
     */
    public static final String ipV6Sep = "#";
    public static final String ipV6Identifier = "v6#";

    public static boolean isClusterSupported = false;

    public static String urlPrefix = "http:";

    private static String sslFlag = "false";

    public static String getInstallDir() {
        return installDir;
    }

    public static void setInstallDir(String dir) {
        installDir = dir;
    }

    public static int numProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void setSSLFlag(String flag) {
        sslFlag = flag;
    }

    public static void setUrlPrefix() {
        urlPrefix = "true".equalsIgnoreCase(sslFlag) ? "https:" : "http:";
    }

    /**
     * Moves source over target, replacing the target.
     */
    public static boolean fileRename(File source, File target) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean fileRename(String source, String target) {
        return fileRename(new File(source), new File(target));
    }

    public static String getStackTraceAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The folder that remote commands run from, ending with a separator.
     */
    public static String getXCmdRemoteDirectory() {
        return installDir + "/agent/xcmd/";
    }
}
