/*
 * Stand-in for the PID realtime endpoint that PidRealtimeClient reads, which can't be reached
 * here. It answers GTFS Realtime as JSON, built from TimetableFeed's network: the bare endpoint
 * gives today's trips that run within half an hour of now, and ?trip=<id> (repeatable) gives the
 * named trips of today; every stop of every trip is late by the delay set (seconds, 0 by default).
 * Run: java cz.telletix.stubs.Realtime [port] [delay]. The app finds it through
 * -Dtelletix.realtime=http://127.0.0.1:<port>/realtime
 */
package cz.telletix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

public final class Realtime {
    public static volatile int delay;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18713;
        if (args.length > 1) delay = Integer.parseInt(args[1]);
        start(port);
        System.out.println("realtime: http://127.0.0.1:" + port + "/realtime");
    }

    /** Serves the feed on the port; does nothing when a server already listens there. */
    public static void start(int port) throws Exception {
        HttpServer server;
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); } catch (BindException running) { return; }
        server.createContext("/realtime", exchange -> {
            Set<String> wanted = new HashSet<>(); String query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String part : query.split("&")) if (part.startsWith("trip=")) wanted.add(URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8));
            byte[] body = feed(wanted).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Offsets are taken from the service day's base, local noon less twelve hours. */
    static String feed(Set<String> wanted) {
        ZonedDateTime now = ZonedDateTime.now(TimetableFeed.ZONE); LocalDate today = now.toLocalDate(); int late = delay;
        long epoch = now.toEpochSecond(), offset = epoch - (today.atTime(12, 0).atZone(TimetableFeed.ZONE).toEpochSecond() - 43_200);
        StringBuilder entities = new StringBuilder();
        for (TimetableFeed.Trip trip : TimetableFeed.TRIPS) {
            boolean running = trip.departures()[0] - 1800 <= offset && offset <= trip.arrivals()[trip.arrivals().length - 1] + 1800;
            if (wanted.isEmpty() ? !running : !wanted.contains(trip.id())) continue;
            StringBuilder stops = new StringBuilder();
            for (int i = 0; i < trip.stops().length; i++) stops.append(i == 0 ? "" : ",").append("{\"stopSequence\":").append(i + 1).append(",\"stopId\":\"U").append(trip.stops()[i] + 1)
                .append("Z1\",\"arrival\":{\"delay\":").append(late).append("},\"departure\":{\"delay\":").append(late).append("}}");
            entities.append(entities.length() == 0 ? "" : ",").append("{\"id\":\"").append(trip.id()).append("\",\"tripUpdate\":{\"trip\":{\"tripId\":\"").append(trip.id()).append("\",\"startDate\":\"")
                .append(today.toString().replace("-", "")).append("\",\"scheduleRelationship\":0},\"timestamp\":").append(epoch).append(",\"delay\":").append(late).append(",\"stopTimeUpdate\":[").append(stops).append("]}}");
        }
        return "{\"feed\":{\"header\":{\"gtfsRealtimeVersion\":\"2.0\",\"incrementality\":0,\"timestamp\":" + epoch + "},\"entity\":[" + entities + "]}}";
    }
}
