/*
 * A stand-in for the gateway's web server (its PHP pages), which can't be had here: only the pages the app
 * calls, state in memory, on 127.0.0.1 under /gateway/. Alone: java stubs/server/gateway/GatewayServer.java [PORT]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class GatewayServer {
    /** A path of its own: the app posts to Website + "/page", and a request for "//page" has no path. */
    public static final String BASE = "/gateway/";
    public static final String POLL_FILE = "get_sms.php";
    public static final String DEMO_TEXT = " - sent by HTTP SMS Gateway";

    private final HttpServer http;
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Queue<String[]>> queues = new HashMap<>();
    /** The phone's device id by userID, from driver_imei.php. */
    public final Map<String, String> devices = new HashMap<>();
    /** "smsid:statusCode", in the order sms_status.php got them. */
    public final List<String> statuses = new ArrayList<>();
    private int lastSmsId;

    public GatewayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(BASE, this::handle);
        http.start();
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), form);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String answer;
        switch (exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/+", "")) {
            case "signup.php": answer = signup(form); break;
            case "login_info.php": answer = login(form); break;
            case "driver_imei.php":
                devices.put(form.get("userID"), form.get("imeiID"));
                answer = json("code", "1");
                break;
            case POLL_FILE: answer = poll(form.get("userID")); break;
            case "sms_status.php":
                statuses.add(form.get("smsid") + ":" + form.get("statusCode"));
                System.out.println("gateway: sms " + form.get("smsid") + " of user " + form.get("userID") + " status " + form.get("statusCode"));
                answer = json("code", "1");
                break;
            case "api.php": answer = api(form); break;
            default: answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String signup(Map<String, String> form) {
        String username = form.getOrDefault("usrname", "");
        if (username.isEmpty() || accounts.containsKey(username)) {
            return "Username " + username + " is taken or empty";
        }
        Map<String, String> account = new LinkedHashMap<>();
        account.put("code", "1");
        account.put("mess", "Welcome");
        account.put("UserID", String.valueOf(accounts.size() + 1));
        account.put("CompanyName", form.get("name"));
        account.put("Category", "SMS");
        account.put("UserLogo", "");
        account.put("Usernote", "Welcome " + form.get("name") + ", phone " + form.get("number"));
        account.put("ServicesID", "2");
        account.put("appsV", "1");
        account.put("DemoText", DEMO_TEXT);
        account.put("ExpiryDate", LocalDate.now().plusDays(30).toString());
        account.put("Website", url());
        account.put("UsePHP", "1");
        account.put("phpFileLocation", POLL_FILE);
        accounts.put(username, account);
        passwords.put(username, form.get("password"));
        return "Account " + username + " created";
    }

    private Map<String, String> account(Map<String, String> form) {
        String user = form.get("user");
        return accounts.containsKey(user) && passwords.get(user).equals(form.get("pass")) ? accounts.get(user) : null;
    }

    private String login(Map<String, String> form) {
        Map<String, String> account = account(form);
        if (account == null) {
            return json("code", "0", "mess", "Wrong username or password");
        }
        List<String> fields = new ArrayList<>();
        account.forEach((key, value) -> { fields.add(key); fields.add(value); });
        return json(fields.toArray(new String[0]));
    }

    private String api(Map<String, String> form) {
        Map<String, String> account = account(form);
        if (account == null) {
            return json("code", "0", "mess", "Wrong username or password");
        }
        String[] numbers = form.getOrDefault("number", "").split(",");
        for (String number : numbers) {
            queues.computeIfAbsent(account.get("UserID"), k -> new ArrayDeque<>())
                    .add(new String[] {number.trim(), form.getOrDefault("mess", ""), String.valueOf(++lastSmsId)});
        }
        return json("code", "1", "mess", numbers.length + " message(s) queued");
    }

    private String poll(String userID) {
        String[] sms = queues.containsKey(userID) ? queues.get(userID).poll() : null;
        if (sms == null) {
            return json("code", "0");
        }
        return json("code", "1", "mesg", "SMS " + sms[2] + " to " + sms[0], "number", sms[0], "msg", sms[1], "smsid", sms[2]);
    }

    private static void parse(String encoded, Map<String, String> into) {
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.trim().split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** A flat JSON object of string values, from key, value, key, value… */
    private static String json(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i++) {
            String s = keysAndValues[i] == null ? "" : keysAndValues[i];
            out.append(i == 0 ? "" : i % 2 == 1 ? ":" : ",").append('"')
                    .append(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        }
        return out.append("}").toString();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("gateway stand-in at " + new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }
}
