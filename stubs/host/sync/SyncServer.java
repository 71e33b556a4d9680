/*
 * Stand-in for the app's sync web service, which cannot be had here. It serves only the three
 * endpoints the app calls, on a port of this machine, for the accounts given at start (the
 * website creates accounts; the app never does):
 *   POST /api/login {email, password} -> {token}, or 401 for a wrong email or password
 *   GET  /api/profile -> {profile}: the last profile stored, {} before any
 *   POST /api/profile and POST /api/swings store the JSON body
 * The last three need "Authorization: Bearer <token>" and answer 401 without a valid one. Each
 * stored item is printed on standard output.
 * Start: java stubs/host/sync/SyncServer.java PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]
 */
package sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SyncServer {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> profiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> swings = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Port 0 takes any free port; accounts are "email:password". */
    public SyncServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login", this::login);
        server.createContext("/api/profile", exchange -> authorized(exchange, email -> {
            if ("GET".equals(exchange.getRequestMethod()))
                return "{\"profile\":" + profiles.getOrDefault(email, "{}") + "}";
            profiles.put(email, body(exchange));
            System.out.println("profile " + email + " " + profiles.get(email));
            return "{\"stored\":true}";
        }));
        server.createContext("/api/swings", exchange -> authorized(exchange, email -> {
            if (!"POST".equals(exchange.getRequestMethod())) return null;
            String swing = body(exchange);
            List<String> stored = swings.computeIfAbsent(email, key -> new ArrayList<>());
            stored.add(swing);
            System.out.println("swing " + email + " " + swing);
            return "{\"stored\":" + stored.size() + "}";
        }));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String profile(String email) { return profiles.get(email); }

    public List<String> swings(String email) { return swings.getOrDefault(email, List.of()); }

    public void stop() { server.stop(0); }

    private void login(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String email = field(body, "email"), password = field(body, "password");
        if (!"POST".equals(exchange.getRequestMethod()) || email == null
                || password == null || !password.equals(passwords.get(email))) {
            send(exchange, 401, "{\"error\":\"invalid credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        send(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private interface Handler { String handle(String email) throws IOException; }

    private void authorized(HttpExchange exchange, Handler handler) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String email = header != null && header.startsWith("Bearer ")
                ? tokens.get(header.substring(7)) : null;
        if (email == null) { send(exchange, 401, "{\"error\":\"sign in first\"}"); return; }
        String answer = handler.handle(email);
        if (answer == null) send(exchange, 405, "{\"error\":\"method not allowed\"}");
        else send(exchange, 200, answer);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /** The string value of "name" in a flat JSON object, with \" and \\ escapes; null if absent. */
    static String field(String json, String name) {
        int key = json.indexOf("\"" + name + "\"");
        if (key < 0) return null;
        int quote = json.indexOf('"', json.indexOf(':', key + name.length() + 2) + 1);
        if (quote < 0) return null;
        StringBuilder value = new StringBuilder();
        for (int i = quote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return value.toString();
            if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
            value.append(c);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SyncServer PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]");
            System.exit(2);
        }
        String[] accounts = Arrays.copyOfRange(args, 1, args.length);
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), accounts);
        System.out.println("Sync stand-in listening on http://127.0.0.1:" + server.port());
    }
}
