/*
 * A stand-in for the gateway's web server (its PHP pages), which can't be had here.
 * It speaks only the pages the app calls, keeps its state in memory and binds 127.0.0.1:
 *   java stubs/server/gateway/GatewayServer.java [PORT]
 * Pages (form-encoded posts, or a query string; answers are JSON unless said):
 *   signup.php      name, usrname, password, number, email: makes an account (plain text answer)
 *   login_info.php  user, pass, sID: the account's fields, or code "0" with "mess"
 *   driver_imei.php userID, imeiID, sId: records the phone
 *   get_sms.php     userID: hands out each queued message once (the poll file, phpFileLocation)
 *   sms_status.php  smsid, statusCode, userID: records and prints a message's status
 *   api.php         user, pass, number (comma-separated), mess: queues one message per number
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
    /** Under a path of its own, since the app posts to Website + "/page" and a URI that starts "//" has no path. */
    public static final String BASE = "/gateway/";
    public static final String POLL_FILE = "get_sms.php";
    public static final String DEMO_TEXT = " - sent by HTTP SMS Gateway";

    private final HttpServer http;
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final Map<String, Queue<Map<String, String>>> queues = new HashMap<>();
    /** The phone's device id, by userID, as driver_imei.php recorded it. */
    public final Map<String, String> devices = new HashMap<>();
    /** "smsid:statusCode" lines, in the order sms_status.php got them. */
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
        String page = exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/+", "");
        String answer;
        switch (page) {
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
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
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
        account.put("UserID", String.valueOf(accounts.size() + 1));
        account.put("CompanyName", form.get("name"));
        account.put("Category", "SMS");
        account.put("UserLogo", "");
        account.put("Usernote", "Welcome " + form.get("name") + ", your phone is " + form.get("number"));
        account.put("ServicesID", "2");
        account.put("appsV", "1");
        account.put("DemoText", DEMO_TEXT);
        account.put("ExpiryDate", LocalDate.now().plusDays(30).toString());
        account.put("password", form.get("password"));
        account.put("email", form.get("email"));
        accounts.put(username, account);
        return "Account " + username + " created";
    }

    private Map<String, String> account(Map<String, String> form) {
        Map<String, String> account = accounts.get(form.get("user"));
        return account != null && account.get("password").equals(form.get("pass")) ? account : null;
    }

    private String login(Map<String, String> form) {
        Map<String, String> account = account(form);
        if (account == null) {
            return json("code", "0", "mess", "Wrong username or password");
        }
        List<String> fields = new ArrayList<>(List.of("code", "1", "mess", "Welcome"));
        for (String key : List.of("UserID", "CompanyName", "Category", "UserLogo", "Usernote", "ServicesID", "appsV", "DemoText", "ExpiryDate")) {
            fields.add(key);
            fields.add(account.get(key));
        }
        fields.addAll(List.of("Website", url(), "UsePHP", "1", "phpFileLocation", POLL_FILE));
        return json(fields.toArray(new String[0]));
    }

    private String api(Map<String, String> form) {
        Map<String, String> account = account(form);
        if (account == null) {
            return json("code", "0", "mess", "Wrong username or password");
        }
        String[] numbers = form.getOrDefault("number", "").split(",");
        for (String number : numbers) {
            Map<String, String> sms = new HashMap<>();
            sms.put("number", number.trim());
            sms.put("msg", form.getOrDefault("mess", ""));
            sms.put("smsid", String.valueOf(++lastSmsId));
            queues.computeIfAbsent(account.get("UserID"), k -> new ArrayDeque<>()).add(sms);
        }
        return json("code", "1", "mess", numbers.length + " message(s) queued");
    }

    private String poll(String userID) {
        Queue<Map<String, String>> queue = queues.get(userID);
        Map<String, String> sms = queue == null ? null : queue.poll();
        if (sms == null) {
            return json("code", "0");
        }
        return json("code", "1", "mesg", "SMS " + sms.get("smsid") + " to " + sms.get("number"),
                "number", sms.get("number"), "msg", sms.get("msg"), "smsid", sms.get("smsid"));
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.trim().split("&")) {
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
                    .append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append("}").toString();
    }

    public static void main(String[] args) throws IOException {
        GatewayServer server = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("gateway stand-in at " + server.url());
    }
}
