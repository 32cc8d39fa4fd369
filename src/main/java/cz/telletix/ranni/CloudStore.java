/*
 * Keeps the local side of the cloud-synced plan list: the linked account ("commute-config") and a
 * snapshot ("commute-snapshot") of one record per plan id, live ({id, plan, deleted:false}) or a
 * tombstone ({id, deleted:true}), each stamped with updatedAt in epoch ms, beside the server's
 * shift settings. track records the user's edits, merge joins two snapshots record by record so
 * that the newer change or deletion wins, and canonical gives a key-order-free text of a JSON
 * value for comparisons.
 */
package cz.telletix.ranni;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudStore {
    static String canonical(JSONObject value) throws Exception { StringBuilder out = new StringBuilder(); write(out, value); return out.toString(); }
    static String canonical(JSONArray value) throws Exception { StringBuilder out = new StringBuilder(); write(out, value); return out.toString(); }

    /** Object keys are sorted; numbers go through numberToString, which rejects NaN and infinity. */
    static void write(StringBuilder out, Object value) throws Exception {
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>(); object.keys().forEachRemaining(keys::add); Collections.sort(keys);
            out.append('{'); for (int i = 0; i < keys.size(); i++) { if (i > 0) out.append(','); out.append(JSONObject.quote(keys.get(i))).append(':'); write(out, object.get(keys.get(i))); } out.append('}');
        } else if (value instanceof JSONArray array) {
            out.append('['); for (int i = 0; i < array.length(); i++) { if (i > 0) out.append(','); write(out, array.get(i)); } out.append(']');
        } else if (value instanceof Number number) out.append(JSONObject.numberToString(number));
        else if (value instanceof Boolean || value == JSONObject.NULL) out.append(value);
        else out.append(JSONObject.quote(String.valueOf(value)));
    }

    /** The linked account, or null when none is stored or person or token is empty. */
    static JSONObject config(Context c) {
        try { JSONObject cfg = new JSONObject(Core.prefs(c).getString("commute-config", null)); return cfg.optString("person").isEmpty() || cfg.optString("token").isEmpty() ? null : cfg; }
        catch (Exception e) { return null; }
    }

    /**
     * A fresh copy each call. Before anything is stored, the current plans are seeded with
     * updatedAt 0, so the first sync keeps them but a remote version of the same id wins.
     */
    static synchronized JSONObject snapshot(Context c) {
        try { return new JSONObject(Core.prefs(c).getString("commute-snapshot", null)); } catch (Exception ignored) {}
        JSONArray records = new JSONArray(), plans = JourneyPlans.plans(c);
        try { for (int i = 0; i < plans.length(); i++) { JSONObject p = plans.getJSONObject(i); records.put(new JSONObject().put("id", p.getString("id")).put("plan", p).put("deleted", false).put("updatedAt", 0)); }
            return new JSONObject().put("records", records); } catch (Exception e) { return new JSONObject(); }
    }

    static synchronized void snapshot(Context c, JSONObject value) { Core.prefs(c).edit().putString("commute-snapshot", value.toString()).apply(); }

    /** Items by id, in id order. */
    static Map<String, JSONObject> byId(JSONArray list) throws Exception {
        Map<String, JSONObject> out = new TreeMap<>(); if (list != null) for (int i = 0; i < list.length(); i++) { JSONObject item = list.getJSONObject(i); out.put(item.getString("id"), item); } return out;
    }

    /**
     * Called before the new list is stored, so JourneyPlans.plans still holds the old one. New or
     * changed plans get a fresh live record, and plans that vanished get a tombstone; records of
     * other ids stay as they are.
     */
    static synchronized void track(Context c, JSONArray plans) throws Exception {
        JSONObject snap = snapshot(c); Map<String, JSONObject> records = byId(snap.optJSONArray("records")), old = byId(JourneyPlans.plans(c));
        long now = System.currentTimeMillis(); Set<String> kept = new HashSet<>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = plans.getJSONObject(i); String id = p.getString("id"); kept.add(id);
            if (!old.containsKey(id) || !records.containsKey(id) || !canonical(old.get(id)).equals(canonical(p)))
                records.put(id, new JSONObject().put("id", id).put("plan", new JSONObject(p.toString())).put("deleted", false).put("updatedAt", now));
        }
        for (String id : old.keySet()) if (!kept.contains(id) && (!records.containsKey(id) || !records.get(id).optBoolean("deleted")))
            records.put(id, new JSONObject().put("id", id).put("deleted", true).put("updatedAt", now));
        snapshot(c, snap.put("records", new JSONArray(records.values())));
    }

    /**
     * Per id the newer updatedAt wins; on a tie a tombstone beats a live record, a user tombstone
     * beats a shift cleanup one, and then the larger canonical text wins. Settings come from the
     * side with the newer settingsUpdatedAt, the remote on a tie. Neither input is changed.
     */
    static JSONObject merge(JSONObject local, JSONObject remote) throws Exception {
        Map<String, JSONObject> out = byId(local.optJSONArray("records"));
        for (JSONObject theirs : byId(remote.optJSONArray("records")).values()) {
            JSONObject ours = out.get(theirs.getString("id"));
            if (ours == null || wins(theirs, ours)) out.put(theirs.getString("id"), theirs);
        }
        JSONObject merged = new JSONObject(); JSONArray records = new JSONArray(); for (JSONObject record : out.values()) records.put(new JSONObject(record.toString()));
        merged.put("records", records);
        JSONObject settings = remote.has("settings") && (!local.has("settings") || remote.optLong("settingsUpdatedAt") >= local.optLong("settingsUpdatedAt")) ? remote : local.has("settings") ? local : null;
        if (settings != null) { merged.put("settings", new JSONObject(settings.getJSONObject("settings").toString())); if (settings.has("settingsUpdatedAt")) merged.put("settingsUpdatedAt", settings.get("settingsUpdatedAt")); }
        return merged;
    }

    static boolean wins(JSONObject a, JSONObject b) throws Exception {
        if (a.optLong("updatedAt") != b.optLong("updatedAt")) return a.optLong("updatedAt") > b.optLong("updatedAt");
        if (a.optBoolean("deleted") != b.optBoolean("deleted")) return a.optBoolean("deleted");
        if (a.optBoolean("autoShift") != b.optBoolean("autoShift")) return !a.optBoolean("autoShift");
        return canonical(a).compareTo(canonical(b)) > 0;
    }
}
