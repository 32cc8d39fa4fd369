/*
 * Fetches, checks and caches a timetable manifest and its per-day data files, and falls back to
 * receipts stored on disk when fetching fails. inspect downloads manifest.json through the
 * Transport, runs validate on it and keeps the result in latest; if that fails it reads
 * last-good.json through cached. open resolves the day file and the walking file through obtain,
 * which reuses a local copy only when its size and SHA-256 match the manifest, and otherwise
 * downloads it. open then decodes both files and, for online receipts, persists the manifest. load
 * chains inspect and open and retries with the two stored receipts. The fields latest, adopted and
 * lastAttempt carry state between these calls.
 */
package cz.telletix.ranni;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;

final class FeedRepository {
    /**
     * Returns the body fetched from url; maximum is a byte cap, and obtain checks the length again
     * after the fetch.
     */
    interface Transport { byte[] fetch(String url, int maximum) throws Exception; }
    /**
     * Receives the path of the day file, the parsed walking links (already checked to be schema 1)
     * and the manifest the files came from.
     */
    interface Decoder<T> { T decode(Path route, JSONObject walking, JSONObject manifest) throws Exception; }
    /**
     * verifiedAt is the clock time of an online fetch or the stored time of a disk copy; offline
     * marks a disk copy, for which open never downloads.
     */
    record Receipt(JSONObject manifest, long verifiedAt, boolean offline) {}
    record Loaded<T>(T value, JSONObject manifest, long verifiedAt, boolean offline) {}
    /**
     * 172,800,000 ms is 48 hours, the oldest verification time any receipt may have.
     */
    static final long MAX_OFFLINE = 172_800_000L;
    /**
     * latest is the receipt last returned by inspect or used by open, and adopted is the one open
     * last used successfully; lastAttempt is the clock time of the last fetch attempt.
     */
    final Path directory; final String base; final String scope; final Transport transport; final LongSupplier clock; long lastAttempt = Long.MIN_VALUE; Receipt latest; Receipt adopted;

