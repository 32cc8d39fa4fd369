/*
 * Supplies a preview network from app assets. metadata reads and checks the bundled manifest and
 * keeps it once it passes, then records it through NativeData.receipt as offline with
 * verification time 0. load accepts only dates listed in the manifest's days. It reuses
 * NativeData's cached network when the key matches, and otherwise parses the gzipped asset and
 * keeps it only if its sha equals the manifest sha256. describe builds an offline, stale
 * freshness object from a manifest's start, end and previewMessage.
 */
package cz.telletix.ranni;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** Bundled preview network for the Ostrava rail test scope. */
final class OfflineNationalData {
    static JSONObject bundled;

    /**
     * Only checks that the manifest asset opens; metadata validates its content.
     */
    static boolean available(Context context) {
        try {
            context.getAssets().open("national-preview/manifest.json").close(); return true;
        } catch (IOException ex) { return false; }
    }

    static synchronized JSONObject metadata(Context context) throws Exception {
        if (bundled == null) {
            try (InputStream in = context.getAssets().open("national-preview/manifest.json")) {
                bundled = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The manifest is accepted only when preview and candidateOnly are both true and the
            // scope is cz-rail-ostrava.
            if (!bundled.optBoolean("preview") || !bundled.optBoolean("candidateOnly") || !"cz-rail-ostrava".equals(bundled.optString("scope"))) {
                bundled = null; throw new IOException("Neplatná testovací síť."); }
        }
        NativeData.receipt(bundled, 0, true); return bundled;
    }

    static synchronized NativeNetwork load(Context context, String date) throws Exception {
        JSONObject info = metadata(context);
        if (!info.getJSONObject("days").has(date)) throw new IOException("Testovací data jsou pro " + info.getString("start") + " až " + info.getString("end") + ". Vyber datum z tohoto období.");
        // The key is the hash alone, without the date, so every covered date reuses the same
        // parsed network.
        String key = info.getString("sha256");
        if (NativeData.network != null && key.equals(NativeData.loaded)) return NativeData.network;
        NativeData.releaseNetwork();
        NativeNetwork network;
        try (Reader reader = new InputStreamReader(new GZIPInputStream(context.getAssets().open("national-preview/network.json.gz")), StandardCharsets.UTF_8)) {
            // Unlike the PID loaders, this passes an empty stop and edge object to the parser.
            network = new NativeNetwork(reader, new JSONObject("{\"schema\":1,\"stops\":{},\"edges\":[]}"));
        }
        if (!key.equals(network.sha)) throw new IOException("Testovací data neodpovídají balíčku.");
        NativeData.network = network; NativeData.loaded = key;
        return network;
    }

    static JSONObject describe(JSONObject manifest) throws org.json.JSONException {
        return new JSONObject().put("state", "stale").put("offline", true).put("preview", true).put("verifiedAt", 0)
                .put("sourceCheckedAt", 0).put("start", manifest.optString("start")).put("end", manifest.optString("end"))
                .put("message", manifest.optString("previewMessage"));
    }
}
