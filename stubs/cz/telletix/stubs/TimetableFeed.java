/*
 * Stand-in for the PID timetable feed that NativeData downloads through FeedRepository, which
 * can't be reached here. It serves, over HTTPS with the self-signed certificate in stubs/stubs.p12,
 * a schema-2 manifest.json (today and the next seven days, with the size and SHA-256 of every day
 * file and of the walking file), the gzipped day files in NativeNetwork's format and the walking
 * file. The network is small: tram 22 runs Anděl - Újezd - Národní divadlo - Národní třída and
 * metro B Národní třída - Můstek - Náměstí Republiky, each every minute all day; a walk of 4
 * minutes joins Národní divadlo and Národní třída. Realtime builds its trip updates from TRIPS and
 * DataRepository its data set from the same network.
 * Run: java cz.telletix.stubs.TimetableFeed [port]. The app finds it through
 * -Dtelletix.feed=https://127.0.0.1:<port>/data-v2/ and trusts the certificate through
 * -Djavax.net.ssl.trustStore=stubs/stubs.p12 -Djavax.net.ssl.trustStorePassword=telletix
 */
package cz.telletix.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TimetableFeed {
    static final ZoneId ZONE = ZoneId.of("Europe/Prague");
    static final String[] NAMES = {"Anděl", "Újezd", "Národní divadlo", "Národní třída", "Můstek", "Náměstí Republiky"};
    static final double[][] PLACES = {{50.0706, 14.4034}, {50.0813, 14.4054}, {50.0812, 14.4138}, {50.0822, 14.4196}, {50.0835, 14.4244}, {50.0891, 14.4282}};
    /** Route id, line and route type. */
    static final String[][] ROUTES = {{"L22", "22", "0"}, {"L992", "B", "1"}};
    /** A trip: id, route index, stop indices and, per stop, arrival and departure in seconds from the day's base. */
    record Trip(String id, int route, int[] stops, int[] arrivals, int[] departures) {}
    static final List<Trip> TRIPS = new ArrayList<>();
    static {
        for (int start = 0; start < 86_400; start += 60) {
            trip("22", 0, new int[] {0, 1, 2, 3}, start, 180);
            trip("B", 1, new int[] {3, 4, 5}, start + 60, 120);
        }
    }

    /** Calls take 30 seconds at intermediate stops. */
    static void trip(String line, int route, int[] stops, int start, int hop) {
        int[] arrivals = new int[stops.length], departures = new int[stops.length];
        for (int i = 0; i < stops.length; i++) { arrivals[i] = start + i * (hop + 30); departures[i] = arrivals[i] + (i > 0 && i < stops.length - 1 ? 30 : 0); }
        TRIPS.add(new Trip(line + "_" + start / 60, route, stops, arrivals, departures));
    }

    /** The feed's stop id of the stop at this index. */
    static String id(int stop) { return "U" + (stop + 1) + "Z1"; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18712;
        start(port);
        System.out.println("timetable feed: https://127.0.0.1:" + port + "/data-v2/");
    }

    /** Serves the feed on the port; does nothing when a server already listens there. */
    public static void start(int port) throws Exception {
        Map<String, byte[]> files = generate();
        HttpsServer server;
        try { server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0); } catch (BindException running) { return; }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "telletix").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stubs.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/data-v2/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath().substring("/data-v2/".length()));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The manifest, a day file per date and the walking file, by name. */
    static Map<String, byte[]> generate() throws Exception {
        LocalDate today = LocalDate.now(ZONE); String start = today.toString(), end = today.plusDays(7).toString();
        StringBuilder stops = new StringBuilder(), routes = new StringBuilder(), trips = new StringBuilder(), walkingStops = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            stops.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id(i)).append("\",\"name\":\"").append(NAMES[i]).append("\",\"type\":0,\"group\":\"U").append(i + 1)
                .append("\",\"zone\":\"P\",\"lat\":").append(PLACES[i][0]).append(",\"lon\":").append(PLACES[i][1]).append('}');
            walkingStops.append(i == 0 ? "" : ",").append('"').append(id(i)).append("\":[").append(PLACES[i][0]).append(',').append(PLACES[i][1]).append(']');
        }
        for (String[] route : ROUTES) routes.append(routes.length() == 0 ? "" : ",").append("[\"").append(route[0]).append("\",\"").append(route[1]).append("\",").append(route[2]).append(']');
        for (Trip trip : TRIPS) {
            trips.append(trips.length() == 0 ? "" : ",").append("[\"").append(trip.id()).append("\",\"daily\",").append(trip.route()).append(",\"").append(NAMES[trip.stops()[trip.stops().length - 1]]).append("\",null,[");
            for (int i = 0; i < trip.stops().length; i++) trips.append(i == 0 ? "[" : ",[").append(trip.stops()[i]).append(',').append(trip.arrivals()[i]).append(',').append(trip.departures()[i]).append(",0,0,").append(i + 1).append(",0]");
            trips.append("]]");
        }
        String network = "\"stops\":[" + stops + "],\"routes\":[[\"L22\",\"22\",0],[\"L992\",\"B\",1]],\"trips\":[" + trips + "]";
        String sha = sha256((start + end + network).getBytes(StandardCharsets.UTF_8));
        Map<String, byte[]> files = new HashMap<>(); StringBuilder days = new StringBuilder(), specs = new StringBuilder();
        for (LocalDate date = today; !date.isAfter(today.plusDays(7)); date = date.plusDays(1)) {
            String active = "\"" + date.minusDays(1) + "\":[\"daily\"],\"" + date + "\":[\"daily\"],\"" + date.plusDays(1) + "\":[\"daily\"]";
            ByteArrayOutputStream day = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(day)) { out.write(("{\"schema\":2,\"sha256\":\"" + sha + "\",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"active\":{" + active + "}," + network + "}").getBytes(StandardCharsets.UTF_8)); }
            String name = sha.substring(0, 12) + "-" + date + ".json.gz"; files.put(name, day.toByteArray());
            days.append(days.length() == 0 ? "" : ",").append('"').append(date).append("\":\"").append(name).append('"');
            specs.append(specs.length() == 0 ? "" : ",").append('"').append(name).append("\":").append(spec(day.toByteArray()));
        }
        byte[] walking = ("{\"schema\":1,\"stops\":{" + walkingStops + "},\"edges\":[[\"U3Z1\",\"U4Z1\",240],[\"U4Z1\",\"U3Z1\",240]]}").getBytes(StandardCharsets.UTF_8);
        String walkingName = "walking-" + sha256(walking).substring(0, 16) + ".json"; files.put(walkingName, walking);
        files.put("manifest.json", ("{\"schema\":2,\"sha256\":\"" + sha + "\",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"source\":\"https://data.pid.cz/PID_GTFS.zip\",\"scope\":\"pid\",\"checkedAt\":\""
            + Instant.now() + "\",\"days\":{" + days + "},\"files\":{" + specs + "},\"walking\":{\"file\":\"" + walkingName + "\"," + spec(walking).substring(1) + "}").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    static String spec(byte[] bytes) throws Exception { return "{\"bytes\":" + bytes.length + ",\"sha256\":\"" + sha256(bytes) + "\"}"; }
    static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
}