    FeedRepository(Path directory, String base, String scope, Transport transport, LongSupplier clock) throws Exception {
        // The base must be an https URL with a host, no user info, query or fragment, and a
        // trailing slash, because file names are appended directly, as in base + "manifest.json".
        URI uri = new URI(base); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !base.endsWith("/")) throw new IOException("Neplatný zdroj jízdních řádů.");
        this.directory = directory; this.base = base; this.scope = scope; this.transport = transport; this.clock = clock; Files.createDirectories(directory); }

    static List<String> keys(JSONObject object) { List<String> result = new ArrayList<>(); object.keys().forEachRemaining(result::add); return result; }
    /**
     * Compares references, so it is true only when the receipt inspect holds is the very object
     * that open last adopted.
     */
    boolean isAdopted() { return latest != null && latest == adopted; }

    /**
     * The regex and the round-trip check together reject values such as 2024-02-30;
     * LocalDate.parse throws on those, and the catch turns that into false.
     */
    static boolean day(String value) { try { return value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && LocalDate.parse(value).toString().equals(value); } catch (Exception ignored) { return false; } }

    /**
     * When current is true, national scopes are also checked for freshness against the clock.
     */
    void validate(JSONObject manifest, boolean current) throws Exception {
        String checksum = manifest.optString("sha256"); String start = manifest.optString("start"); String end = manifest.optString("end");
        JSONObject days = manifest.optJSONObject("days");
        // ISO dates sort as strings in calendar order, so compareTo checks start <= end; days must
        // hold 1 to 366 entries.
        if (manifest.optInt("schema") != 2 || !checksum.matches("[a-f0-9]{64}") || !day(start) || !day(end)
                || start.compareTo(end) > 0 || days == null || days.length() == 0 || days.length() > 366) throw new IOException("Neplatný jízdní řád.");
        // Every date from start to end inclusive needs an entry; for example, start 2024-03-01 and
        // end 2024-03-03 require three keys.
        for (LocalDate date = LocalDate.parse(start); !date.isAfter(LocalDate.parse(end)); date = date.plusDays(1)) {
            if (!days.has(date.toString())) throw new IOException("Neúplné období jízdních řádů."); }
        // Each key must lie within the range and map to the first 12 hex digits of the checksum, a
        // hyphen, the date, and ".json.gz".
        for (String key : keys(days)) if (!day(key) || key.compareTo(start) < 0 || key.compareTo(end) > 0 || !days.getString(key).equals(checksum.substring(0, 12) + "-" + key + ".json.gz")) throw new IOException("Neplatný datový soubor.");
        if ("pid".equals(scope)) {
            // The PID scope requires the PID GTFS source, rejects candidateOnly manifests, and
            // accepts a scope field only when it is empty or equal to "pid".
            if (!"https://data.pid.cz/PID_GTFS.zip".equals(manifest.optString("source")) || manifest.optBoolean("candidateOnly") || (!manifest.optString("scope").isEmpty() && !"pid".equals(manifest.optString("scope")))) throw new IOException("Jízdní řád nepatří do PID."); }
        else if (scope != null) {
            // Any other non-null scope must name itself, be candidateOnly and use the
            // national-preview channel; a null scope skips every check in this branch.
            if (!scope.equals(manifest.optString("scope")) || !manifest.optBoolean("candidateOnly") || !"national-preview".equals(manifest.optString("channel"))) throw new IOException("Jízdní řád patří jinému rozsahu dopravy.");
            // All three network sections must report a positive trip count.
            JSONObject coverage = manifest.getJSONObject("sourceCoverage"); for (String section : new String[] {"pid", "rail", "ostrava"}) if (coverage.getJSONObject(section).optInt("trips") <= 0) throw new IOException("Chybí část dopravní sítě.");
            // For these scopes, spec throws when any day file lacks a files entry, so every day
            // file gets a hash check.
            for (String key : keys(days)) spec(manifest, days.getString(key), 20_000_000);
            JSONObject walking = manifest.getJSONObject("walking"); String file = walking.getString("file");
            // The walking file name must embed the first 16 hex digits of its own sha256.
            if (!file.matches("walking-[a-f0-9]{16}\\.json") || !file.equals("walking-" + walking.getString("sha256").substring(0, 16) + ".json")) throw new IOException("Neplatná pěší data."); checkSpec(walking, 16_000_000);
            // checkedAt may be up to 5 minutes ahead of the clock and at most 48 hours old.
            if (current) { long verified = Instant.parse(manifest.getString("checkedAt")).toEpochMilli(); long now = clock.getAsLong();
                // Today is taken in the Prague time zone, so whether today falls within the
                // start..end range follows local dates rather than UTC.
                String today = Instant.ofEpochMilli(now).atZone(ZoneId.of("Europe/Prague")).toLocalDate().toString();
                if (verified > now + 300_000L || now - verified > MAX_OFFLINE || today.compareTo(start) < 0 || today.compareTo(end) > 0) throw new IOException("Národní jízdní řád není aktuální."); }
        }
    }
    static void checkSpec(JSONObject spec, int maximum) throws Exception {
        long bytes = spec.getLong("bytes");
        // bytes must be a JSON number equal to its long value: 12.5 reads as 12 through getLong
        // but fails the doubleValue test, and a string "12" fails the instanceof test. The value
        // must also lie between 1 and maximum.
        if (!(spec.get("bytes") instanceof Number) || ((Number) spec.get("bytes")).doubleValue() != bytes
                || bytes <= 0 || bytes > maximum || !spec.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Neplatný kontrolní součet dat."); }
    /**
     * Returns null when the manifest has no entry for file; that is allowed only for a null or
     * "pid" scope, and obtain then checks the size alone.
     */
    JSONObject spec(JSONObject manifest, String file, int maximum) throws Exception { JSONObject files = manifest.optJSONObject("files"); JSONObject spec = files == null ? null : files.optJSONObject(file); if (spec != null) checkSpec(spec, maximum); else if (scope != null && !"pid".equals(scope)) throw new IOException("Chybí kontrolní součet dat."); return spec; }

    /**
     * Any receipt read from disk is marked offline, and it must have been verified no more than 48
     * hours before the current clock time and no more than 5 minutes after it.
     */
    Receipt cached(Path receipt) throws Exception {
        // Older installs kept a bare manifest.json instead of a receipt file.
        if (!Files.isRegularFile(receipt) && scope == null && receipt.getFileName().toString().equals("last-good.json")
                && Files.isRegularFile(directory.resolve("manifest.json"))) {
            long verifiedAt = Files.getLastModifiedTime(directory.resolve("manifest.json")).toMillis();
            if (Files.isRegularFile(directory.resolve("manifest-verified-at"))) verifiedAt = Long.parseLong(Files.readString(directory.resolve("manifest-verified-at")).trim());
            JSONObject manifest = new JSONObject(Files.readString(directory.resolve("manifest.json"), StandardCharsets.UTF_8));
            if (!DataFreshness.usableOffline(verifiedAt, clock.getAsLong())) throw new IOException("Uložený jízdní řád už je příliš starý.");
            validate(manifest, false); return new Receipt(manifest, verifiedAt, true); }
        if (!Files.isRegularFile(receipt)) throw new IOException("Uložený jízdní řád není dostupný.");
        JSONObject journal = new JSONObject(Files.readString(receipt, StandardCharsets.UTF_8)); long verifiedAt = journal.getLong("verifiedAt");
        if (!DataFreshness.usableOffline(verifiedAt, clock.getAsLong())) throw new IOException("Uložený jízdní řád už je příliš starý.");
        // validate runs with current false, so a national manifest outside its date range is still
        // accepted from disk.
        JSONObject manifest = journal.getJSONObject("manifest"); validate(manifest, false); return new Receipt(manifest, verifiedAt, true);
    }

    Receipt inspect() throws Exception {
        long now = clock.getAsLong();
        // latest is reused for 5 minutes after the last attempt, unless the clock went backwards
        // or an offline receipt has passed 48 hours. For example, with an attempt at t, a call at
        // t+200,000 reuses it and a call at t+300,000 fetches again.
        if (latest != null && now >= lastAttempt && now - lastAttempt < 300_000L && (!latest.offline || now - latest.verifiedAt <= MAX_OFFLINE)) return latest;
        // This is set before fetching, so a failed fetch also starts a new 5-minute window.
        lastAttempt = now;
        // The manifest body is capped at 200,000 bytes.
        try { JSONObject manifest = new JSONObject(new String(transport.fetch(base + "manifest.json", 200_000), StandardCharsets.UTF_8)); validate(manifest, true);
            latest = new Receipt(manifest, now, false); return latest; }
        catch (Exception failed) { try { latest = cached(directory.resolve("last-good.json")); return latest; } catch (Exception ignored) { throw new IOException("Jízdní řády se nepodařilo aktualizovat a uložená kopie není použitelná.", failed); } }
    }

    /**
     * Masking with 255 makes a negative byte such as -1 print as "ff".
     */
    static String hex(byte[] bytes) { StringBuilder builder = new StringBuilder(); for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255)); return builder.toString(); }
    static String sha(Path file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream in = Files.newInputStream(file)) { byte[] buffer = new byte[32_768]; int read; while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read); } return hex(digest.digest()); }
    /**
     * Without a spec, any regular file up to maximum bytes is accepted.
     */
    static boolean matches(Path file, JSONObject spec, int maximum) throws Exception { return Files.isRegularFile(file) && Files.size(file) <= maximum && (spec == null || Files.size(file) == spec.getLong("bytes") && sha(file).equals(spec.getString("sha256"))); }
    /**
     * The data is first written to a ".pending" sibling and then moved over the destination; if an
     * atomic move is unsupported, a plain replacing move is used instead.
     */
    static void write(Path destination, byte[] bytes) throws Exception { Path temporary = destination.resolveSibling(destination.getFileName() + ".pending"); Files.write(temporary, bytes); try { Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING); } }
    Path obtain(String file, JSONObject spec, int maximum, boolean allowTransport) throws Exception {
        // Only the three name patterns are accepted, so the name can hold no path separator and
        // resolves directly inside directory.
        if (!file.matches("(?:[a-f0-9]{12}-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.json\\.gz|walking-[a-f0-9]{16}\\.json|walking-links\\.json)")) throw new IOException("Neplatný název datového souboru."); Path destination = directory.resolve(file); if (matches(destination, spec, maximum)) return destination;
        if (!allowTransport) throw new IOException("Data pro toto datum nejsou uložená v telefonu."); byte[] downloaded = transport.fetch(base + file, maximum);
        // Downloaded bytes are checked against the length and SHA-256 before being written, so a
        // bad download never replaces a good local file.
        if (downloaded.length > maximum || spec != null && (downloaded.length != spec.getLong("bytes") || !hex(MessageDigest.getInstance("SHA-256").digest(downloaded)).equals(spec.getString("sha256")))) throw new IOException("Stažená data jsou neúplná nebo patří jiné verzi.");
        write(destination, downloaded); return destination;
    }

    <T> Loaded<T> open(Receipt receipt, String date, Decoder<T> decoder) throws Exception {
        // optString gives "" for a date missing from days, and the message then lists the
        // available range.
        JSONObject manifest = receipt.manifest; JSONObject days = manifest.getJSONObject("days"); String day = days.optString(date); if (!day(date) || day.isEmpty()) throw new IOException("Jízdní řád pro " + date + " není dostupný. Dostupná data: " + manifest.getString("start") + " až " + manifest.getString("end") + ".");
        // A manifest without a walking entry falls back to the fixed walking-links.json, which has
        // no hash check.
        Path route = obtain(day, spec(manifest, day, 20_000_000), 20_000_000, !receipt.offline); JSONObject walking = manifest.optJSONObject("walking"); Path walkingPath = obtain(walking == null ? "walking-links.json" : walking.getString("file"), walking, 16_000_000, !receipt.offline);
        // Decoding happens before anything is persisted, so data that fails to decode leaves
        // last-good.json unchanged.
        JSONObject walkingLinks = new JSONObject(Files.readString(walkingPath, StandardCharsets.UTF_8)); if (walkingLinks.optInt("schema") != 1) throw new IOException("Neplatná pěší propojení."); T value = decoder.decode(route, walkingLinks, manifest);
        // Only online receipts are saved; the previous last-good.json first moves to
        // previous-good.json, which gives load two fallbacks. A receipt that open already adopted
        // is in last-good.json, so it leaves previous-good.json as it is.
        if (!receipt.offline) { Path last = directory.resolve("last-good.json"); if (receipt != adopted && Files.isRegularFile(last)) write(directory.resolve("previous-good.json"), Files.readAllBytes(last)); write(last, new JSONObject().put("manifest", manifest).put("verifiedAt", receipt.verifiedAt).toString().getBytes(StandardCharsets.UTF_8)); }
        latest = receipt; adopted = receipt; prune(route); return new Loaded<>(value, manifest, receipt.verifiedAt, receipt.offline);
    }
    // Keeps the file in use plus the two most recently modified day files.
    void prune(Path keep) { try (var stream = Files.list(directory)) { var files = stream.filter(file -> file.getFileName().toString().matches("[a-f0-9]{12}-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.json\\.gz")).sorted((a,b) -> { try { return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a)); } catch (IOException ignored) { return 0; } }).collect(Collectors.toList()); int retained = 1; for (Path file : files) { if (file.equals(keep)) continue; if (retained < 3) { retained++; continue; } Files.deleteIfExists(file); } } catch (Exception ignored) {} }
    <T> Loaded<T> load(String date, Decoder<T> decoder) throws Exception { try { return open(inspect(), date, decoder); } catch (Exception failed) { for (String name : new String[] {"last-good.json", "previous-good.json"}) try { return open(cached(directory.resolve(name)), date, decoder); } catch (Exception ignored) {} throw failed; } }
}
