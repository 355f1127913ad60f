/*
 * Fetches a jar from the manager on a daemon thread that its constructor starts. The request lines
 * go out through ConnectionThread.send. On HTTP 200 the decimal byte count before '$' is read, and
 * everything after it is streamed to jarPath. Callers poll done, which the finally block sets
 * whatever happens, and then read code and isJarGenerated.
 */
package com.eg;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Asks the manager for a jar on its own thread: the reply is the jar's byte count, '$', then the
 * jar, which is written to jarPath. isJarGenerated tells that the whole jar arrived.
 */
public class downloadJarFile extends Thread {

    public volatile boolean done = false;
    public int code = 0;
    public boolean isJarGenerated = false;

    private HttpURLConnection conn;
    private ArrayList xmit;
    private String dir;
    private String jarPath;

    public downloadJarFile(HttpURLConnection conn, boolean b, ArrayList xmit, String dir, String jarPath) {
        this.conn = conn;
        this.xmit = xmit;
        this.dir = dir;
        this.jarPath = jarPath;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            ConnectionThread.send(conn, xmit);
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                DataInputStream in = new DataInputStream(conn.getInputStream());
                StringBuffer size = new StringBuffer();
                int c;
                // c keeps the last byte read, so after the loop it is '$' only when the separator
                // actually arrived.
                while ((c = in.read()) != -1 && c != '$') {
                    size.append((char) c);
                }
                new File(dir).mkdirs();
                File jar = new File(jarPath);
                FileOutputStream out = new FileOutputStream(jar);
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
                // For example, "1024$" followed by 1024 bytes gives true. A non-numeric count
                // throws here and leaves the flag false, though the file is already written.
                isJarGenerated = c == '$' && jar.length() == Long.parseLong(size.toString().trim());
            }
        } catch (Exception e) {
        } finally {
            done = true;
        }
    }
}
