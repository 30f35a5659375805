/*
 * Stand-in for the study server, which cannot be had here. It serves the account calls the app's
 * ApiRequestTask and page make: POST /login, GET /me and POST /logout, with session tokens kept in
 * memory. Run it alone with `java stubs/StudyServer.java <port>`; tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StudyServer {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final Map<String, String> emailByToken = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Serves on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        StudyServer study = new StudyServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                study.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String email = emailByToken.get(token);
        if (route.equals("POST /login")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String given = field(body, "email");
            if (given.isEmpty() || field(body, "password").isEmpty()) {
                send(exchange, 400, "{\"code\":\"missing_fields\"}");
                return;
            }
            StringBuilder fresh = new StringBuilder();
            for (int i = 0; i < 40; i++) fresh.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            emailByToken.put(fresh.toString(), given);
            send(exchange, 200, "{\"token\":\"" + fresh + "\",\"email\":" + quote(given) + "}");
        } else if (!route.equals("GET /me") && !route.equals("POST /logout")) {
            send(exchange, 404, "{\"code\":\"not_found\"}");
        } else if (email == null) {
            send(exchange, 401, "{\"code\":\"unauthorized\"}");
        } else if (route.equals("GET /me")) {
            send(exchange, 200, "{\"email\":" + quote(email) + "}");
        } else {
            emailByToken.remove(token);
            send(exchange, 200, "{\"ok\":true}");
        }
    }

    /** The string value of a top-level field in a JSON body, or "" where it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
