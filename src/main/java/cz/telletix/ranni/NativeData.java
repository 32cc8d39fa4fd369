/*
 * Loads a timetable network for a service date and answers status, stop list, journey planning,
 * assessment and replanning requests on it. Shared static state holds one NativeNetwork with the
 * key it was loaded for, plus the last manifest receipt, which receipt records and status and plan
 * read. load reads the manifest through metadata first. When that manifest is the bundled one, or
 * the repository load throws and bundled data is usable, load hands off to OfflinePidData, which
 * writes into the same network and loaded fields. load, status, stops, plan and assess are
 * synchronized on the class, so those callers load and swap the cached network one at a time.
 */
package cz.telletix.ranni;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the verified PID feed and answers route queries for the native client. */
public final class NativeData {
    /**
     * Base address passed to the FeedRepository constructor in repository(Context); the system
     * property telletix.feed replaces it.
     */
    static final String BASE = System.getProperty("telletix.feed", "https://timetable.example/spojeni/data-v2/");
    /**
     * Shared realtime cache filled by PidRealtimeClient.fetch(null). status only peeks at it,
     * while plan calls get(1500) and only does so for today's date.
     */
    static final RealtimeCache realtime = new RealtimeCache(() -> PidRealtimeClient.fetch(null));
    /**
     * Created lazily by repository(Context) and reused afterwards, so the Context of later calls
     * does not matter once it exists.
     */
    static FeedRepository repository;
    // Network kept in memory together with the key it was loaded for.
    static NativeNetwork network;
    /**
     * Key of the cached network: the manifest sha256, ':' and the date for downloaded data, or the
     * key chosen by an offline loader. A matching key lets a loader return network without parsing
     * again.
     */
    static String loaded;
    static JSONObject manifest;
    /**
     * Set together by receipt. manifestChecked is the wall-clock millis of that call, and
     * manifestVerifiedAt comes from the source (0 for the national preview).
     */
    static long manifestVerifiedAt, manifestChecked;
    static boolean manifestOffline;

    /**
     * Clears both fields together so a key is never left paired with a missing network. The
     * loaders call it before parsing, which drops the old network before the new one is built.
     */
    static synchronized void releaseNetwork() {
        network = null; loaded = null;
    }

    /**
     * Uses a 15000 ms connect timeout and a 45000 ms read timeout.
     */
    static byte[] download(String url, int max) throws Exception { return download(url, max, 15000, 45000); }

    /**
     * Reads the whole body into memory, and anything other than HTTP 200 fails, including
     * redirects, which are not followed. The size cap is checked before each chunk is written:
     * with max 100 and 90 bytes held, a 20-byte chunk throws. The connection is disconnected in
     * finally on every path.
     */
    static byte[] download(String url, int max, int connect, int read) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(connect); c.setReadTimeout(read); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent", "Telletix/0.6");
        // A null resource is allowed in try-with-resources and is skipped on close, so a non-200
        // status reaches the next line with its code.
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new IOException("Síť není dostupná (" + c.getResponseCode() + ").");
            byte[] buffer = new byte[32768]; int count;
            while ((count = in.read(buffer)) != -1) {
                if (out.size() + count > max) throw new IOException("Datový soubor je příliš velký.");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally { c.disconnect(); }
    }

    /**
     * Returns the app-private directory for the downloaded feed, creating it on demand.
     */
    static java.io.File folder(Context context) { java.io.File d = new java.io.File(context.getFilesDir(), "journey-data-pid"); d.mkdirs(); return d; }

