/*
 * Stand-in for the timetable data repository that Core.refresh downloads from (GitHub's commits
 * API and its raw files), which can't be reached here. It serves /commits/main as {"sha": ...}
 * and /raw/<sha>/data/<file> from a data folder it is given, or else from a small data set it
 * generates from TimetableFeed's network, as both real servers publish the same PID timetable:
 * its stops keyed by the feed's stop ids, its routes and its trips in whole minutes, for today and
 * the next seven days, "generated" now in Prague time. The sha is the SHA-1 of the served files.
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
     * stops.json rows are [name, lat, lon, feed stop id]. Day file stop rows are [g, stop, arrival,
     * departure, zone] with g = 200 + stop and TimetableFeed's times rounded down to minutes, as
     * JourneyActivity.trip rounds them.
     */
    static void generate(Map<String, byte[]> files) throws IOException {
        LocalDate today = LocalDate.now(ZONE); List<String> dates = new ArrayList<>(); StringBuilder stops = new StringBuilder(), routes = new StringBuilder(), trips = new StringBuilder();
        for (int i = 0; i < TimetableFeed.NAMES.length; i++) stops.append(i == 0 ? "" : ",").append("[\"").append(TimetableFeed.NAMES[i]).append("\",").append(TimetableFeed.PLACES[i][0]).append(',').append(TimetableFeed.PLACES[i][1]).append(",\"").append(TimetableFeed.id(i)).append("\"]");
        files.put("stops.json", ("{\"s\":[" + stops + "]}").getBytes(StandardCharsets.UTF_8));
        for (String[] route : TimetableFeed.ROUTES) routes.append(routes.length() == 0 ? "" : ",").append("[\"").append(route[0]).append("\",\"").append(route[1]).append("\"]");
        for (TimetableFeed.Trip trip : TimetableFeed.TRIPS) {
            trips.append(trips.length() == 0 ? "[" : ",[").append(trip.route()).append(",\"").append(trip.id()).append("\",0,[");
            for (int i = 0; i < trip.stops().length; i++) trips.append(i == 0 ? "[" : ",[").append(200 + trip.stops()[i]).append(',').append(trip.stops()[i]).append(',').append(trip.arrivals()[i] / 60).append(',').append(trip.departures()[i] / 60).append(",1]");
            trips.append("]]");
        }
        ByteArrayOutputStream day = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(day)) { out.write(("{\"r\":[" + routes + "],\"t\":[" + trips + "]}").getBytes(StandardCharsets.UTF_8)); }
        for (int offset = 0; offset < 8; offset++) {
            String date = today.plusDays(offset).toString(); dates.add("\"" + date + "\"");
            files.put(date + ".json.gz", day.toByteArray());
        }
        String generated = ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("d. M. yyyy H:mm"));
        files.put("manifest.json", ("{\"generated\":\"" + generated + "\",\"dates\":[" + String.join(",", dates) + "]}").getBytes(StandardCharsets.UTF_8));
    }
}
