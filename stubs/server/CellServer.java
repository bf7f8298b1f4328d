/*
 * Stand-in for the Cell Tracker server, which can't be had here: a small working server for the
 * app's protocol (tasks login, profile, cell, upload; see README.md). Accounts come from a text
 * file, one "email;password;createdDate;displayName" a line; uploaded cells are kept in memory.
 * Run: java stubs/server/CellServer.java PORT FILE
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CellServer {

    private static final Pattern OBJECT = Pattern.compile("\\{[^}]*\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)");
    private static final String REFUSED = "{\"success\": false, \"error\": \"login\"}";

    /** email: password, createdDate, displayName */
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** email: cell (mcc/mnc/lac/cid): uploaded positions {lat, lng} */
    private final Map<String, Map<String, List<double[]>>> cells = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("CellServer listening on 127.0.0.1:" + args[0]);
    }

    /** Starts a server on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port, String accountsFile) throws IOException {
        CellServer cellServer = new CellServer();
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] fields = line.split(";", 4);
            if (fields.length == 4) {
                cellServer.accounts.put(fields[0], new String[]{fields[1], fields[2], fields[3]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", cellServer::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String answer(Map<String, String> form) {
        String email = form.get("email");
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(form.get("password"))) {
            return REFUSED;
        }
        Map<String, List<double[]>> own = cells.computeIfAbsent(email, e -> new HashMap<>());
        switch (String.valueOf(form.get("task"))) {
            case "login":
                return success("\"displayName\": " + quote(account[2]));
            case "profile":
                long more = accounts.keySet().stream()
                        .filter(e -> cells.getOrDefault(e, Map.of()).size() > own.size()).count();
                return success("\"createdDate\": " + quote(account[1]) + ", \"pos\": " + (1 + more)
                        + ", \"count\": " + accounts.size() + ", \"cells\": " + own.size());
            case "cell":
                double lat = 0;
                double lng = 0;
                int n = 0;
                for (Map<String, List<double[]>> uploaded : cells.values()) {
                    for (double[] position : uploaded.getOrDefault(cellKey(form), List.of())) {
                        lat += position[0];
                        lng += position[1];
                        n++;
                    }
                }
                if (n == 0) {
                    return "{\"success\": false}";
                }
                lat /= n;
                lng /= n;
                return success("\"lat\": " + lat + ", \"lng\": " + lng + ", \"address\": "
                        + quote(String.format(Locale.ROOT, "%.5f, %.5f", lat, lng)));
            case "upload":
                Matcher object = OBJECT.matcher(form.getOrDefault("cells", ""));
                while (object.find()) {
                    Map<String, String> cell = new HashMap<>();
                    Matcher field = FIELD.matcher(object.group());
                    while (field.find()) {
                        cell.put(field.group(1), field.group(2).trim());
                    }
                    own.computeIfAbsent(cellKey(cell), k -> new ArrayList<>()).add(new double[]{
                            Double.parseDouble(cell.get("lat")), Double.parseDouble(cell.get("lng"))});
                }
                return success("\"cells\": " + own.size());
            default:
                return "{\"success\": false}";
        }
    }

    private static String cellKey(Map<String, String> cell) {
        return cell.get("mcc") + "/" + cell.get("mnc") + "/" + cell.get("lac") + "/" + cell.get("cid");
    }

    private static String success(String data) {
        return "{\"success\": true, \"data\": {" + data + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
