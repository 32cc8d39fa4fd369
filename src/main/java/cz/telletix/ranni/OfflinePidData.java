/*
 * Serves PID timetable data packaged in app assets when the downloaded feed cannot be used.
 * metadata reads the manifest once and on every call checks its schema, flags, source and age
 * before recording it through NativeData.receipt. load finds the day file for a date and reads it
 * and the walking links through resource, which checks the name, size and SHA-256 against the
 * manifest. It then parses them into a NativeNetwork held in NativeData's shared cache under a
 * bundled-pid key.
 */
package cz.telletix.ranni;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** Manifest-verified offline PID data bundled into the Android application. */
final class OfflinePidData {
    static final String ASSETS = "pid-offline/";
    static JSONObject bundled;

    static boolean available(Context context) {
        // Any failure from metadata, including an expired manifest, counts as unavailable; success
        // also records the receipt.
        try { metadata(context); return true; } catch (Exception ex) { return false; }
    }

    static synchronized JSONObject metadata(Context context) throws Exception {
        if (bundled == null) try (InputStream in = context.getAssets().open(ASSETS + "manifest.json")) {
            // At most 200001 bytes are read, so a longer manifest is truncated.
            bundled = new JSONObject(new String(in.readNBytes(200_001), StandardCharsets.UTF_8));
        }
        long verifiedAt = bundled.optLong("bundledVerifiedAt");
        // The age checks run on every call: verifiedAt must be positive, at most 5 minutes in the
        // future and at most 48 hours old, so a bundle verified 49 hours ago is rejected.
        if (bundled.optInt("schema") != 2 || !bundled.optBoolean("embeddedPid")
                || !"https://data.pid.cz/PID_GTFS.zip".equals(bundled.optString("source"))
                || bundled.optBoolean("candidateOnly") || !DataFreshness.usableOffline(verifiedAt, System.currentTimeMillis())) {
            throw new IOException("Vložený jízdní řád PID už není použitelný. Připoj se k internetu.");
        }
        NativeData.receipt(bundled, verifiedAt, true); return bundled;
    }

    static byte[] resource(Context context, String name, JSONObject expected, int cap) throws Exception {
        // Names must be 12 lowercase hex characters, a dash and a four-two-two digit date ending
        // in .json.gz, or exactly walking-links.json.
        if (!name.matches("(?:[a-f0-9]{12}-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.json\\.gz|walking-links\\.json)"))
            throw new IOException("Neplatný vložený soubor PID.");
        byte[] bytes;
        // Reading cap + 1 bytes detects an oversized asset without reading it whole: with cap 10,
        // an 11-byte result is too big.
        try (InputStream in = context.getAssets().open(ASSETS + name)) { bytes = in.readNBytes(cap + 1); }
        // Both the exact byte count and the SHA-256 hex must equal the manifest entry.
        if (bytes.length > cap || bytes.length != expected.getLong("bytes")
                || !FeedRepository.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
                .equals(expected.getString("sha256"))) throw new IOException("Vložená data PID nejsou úplná.");
        return bytes;
    }

    static synchronized NativeNetwork load(Context context, String date) throws Exception {
        JSONObject info = metadata(context);
        String name = info.getJSONObject("days").optString(date);
        if (name.isEmpty()) throw new IOException("Pro tento den se připoj k internetu a stáhni jízdní řád PID.");
        // The prefix keeps bundled keys distinct from the sha:date keys of downloaded networks.
        String key = "bundled-pid:" + info.getString("sha256") + ":" + date;
        if (NativeData.network != null && key.equals(NativeData.loaded)) return NativeData.network;
        NativeData.releaseNetwork();
        // The walking links become the overlay passed to NativeNetwork; reads are capped at
        // 16000000 bytes here and 20000000 bytes for the day file.
        JSONObject walking = new JSONObject(new String(resource(context, "walking-links.json", info.getJSONObject("walking"), 16_000_000), StandardCharsets.UTF_8));
        byte[] day = resource(context, name, info.getJSONObject("files").getJSONObject(name), 20_000_000);
        NativeNetwork network;
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(day)), StandardCharsets.UTF_8)) {
            network = new NativeNetwork(reader, walking);
        }
        // The parsed network's own sha must equal the manifest sha256, which ties each day file to
        // this bundle.
        if (!info.getString("sha256").equals(network.sha)) throw new IOException("Vložená data PID patří jiné verzi.");
        NativeData.network = network; NativeData.loaded = key;
        return network;
    }
}
