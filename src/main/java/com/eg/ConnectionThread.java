package com.eg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Sends one request to the manager on its own thread: the xmit list, one element a line (a list
 * element gives one line per item). The caller waits until done, then reads code and the reply
 * lines in data.
 */
public class ConnectionThread extends Thread {

    public volatile boolean done = false;
    public int code = 0;
    public ArrayList data = null;

    private HttpURLConnection conn;
    private ArrayList xmit;

    public ConnectionThread(HttpURLConnection conn, boolean b, ArrayList xmit) {
        this.conn = conn;
        this.xmit = xmit;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            send(conn, xmit);
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ArrayList lines = new ArrayList();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
                in.close();
                data = lines;
            }
        } catch (Exception e) {
        } finally {
            done = true;
        }
    }

    static void send(HttpURLConnection conn, ArrayList xmit) throws Exception {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
        for (int i = 0; i < xmit.size(); i++) {
            Object o = xmit.get(i);
            if (o instanceof Collection) {
                for (Iterator it = ((Collection) o).iterator(); it.hasNext();) {
                    out.println(it.next());
                }
            } else {
                out.println(o);
            }
        }
        out.close();
    }
}
