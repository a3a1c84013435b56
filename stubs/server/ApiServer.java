/*
 * Stand-in for the company's web API (…/api/Home/GetLogin and …/api/Home/SaveLocationLog), which
 * cannot be had here. It holds the employees it was started with and the device bound to each, and
 * keeps the location log it is sent. Run: java stubs/server/ApiServer.java PORT ID:PASSWORD ...
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer implements HttpHandler {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    public final List<Map<String, String>> log = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer http;

    public ApiServer(int port, String... employees) throws IOException {
        for (String employee : employees) {
            int colon = employee.indexOf(':');
            passwords.put(employee.substring(0, colon), employee.substring(colon + 1));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/Home/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/Home/";
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String id = query.get("EmployeeID");
        boolean get = exchange.getRequestMethod().equals("GET");
        String flag = null;
        if (get && path.equals("/api/Home/GetLogin")) {
            String device = String.valueOf(query.get("DeviceID"));
            if (id == null || !passwords.containsKey(id) || !passwords.get(id).equals(query.get("Password"))) {
                flag = "0";
            } else if (!devices.containsKey(id) || devices.get(id).equals(device)) {
                devices.put(id, device);
                flag = "2";
            } else {
                flag = "1"; // another device than the one bound to this employee
            }
        } else if (get && path.equals("/api/Home/SaveLocationLog")) {
            if (id == null || !passwords.containsKey(id)) {
                flag = "0";
            } else {
                query.put("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                log.add(query);
                System.out.println("SaveLocationLog " + query);
                flag = "1";
            }
        }
        byte[] body = (flag == null ? "Not found" : "[{\"Flag\":\"" + flag + "\"}]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", flag == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(flag == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Web API stand-in at " + server.url() + " for " + server.passwords.keySet());
    }
}
