/*
 * Runs an external command and collects its standard output and standard error as lists of lines.
 * The caller's thread reads stdout while a second thread drains stderr, so neither pipe fills and
 * stalls the child. When a timeout is given, a third thread kills the process if it is still alive
 * by then.
 */
package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands for the agent.
 */
public class EgUtilities {

    public static boolean isPSSignedScriptEnabled = false;

    public static EgUtilities createInstance() {
        return new EgUtilities();
    }

    /**
     * Runs the command and returns [stdout lines, stderr lines].
     */
    public ArrayList getExecOutputLines(String cmd) throws Exception {
        return getExecOutputLines(cmd, 0);
    }

    /**
     * The same, ending the command once timeoutMs have passed (0 waits for it to end).
     */
    public ArrayList getExecOutputLines(String cmd, long timeoutMs) throws Exception {
        final Process p = Runtime.getRuntime().exec(cmd);
        // Closing stdin gives the child end-of-file at once, so a command that reads input does
        // not wait forever.
        p.getOutputStream().close();
        final ArrayList err = new ArrayList();
        Thread t = new Thread() {
            public void run() {
                read(p.getErrorStream(), err);
            }
        };
        t.start();
        if (timeoutMs > 0) {
            new Thread() {
                public void run() {
                    try {
                        if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) p.destroyForcibly();
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        }
        ArrayList out = new ArrayList();
        read(p.getInputStream(), out);
        // Joining the stderr reader makes sure err holds every line before the list is returned.
        t.join();
        p.waitFor();
        ArrayList result = new ArrayList();
        result.add(out);
        result.add(err);
        return result;
    }

    /**
     * A read error ends the list early without being reported, so a partial list may come back.
     */
    private static void read(InputStream in, ArrayList lines) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
        }
    }
}
