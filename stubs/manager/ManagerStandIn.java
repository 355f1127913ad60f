/*
 * Stand-in for the manager server that the agent reports to (a server that commands agents, not
 * rebuilt here). It serves the servlets the agent calls, from a folder:
 *   java stubs/manager/ManagerStandIn.java PORT FOLDER [KEYSTORE PASSWORD]
 * With a keystore (made with keytool) and its password it serves HTTPS. The folder holds the
 * manager's files (manager/config/..., GeoXmlFiles/), settings.ini (dd=, ddMode=, encryption=
 * lines) and receives received/<servlet>.log: what agents upload, and their download requests. The licence check always refuses (status=0) and a
 * desktop agent's running request is always disallowed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagerStandIn {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Manager stand-in listening on port " + args[0] + ", folder " + args[1]);
    }

    public static HttpServer start(int port, String folder, String keystore, String password) throws Exception {
        HttpServer server;
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        server.createContext("/servlet/", ex -> {
            try {
                handle(ex, new File(folder));
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, File folder) throws Exception {
        String servlet = ex.getRequestURI().getPath().substring("/servlet/".length());
        String query = ex.getRequestURI().getQuery();
        List<String> lines = new ArrayList<>(List.of(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")));
        switch (servlet) {
            case "com.eg.download": {
                record(folder, servlet, lines);
                File f = new File(folder, value(lines, "File"));
                if (!f.isFile()) {
                    reply(ex, 404, new byte[0]);
                    return;
                }
                text(ex, "Time=" + f.lastModified() + "\n" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                return;
            }
            case "com.eg.sendGeoFiles": {
                ByteArrayOutputStream jar = new ByteArrayOutputStream();
                JarOutputStream out = new JarOutputStream(jar);
                for (String name : lines.subList(1, lines.size())) {
                    File f = new File(folder, "GeoXmlFiles/" + name);
                    if (f.isFile()) {
                        out.putNextEntry(new JarEntry(name));
                        out.write(Files.readAllBytes(f.toPath()));
                    }
                }
                out.close();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write((jar.size() + "$").getBytes(StandardCharsets.US_ASCII));
                body.write(jar.toByteArray());
                reply(ex, 200, body.toByteArray());
                return;
            }
            case "com.eg.time":
                text(ex, "time=" + System.currentTimeMillis());
                return;
            case "com.eg.validateAgent":
                text(ex, "status=0");
                return;
            case "com.eg.agentSettings":
                text(ex, new String(Files.readAllBytes(new File(folder, "settings.ini").toPath()), StandardCharsets.UTF_8));
                return;
            case "com.eg.validNick": {
                String host = value(lines, "host");
                text(ex, "nick=" + (host == null || host.trim().isEmpty() ? "INVALID_NICK" : host.trim()));
                return;
            }
            case "com.eg.desktop":
                record(folder, servlet + "?" + query, lines);
                text(ex, "ok=" + ("action=running".equals(query) ? "disallowed" : "true"));
                return;
            case "com.eg.registerAgent":
            case "com.eg.agentInfo":
            case "com.eg.virtualInfo":
            case "com.eg.upload":
            case "com.eg.ddUpload":
                record(folder, servlet, lines);
                text(ex, "ok=true");
                return;
            default:
                reply(ex, 404, new byte[0]);
        }
    }

    private static String value(List<String> lines, String key) {
        for (String l : lines) {
            if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        }
        return null;
    }

    /** appends the request to received/<servlet>.log and prints it */
    private static synchronized void record(File folder, String servlet, List<String> lines) throws Exception {
        File dir = new File(folder, "received");
        dir.mkdirs();
        String name = servlet.contains("?") ? servlet.substring(0, servlet.indexOf('?')) : servlet;
        String text = "--- " + servlet + "\n" + String.join("\n", lines) + "\n";
        try (FileWriter w = new FileWriter(new File(dir, name + ".log"), StandardCharsets.UTF_8, true)) {
            w.write(text);
        }
        System.out.print(text);
    }

    private static void text(HttpExchange ex, String s) throws Exception {
        reply(ex, 200, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