    static void write(java.io.File target, byte[] data) throws Exception {
        // Writes to a sibling .tmp file and then moves it over the target, so an interrupted write
        // leaves a stray .tmp rather than a truncated target.
        java.io.File temp = new java.io.File(target.getPath() + ".tmp"); Files.write(temp.toPath(), data); Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static JSONObject json(byte[] data) throws Exception { return new JSONObject(new String(data, StandardCharsets.UTF_8)); }

    static FeedRepository repository(Context context) throws Exception {
        // Manifest requests get 3000/5000 ms timeouts, so metadata reaches its offline fallback
        // quickly. Other feed files keep 15000/45000 ms.
        if (repository == null) repository = new FeedRepository(folder(context).toPath(), BASE, "pid",
                (url, max) -> download(url, max, url.endsWith("manifest.json") ? 3000 : 15000, url.endsWith("manifest.json") ? 5000 : 45000),
                System::currentTimeMillis);
        return repository;
    }

    /**
     * The offline loaders call this too, so status and plan describe whichever source was recorded
     * last.
     */
    static void receipt(JSONObject downloaded, long verifiedAt, boolean cached) {
        manifest = downloaded; manifestVerifiedAt = verifiedAt; manifestOffline = cached; manifestChecked = System.currentTimeMillis();
    }

    /**
     * On any exception from the repository, returns the bundled PID manifest if it passes its
     * checks, and otherwise rethrows the original error.
     */
    static JSONObject metadata(Context context) throws Exception {
        try {
            FeedRepository.Receipt value = repository(context).inspect();
            receipt(value.manifest(), value.verifiedAt(), value.offline());
            return manifest;
        } catch (Exception ex) { if (OfflinePidData.available(context)) return OfflinePidData.metadata(context); throw ex; }
    }

    static synchronized NativeNetwork load(Context context, String date) throws Exception {
        JSONObject info = metadata(context);
        // OfflinePidData rejects any manifest without embeddedPid, so a manifest that came from
        // the fallback in metadata is routed to the bundled loader here.
        if (info.optBoolean("embeddedPid")) return OfflinePidData.load(context, date);
        String key = info.getString("sha256") + ":" + date;
        // Reuse also requires repository.isAdopted() to be true; otherwise the network is parsed
        // again.
        if (network != null && key.equals(loaded) && repository(context).isAdopted()) return network;
        releaseNetwork();
        try {
            // The callback parses the gzip file at path and rejects the result when its sha
            // differs from the source manifest's sha256, which makes load fail instead of keeping
            // mismatched data.
            FeedRepository.Loaded<NativeNetwork> value = repository(context).load(date, (path, walking, source) -> {
                try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(path)), StandardCharsets.UTF_8)) {
                    NativeNetwork parsed = new NativeNetwork(reader, walking);
                    if (!source.getString("sha256").equals(parsed.sha)) throw new IOException("Jízdní řád neodpovídá manifestu.");
                    return parsed;
                }
            });
            // The key is rebuilt from the manifest returned by this load, not from info, so a
            // manifest that changed in between is cached under its own hash.
            receipt(value.manifest(), value.verifiedAt(), value.offline()); network = value.value(); loaded = manifest.getString("sha256") + ":" + date; return network;
        } catch (Exception ex) { if (OfflinePidData.available(context)) return OfflinePidData.load(context, date); throw ex; }
    }

    /**
     * Returns missing when there is no payload, feed or header, stale when PinnedRealtime.fresh
     * rejects the timestamp at the current second, unsupported when incrementality is nonzero, and
     * fresh otherwise. For example, a fresh header with incrementality 1 yields unsupported.
     */
    static JSONObject liveStatus(RealtimeCache.Snapshot snapshot) throws org.json.JSONException {
        JSONObject payload = snapshot.payload(); JSONObject feed = payload == null ? null : payload.optJSONObject("feed");
        JSONObject header = feed == null ? null : feed.optJSONObject("header");
        long timestamp = header == null ? 0 : header.optLong("timestamp");
        String state = header == null ? "missing" : !PinnedRealtime.fresh(timestamp, System.currentTimeMillis() / 1000) ? "stale" : header.optInt("incrementality") != 0 ? "unsupported" : "fresh";
        return new JSONObject().put("state", state).put("timestamp", timestamp).put("connection", snapshot.connection());
    }

    static synchronized JSONObject status(Context context) throws Exception {
        JSONObject info = metadata(context);
        // ready is true only if the manifest's days contain today's date in NativeNetwork.ZONE; no
        // network is loaded here.
        return new JSONObject().put("ready", info.getJSONObject("days").has(LocalDate.now(NativeNetwork.ZONE).toString())).put("feed", info).put("live", liveStatus(realtime.peek())).put("dataInfo", DataFreshness.describe(info, manifestVerifiedAt, System.currentTimeMillis(), manifestOffline));
    }

    static synchronized JSONArray stops(Context context) throws Exception {
        JSONObject info = metadata(context); String today = LocalDate.now(NativeNetwork.ZONE).toString();
        // Uses today when the feed covers it, and otherwise the feed's start date, so a feed
        // starting tomorrow gives tomorrow's stops.
        return load(context, info.getJSONObject("days").has(today) ? today : info.getString("start")).groupedStops();
    }

    static synchronized JSONObject plan(Context context, JSONObject query) throws Exception {
        // Phase boundaries are taken with nanoTime and reported in whole milliseconds.
        long started = System.nanoTime();
        NativeNetwork data = load(context, query.getString("date"));
        long loaded = System.nanoTime();
        // Other dates get a snapshot with a null payload and "not-requested", which liveStatus
        // reports as missing.
        RealtimeCache.Snapshot live = query.getString("date").equals(LocalDate.now(NativeNetwork.ZONE).toString()) ? realtime.get(1500) : new RealtimeCache.Snapshot(null, "not-requested");
        JSONObject feed = live.payload();
        long liveReady = System.nanoTime();
        JSONObject result = data.plan(query, feed, System.currentTimeMillis() / 1000); long planned = System.nanoTime();
        result.put("timings", new JSONObject()
                .put("loadMs", (loaded - started) / 1_000_000).put("liveWaitMs", (liveReady - loaded) / 1_000_000)
                .put("routingMs", (planned - liveReady) / 1_000_000).put("totalMs", (planned - started) / 1_000_000));
        // manifest is whatever this load just recorded, which can be the bundled manifest.
        result.put("feed", manifest).put("dataInfo", DataFreshness.describe(manifest, manifestVerifiedAt, System.currentTimeMillis(), manifestOffline));
        return result.put("live", liveStatus(live));
    }

    static synchronized JSONObject assess(Context context, JSONObject body, JSONObject live, long now) throws Exception {
        return load(context, body.getString("date")).assess(body, live, now);
    }

    /**
     * Replans from the traveller's position and returns at most three alternatives. An onboard
     * traveller replans from the current leg's destination at its arrival time, a known stopId
     * replans from that stop now, and otherwise the plan starts from the current leg's origin now.
     */
    static JSONObject alternatives(Context context, JSONObject body, JSONObject journey) throws Exception {
        // The string round trip makes a separate copy, so the edits below leave body unchanged.
        JSONObject query = new JSONObject(body.getJSONObject("query").toString());
        // With no position, stage 0 (the first leg) is used.
        JSONObject position = body.optJSONObject("position"); int current = position == null ? 0 : position.optInt("stage");
        JSONArray legs = journey.getJSONArray("legs"); JSONObject leg = legs.getJSONObject(current);
        long replanTime = System.currentTimeMillis() / 1000; JSONObject from = leg.getJSONObject("from");
        if (position != null && position.optBoolean("onboard")) {
            // A cancelled leg, or one whose arrival has already passed, returns the journey
            // unchanged with no alternatives.
            if (leg.optBoolean("cancelled") || leg.getLong("arrival") < replanTime) return journey;
            from = leg.getJSONObject("to"); replanTime = leg.getLong("arrival");
        }
        else if (position != null && !position.optString("stopId").isEmpty()) {
            query.put("from", position.getString("stopId"));
            NativeNetwork data = load(context, body.getString("date"));
            List<Integer> indices = data.indices(position.getString("stopId"));
            // Only the label comes from the first stop matching the id. If none match, the leg's
            // origin names it while the query still uses the given stopId.
            from = indices.isEmpty() ? from : data.stops.get(indices.get(0));
        }
        if (position == null || position.optBoolean("onboard") || position.optString("stopId").isEmpty()) query.put("from", from.getString("id"));
        // Rounds up to a whole minute: 10:03:01 becomes 10:04:00, while 10:03:00 stays as it is.
        ZonedDateTime start = Instant.ofEpochSecond(((replanTime + 59) / 60) * 60).atZone(NativeNetwork.ZONE);
        // With seconds at zero, LocalTime prints HH:mm, which substring keeps; the date may roll
        // over to the next day.
        query.put("date", start.toLocalDate().toString()).put("time", start.toLocalTime().toString().substring(0, 5)).put("direction", "depart").put("fromLabel", from.getString("name"));
        query.remove("preferred"); query.remove("after"); query.remove("before");
        // An arrivalDeadline that is 0 or missing means there is no deadline.
        JSONArray journeys = plan(context, query).getJSONArray("journeys"); JSONArray found = new JSONArray(); long deadline = body.getJSONObject("journey").optLong("arrivalDeadline");
        // Keeps journeys in returned order that depart no earlier than replanTime, marking each late
        // when a positive deadline is exceeded; for example, deadline 1000 with arrival 1060 gives
        // late true.
        for (int i = 0; i < journeys.length() && found.length() < 3; i++) {
            JSONObject item = journeys.getJSONObject(i);
            if (item.getLong("departure") >= replanTime) found.put(new JSONObject().put("schema", 1).put("date", start.toLocalDate().toString()).put("createdAt", System.currentTimeMillis() / 1000).put("journey", item.put("arrivalDeadline", deadline > 0 ? deadline : JSONObject.NULL).put("late", deadline > 0 && item.getLong("arrival") > deadline)).put("query", query));
        }
        // Mutates and returns the journey object passed in.
        return journey.put("alternatives", found).put("replanFrom", from.getString("name")).put("alternativesAt", System.currentTimeMillis() / 1000);
    }
}
