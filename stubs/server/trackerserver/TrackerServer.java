// Stand-in for the fleet server the app talks to (a server that commands tracker devices, not rebuilt here).
// A small HTTP server on the JDK's com.sun.net.httpserver: GET /getapp.aspx on the web port answers the
// web service's URL; POST /openapiv3.asmx/<Method> on the API port answers an ASP.NET-style <string> reply,
// computed by the method's handler from the data in memory (seeded from seed.json at start).
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class TrackerServer {
    public static final int WEB_PORT = 80;
    public static final int API_PORT = 8088;

    /** One web service method: its answer from the request's form fields. */
    public interface Method {
        String call(Map<String, String> p) throws Exception;
    }

    public final Data data;
    private final Map<String, Method> methods = new HashMap<>();
    /** Other pages of the web port, by lower-case path. */
    private final Map<String, HttpHandler> pages = new HashMap<>();
    private final HttpServer web;
    private final HttpServer api;

    public TrackerServer(int webPort, int apiPort) throws Exception {
        data = new Data();
        AccountMethods.register(this);
        TripMethods.register(this);
        SigninMethods.register(this);
        ReportMethods.register(this);
        MediaMethods.register(this);
        TrackingMethods.register(this);
        CommandMethods.register(this);
        UserMethods.register(this);
        InetAddress address = address();
        web = HttpServer.create(new InetSocketAddress(address, webPort), 0);
        web.createContext("/", this::handleWeb);
        api = HttpServer.create(new InetSocketAddress(address, apiPort), 0);
        api.createContext("/", this::handleApi);
        web.setExecutor(Executors.newCachedThreadPool());
        api.setExecutor(Executors.newCachedThreadPool());
    }

    /** Where the hosts file points the server's names (a loopback address), else every address. */
    static InetAddress address() {
        try {
            return InetAddress.getByName("www.tracker-server.example");
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static TrackerServer start() throws Exception {
        TrackerServer server = new TrackerServer(WEB_PORT, API_PORT);
        server.web.start();
        server.api.start();
        return server;
    }

    public void stop() {
        web.stop(0);
        api.stop(0);
    }

    public void register(String name, Method method) {
        methods.put(name, method);
    }

    public void page(String path, HttpHandler handler) {
        pages.put(path.toLowerCase(), handler);
    }

    /** Calls a method as the app would, without HTTP: for the stand-in device and for checks. */
    public String call(String name, Map<String, String> p) throws Exception {
        Method method = methods.get(name);
        if (method == null) {
            throw new IllegalArgumentException("no method " + name);
        }
        synchronized (data) {
            return method.call(p);
        }
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (pages.containsKey(path.toLowerCase())) {
            pages.get(path.toLowerCase()).handle(ex);
            return;
        }
        if (!path.equalsIgnoreCase("/getapp.aspx")) {
            data.serveFile(ex);
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost";
        }
        host = host.replaceAll(":\\d+$", "");
        send(ex, 200, "text/plain", "http://" + host + ":" + API_PORT + "/openapiv3.asmx\r\n");
    }

    private void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = "/openapiv3.asmx/";
        if (!path.startsWith(prefix)) {
            data.serveFile(ex);
            return;
        }
        String name = path.substring(prefix.length());
        Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            p.putAll(parseForm(query));
        }
        String answer;
        try {
            answer = call(name, p);
        } catch (IllegalArgumentException e) {
            send(ex, 500, "text/plain", e.getMessage());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<string xmlns=\"http://tempuri.org/\">" + escape(answer) + "</string>");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The README's start: runs until the process is ended. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in tracking server: web port " + WEB_PORT + ", web service port " + API_PORT);
        Thread.currentThread().join();
    }
}
