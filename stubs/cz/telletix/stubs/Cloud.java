/*
 * Stand-in for the plans and shifts server that NativeCloud syncs with, which can't be reached
 * here. It keeps in memory, per person, the plan snapshot with its revision and the shift
 * entries it is given. Each request needs "Authorization: Bearer <token>" of a known account,
 * else 401. GET /api/commute-plans gives {revision, snapshot}; POST {revision, snapshot} stores
 * the snapshot as the next revision, or answers 409 when the revision is no longer the current
 * one. GET /api/commute-shifts gives {person, complete, checkedAt, entries}.
 * Run: java cz.telletix.stubs.Cloud [port] [person token [snapshot.json [shifts.json]]]. The app
 * finds it through -Dtelletix.cloud=http://127.0.0.1:<port>/api/
 */
package cz.telletix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cloud {
    /** One person's data; checkedAt (epoch seconds) is when the shifts were last given. */
    static final class Account { long revision, checkedAt; String snapshot = "{\"records\":[]}", entries = "[]"; }
    static final Map<String, Account> PEOPLE = new ConcurrentHashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18714;
        if (args.length > 2) account(args[1], args[2], args.length > 3 ? Files.readString(Path.of(args[3])) : null);
        if (args.length > 4) shifts(args[1], Files.readString(Path.of(args[4])));
        start(port);
        System.out.println("cloud: http://127.0.0.1:" + port + "/api/");
    }

    /** Lets the token act for the person, whose data starts afresh from the snapshot given (none when null). */
    public static void account(String person, String token, String snapshot) {
        Account account = new Account(); if (snapshot != null) account.snapshot = snapshot;
        PEOPLE.put(person, account); TOKENS.put(token, person);
    }

    /** Sets the person's shift entries, a JSON array, as checked now. */
    public static void shifts(String person, String entries) {
        Account account = PEOPLE.get(person);
        synchronized (account) { account.entries = entries; account.checkedAt = System.currentTimeMillis() / 1000; }
    }

    /** Serves the API on the port; does nothing when a server already listens there. */
    public static void start(int port) throws Exception {
        HttpServer server;
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); } catch (BindException running) { return; }
        server.createContext("/api/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization"), path = exchange.getRequestURI().getPath();
            String person = auth != null && auth.startsWith("Bearer ") ? TOKENS.get(auth.substring(7)) : null;
            Account account = person == null ? null : PEOPLE.get(person);
            byte[] in = exchange.getRequestBody().readAllBytes();
            int code = 200; String body;
            if (account == null) { code = 401; body = "{\"error\":\"unauthorized\"}"; }
            else if (path.equals("/api/commute-plans")) synchronized (account) {
                if (exchange.getRequestMethod().equals("POST")) {
                    String text = new String(in, StandardCharsets.UTF_8), revision = field(text, "revision"), snapshot = field(text, "snapshot");
                    if (revision == null || !revision.matches("-?\\d+") || snapshot == null || !snapshot.startsWith("{")) code = 400;
                    else if (Long.parseLong(revision) != account.revision) code = 409;
                    else { account.snapshot = snapshot; account.revision++; }
                }
                body = "{\"revision\":" + account.revision + ",\"snapshot\":" + account.snapshot + "}";
            } else if (path.equals("/api/commute-shifts")) synchronized (account) {
                body = "{\"person\":\"" + person.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"complete\":true,\"checkedAt\":" + account.checkedAt + ",\"entries\":" + account.entries + "}";
            } else { code = 404; body = "{\"error\":\"not found\"}"; }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /** The raw text of a top-level member's value in a JSON object, or null when it has none. */
    static String field(String json, String key) {
        int depth = 0, start = -1; String last = null;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '"') {
                int end = i + 1; while (end < json.length() && json.charAt(end) != '"') end += json.charAt(end) == '\\' ? 2 : 1;
                last = json.substring(i + 1, Math.min(end, json.length())); i = end; continue;
            }
            if (start >= 0 && depth == 1 && (ch == ',' || ch == '}')) return json.substring(start, i).trim();
            if (ch == '{' || ch == '[') depth++;
            else if (ch == '}' || ch == ']') depth--;
            else if (ch == ':' && depth == 1 && key.equals(last)) start = i + 1;
        }
        return null;
    }
}
