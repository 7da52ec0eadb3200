// Stand-in for the app's two servers, which can't be had here: the stops data server
// (/app_scripts/stops_data.php) and the update server (/download/app_updates.php and the APK it names).
// It answers from its own data file, stops-server.json, over HTTPS on a free port of 127.0.0.1, with a certificate
// for both servers' names that it makes at its first start and that the JVM trusts from then on. The app's URLs
// stay as written and reach it through the JVM's https.proxyHost and https.proxyPort: a proxy on another free port
// of 127.0.0.1 passes each CONNECT tunnel on to the HTTPS server (see useAsProxy).
package stopsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StopsServer {
    private static final String DATA = "stops-server.json";
    private static final double EARTH_RADIUS = 6371009;
    private static final String HOSTS = "dns:stops-server.example,dns:updates.example";
    private static final char[] PASSWORD = "stops-server".toCharArray();
    private static SSLContext tls;

    /** Every form that was posted to the two servers, oldest first. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** The data file's contents, which the answers are made from. */
    public final JSONObject data;
    private final Map<String, Deque<Long>> deviceRequests = new HashMap<>();
    private final HttpsServer http;
    private final ServerSocket proxy;

    public StopsServer() throws IOException, JSONException {
        data = new JSONObject(new String(resource(DATA), StandardCharsets.UTF_8));
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException | IOException | RuntimeException e) {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        proxy = new ServerSocket(0, 50, http.getAddress().getAddress());
        new Thread(this::tunnel, "StopsServer proxy").start();
    }

    /** Starts a server and points the JVM's HTTPS proxy at it. */
    public static StopsServer useAsProxy() throws IOException, JSONException {
        StopsServer server = new StopsServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxy.getLocalPort()));
        return server;
    }

    public void stop() throws IOException {
        proxy.close();
        http.stop(0);
    }

    /**
     * The servers' key and certificate, made once in a JVM with the JDK's keytool, before its first TLS connection;
     * from then on the JVM trusts the certificate.
     */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                Path store = Files.createTempDirectory("stops-server").resolve("stops-server.p12");
                String keytoolPath = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                Process keytool = new ProcessBuilder(keytoolPath, "-genkeypair", "-keystore", store.toString(),
                        "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "stops-server",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=stops-server.example",
                        "-ext", "SAN=" + HOSTS)
                        .redirectErrorStream(true).start();
                readAll(keytool.getInputStream());
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                System.setProperty("javax.net.ssl.trustStore", store.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, PASSWORD);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, PASSWORD);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), null, null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** Answers each CONNECT with a tunnel to the HTTPS server, until the server stops. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (String head = ""; !head.endsWith("\r\n\r\n"); ) {     // the CONNECT line and its headers
                    int c = in.read();
                    if (c == -1) {
                        throw new IOException("Closed before its headers ended");
                    }
                    head += (char) c;
                }
                Socket server = new Socket(http.getAddress().getAddress(), http.getAddress().getPort());
                client.getOutputStream().write(
                        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, server);
                pipe(server, client);
            } catch (IOException e) {
                // closed, or a client gone: the next one is served
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (Socket out = to) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.getInputStream().read(buffer)) != -1; ) {
                    out.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException e) {
                // the other side closed
            }
        }, "StopsServer tunnel").start();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        if (path.endsWith(".php")) {
            requests.add(form);
        }
        String answer;
        if (path.equals("/app_scripts/stops_data.php")) {
            answer = stopsData(form);
        } else if (path.equals("/download/app_updates.php")) {
            answer = form.containsKey("download")
                    ? "https://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + data.getString("apk")
                    : form.containsKey("check_version") ? String.valueOf(data.get("newest_version_code")) : "";
        } else if (path.equals("/download/" + data.getString("apk"))) {
            reply(exchange, 200, resource(data.getString("apk")));
            return;
        } else {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String stopsData(Map<String, String> form) throws JSONException {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return "1";
        }
        if (form.containsKey("stop_id")) {
            return arrivals(Integer.parseInt(form.get("stop_id")), form.get("device_id"), form.containsKey("get_exsl"));
        }
        if (!"1".equals(form.get("load"))) {
            return "1";
        }
        JSONArray cities = new JSONArray().put(columns(data.getJSONArray("cities"), 0, 1));
        if (!form.containsKey("city_num")) {
            return cities.toString();
        }
        int city = Integer.parseInt(form.get("city_num"));
        JSONArray routeRows = new JSONArray();
        JSONArray routes = data.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONArray route = routes.getJSONArray(i);
            if (route.getInt(2) == city) {
                for (int direction = 0; direction < 2; direction++) {
                    String stops = new JSONArray(routeStops(route, direction)).join(",");
                    routeRows.put(new JSONArray().put(route.getInt(0)).put(route.getString(1)).put(direction)
                            .put(stops).put(city));
                }
            }
        }
        JSONArray stopRows = new JSONArray();
        JSONArray stops = data.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            if (stops.getJSONArray(i).getInt(4) == city) {
                stopRows.put(stops.getJSONArray(i));
            }
        }
        return cities.put(new JSONArray().put(columns(routeRows, 0, 1, 2, 3, 4))
                .put(columns(stopRows, 0, 1, 2, 3, 4))).toString();
    }

    /** Route id to [minutes, status] for the routes that pass the stop, or "2" when none does. */
    private String arrivals(int stopId, String deviceId, boolean withExsl) throws JSONException {
        double wait = waitMinutes(deviceId);
        if (wait > 0) {
            return new JSONObject().put("0", new JSONArray().put(wait).put(4)).toString();
        }
        JSONObject answer = new JSONObject();
        JSONArray routes = data.getJSONArray("routes");
        JSONArray vehicles = data.getJSONArray("vehicles");
        for (int r = 0; r < routes.length(); r++) {
            JSONArray route = routes.getJSONArray(r);
            if (!routeStops(route, 0).contains(stopId)) {
                continue;
            }
            double best = Double.MAX_VALUE;
            int status = 3;
            for (int v = 0; v < vehicles.length(); v++) {
                JSONArray vehicle = vehicles.getJSONArray(v);
                if (vehicle.getInt(0) != route.getInt(0) || (vehicle.getBoolean(6) && !withExsl)) {
                    continue;
                }
                List<Integer> stops = routeStops(route, vehicle.getInt(1));
                int next = vehicle.getInt(2);
                int target = stops.indexOf(stopId);
                double metres = distance(vehicle.getDouble(3), vehicle.getDouble(4), stop(stops.get(next)));
                boolean standing = metres <= data.getDouble("at_stop_metres");
                if (next == target && standing) {
                    best = 0;
                    status = 1;
                } else if (next <= target) {
                    for (int i = next; i < target; i++) {
                        JSONArray from = stop(stops.get(i));
                        metres += distance(from.getDouble(2), from.getDouble(3), stop(stops.get(i + 1)));
                    }
                    double minutes = metres / 1000 / vehicle.getDouble(5) * 60;
                    if (status != 1 && minutes < best) {
                        best = minutes;
                        status = 0;
                    }
                } else if (status == 3 && standing && next == stops.size() - 1) {
                    status = 5;
                }
            }
            double minutes = status == 0 ? Math.round(best * 100) / 100.0 : 0;
            answer.put(String.valueOf(route.getInt(0)), new JSONArray().put(minutes).put(status));
        }
        return answer.length() == 0 ? "2" : answer.toString();
    }

    /** 0 while the device is within its requests a minute, else the minutes until it may ask again. */
    private synchronized double waitMinutes(String deviceId) throws JSONException {
        long now = System.currentTimeMillis();
        Deque<Long> times = deviceRequests.computeIfAbsent(String.valueOf(deviceId), k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - 60000) {
            times.removeFirst();
        }
        if (times.size() >= data.getInt("requests_per_minute")) {
            return Math.max(0.01, Math.round((times.peekFirst() + 60000 - now) / 600.0) / 100.0);
        }
        times.addLast(now);
        return 0;
    }

    private static List<Integer> routeStops(JSONArray route, int direction) throws JSONException {
        List<Integer> stops = new ArrayList<>();
        JSONArray list = route.getJSONArray(3);
        for (int i = 0; i < list.length(); i++) {
            stops.add(list.getInt(direction == 0 ? i : list.length() - 1 - i));
        }
        return stops;
    }

    private JSONArray stop(int id) throws JSONException {
        JSONArray stops = data.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            if (stops.getJSONArray(i).getInt(0) == id) {
                return stops.getJSONArray(i);
            }
        }
        throw new JSONException("No stop " + id);
    }

    /** Great-circle distance in metres from a point to a stop. */
    private static double distance(double lat, double lng, JSONArray stop) throws JSONException {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(stop.getDouble(2));
        double dLat = lat2 - lat1, dLng = Math.toRadians(stop.getDouble(3) - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    /** The rows' columns as one list a column: [[first column], [second column], ...]. */
    private static JSONArray columns(JSONArray rows, int... indexes) throws JSONException {
        JSONArray result = new JSONArray();
        for (int index : indexes) {
            JSONArray column = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                column.put(rows.getJSONArray(i).get(index));
            }
            result.put(column);
        }
        return result;
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(readAll(body), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StopsServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Missing " + name);
            }
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
