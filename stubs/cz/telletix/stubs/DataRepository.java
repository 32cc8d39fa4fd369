/*
 * Stand-in for the timetable data repository that Core.refresh downloads from (GitHub's commits
 * API and its raw files), which can't be reached here. It serves /commits/main as {"sha": ...}
 * and /raw/<sha>/data/<file> from a data folder it is given, or else from a small data set it
 * generates: five stops and two routes for today and the next seven days, "generated" now in
 * Prague time. The sha is the SHA-1 of the served files.
 * Run: java cz.telletix.stubs.DataRepository [port] [folder]. The app finds it through
 * -Dtelletix.commits=http://127.0.0.1:<port>/commits/main -Dtelletix.raw=http://127.0.0.1:<port>/raw/
 */
package cz.telletix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public final class DataRepository {
    static final ZoneId ZONE = ZoneId.of("Europe/Prague");
    static final String[] STOPS = {"Náměstí Míru", "Jana Masaryka", "Karlovo náměstí", "Moráň", "Albertov"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18711;
        start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("data repository: http://127.0.0.1:" + port + "/");
    }

    /** Serves the files on the port; does nothing when a server already listens there. */
    public static void start(int port, Path folder) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        if (folder == null) generate(files);
        else try (var list = Files.list(folder)) { for (Path file : (Iterable<Path>) list::iterator) if (Files.isRegularFile(file)) files.put(file.getFileName().toString(), Files.readAllBytes(file)); }
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        files.forEach((name, bytes) -> { digest.update(name.getBytes(StandardCharsets.UTF_8)); digest.update(bytes); });
        String sha = HexFormat.of().formatHex(digest.digest()), data = "/raw/" + sha + "/data/";
        HttpServer server;
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); } catch (BindException running) { return; }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/commits/main") ? ("{\"sha\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8)
                : path.startsWith(data) ? files.get(path.substring(data.length())) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Stop rows are [g, stop, arrival, departure, zone] with g = 200 + stop. Route 22 runs stops
     * 0-1-2-3 every 15 minutes from 05:00, route 18 runs 2-3-4 every 10 minutes from 05:03; a hop
     * takes 4 minutes and a call 1.
     */
    static void generate(Map<String, byte[]> files) throws IOException {
        LocalDate today = LocalDate.now(ZONE); List<String> dates = new ArrayList<>(); StringBuilder stops = new StringBuilder();
        for (int i = 0; i < STOPS.length; i++) stops.append(i == 0 ? "" : ",").append("[\"").append(STOPS[i]).append("\",50.07,14.42,\"U").append(i + 1).append("\"]");
        files.put("stops.json", ("{\"s\":[" + stops + "]}").getBytes(StandardCharsets.UTF_8));
        StringBuilder trips = new StringBuilder();
        trip(trips, 0, new int[] {0, 1, 2, 3}, 300, 15);
        trip(trips, 1, new int[] {2, 3, 4}, 303, 10);
        ByteArrayOutputStream day = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(day)) { out.write(("{\"r\":[[\"L22\",\"22\"],[\"L18\",\"18\"]],\"t\":[" + trips.substring(1) + "]}").getBytes(StandardCharsets.UTF_8)); }
        for (int offset = 0; offset < 8; offset++) {
            String date = today.plusDays(offset).toString(); dates.add("\"" + date + "\"");
            files.put(date + ".json.gz", day.toByteArray());
        }
        String generated = ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("d. M. yyyy H:mm"));
        files.put("manifest.json", ("{\"generated\":\"" + generated + "\",\"dates\":[" + String.join(",", dates) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static void trip(StringBuilder out, int route, int[] stops, int first, int every) {
        for (int start = first; start < 24 * 60; start += every) {
            out.append(",[").append(route).append(",\"").append(route).append('-').append(start).append("\",0,[");
            for (int i = 0; i < stops.length; i++) {
                int arrival = start + 5 * i - (i == 0 ? 0 : 1), departure = i == 0 ? start : i == stops.length - 1 ? arrival : arrival + 1;
                out.append(i == 0 ? "[" : ",[").append(200 + stops[i]).append(',').append(stops[i]).append(',').append(arrival).append(',').append(departure).append(",1]");
            }
            out.append("]]");
        }
    }
}
