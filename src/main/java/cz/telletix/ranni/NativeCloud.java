/*
 * Keeps the device's journey plans in step with a server snapshot and turns the configured
 * person's upcoming shifts into dated journey plans. sync first reconciles plans: it fetches the
 * remote snapshot, merges it with the local one, posts the merge with the remote revision when
 * they differ, and retries up to three times on a 409 conflict. Only after plans settle does it
 * fetch shifts and rebuild the shift plans, then it writes a status line to preferences. request
 * performs each HTTP exchange, apply stores and schedules a plan list, and applyShifts builds
 * shift plans while keeping user settings and user deletions.
 */
package cz.telletix.ranni;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Synchronizuje plány cest se serverem a vytváří plány cest ze směn. */
public final class NativeCloud {

  /**
   * The method is static synchronized, so only one sync runs at a time. Without a config it
   * returns silently. Any exception ends the run, and its message becomes the status.
   */
  static synchronized void sync(Context c) {
    var cfg = CloudStore.config(c);
    if (cfg == null) return;
    try {
      boolean plansSynced = false;
      for (int attempt = 0; attempt < 3; attempt++) {
        // The modification stamp is read before the network round trip, so a local edit made
        // meanwhile can be detected afterwards.
        long before = Core.prefs(c).getLong("journey-plans-modified", 0);
        var remote = request(cfg, "plans", null);
        var merged = CloudStore.merge(CloudStore.snapshot(c), remote.getJSONObject("snapshot"));
        // Canonical forms are compared, so the merge is posted only when its content differs from
        // the server's. The revision lets the server reject a stale write with 409, which request
        // turns into null.
        if (!CloudStore.canonical(merged).equals(CloudStore.canonical(remote.getJSONObject("snapshot"))))
          remote = request(cfg, "plans", new JSONObject().put("revision", remote.getLong("revision")).put("snapshot", merged));
        // A null response means the revision changed meanwhile (409); try again.
        if (remote != null) {
          // The merge is redone under the lock because the local snapshot may have changed since
          // it was read before the requests.
          synchronized (CloudStore.class) {
            merged = CloudStore.merge(CloudStore.snapshot(c), merged);
            CloudStore.snapshot(c, merged);
          }
          // If a local edit changed the stamp during the exchange, the merged snapshot is still
          // saved, but its plans are not applied over that edit.
          if (before == Core.prefs(c).getLong("journey-plans-modified", 0)) {
            var active = new JSONArray();
            var records = merged.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
              var r = records.getJSONObject(i);
              if (r.optBoolean("deleted")) continue;
              var p = r.getJSONObject("plan");
              // If validation throws, the whole sync stops and the catch block stores the message.
              PlanRules.validate(p);
              active.put(p);
            }
            apply(c, active);
          }
          plansSynced = true;
          break;
        }
      }
      // This is reached only after three conflicts in a row.
      if (!plansSynced) throw new Exception("Cesty se mění jinde. Synchronizaci zopakujeme.");
      var shifts = request(cfg, "shifts", null);
      // Shifts are applied only from a complete list for the configured person. A partial list or
      // another person's list would otherwise drop that person's shift plans.
      if (shifts.optBoolean("complete") && cfg.getString("person").equals(shifts.optString("person")))
        applyShifts(c, shifts, CloudStore.snapshot(c).optJSONObject("settings"));
      // The hint is added when checkedAt is more than 86400 seconds old. A missing checkedAt
      // counts as 0, so the hint then appears.
      Core.prefs(c).edit().putString("commute-status", "Propojeno: " + cfg.getString("person")
        + (System.currentTimeMillis() / 1000L - shifts.optLong("checkedAt") > 86400 ? " · otevři směny pro jejich aktualizaci" : "")).putLong("commute-checked", System.currentTimeMillis() / 1000L).apply();
    } catch (Exception e) {
      Core.prefs(c).edit().putString("commute-status", e.getMessage()).apply();
    }
  }

  /**
   * A null body sends a GET and anything else a POST. It returns parsed JSON on 200 and null on
   * 409, and throws for every other code. Redirects are not followed, so a 3xx also ends up as the
   * unavailable error.
   */
  static JSONObject request(JSONObject cfg, String path, JSONObject body) throws Exception {
    var c = (HttpURLConnection) new URL(System.getProperty("telletix.cloud", "https://shifts.example/api/") + "commute-" + path).openConnection();
    try {
      c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
      if (cfg != null) c.setRequestProperty("Authorization", "Bearer " + cfg.getString("token"));
      c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("User-Agent", "Telletix/0.6");
      if (body != null) {
        c.setRequestMethod("POST"); c.setDoOutput(true);
        try (var out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int code = c.getResponseCode();
      if (code == 409) return null;
      if (code == 401 || code == 403) throw new Exception("Propoj směny znovu, přístup vypršel.");
      if (code != 200) throw new IOException("Synchronizace není dostupná.");
      try (var in = c.getInputStream(); var bytes = new ByteArrayOutputStream()) {
        var b = new byte[8192];
        for (int n; (n = in.read(b)) != -1;) {
          // The limit is checked before writing. For example, with 2,495,000 bytes stored, a full
          // 8192-byte read would exceed 2,500,000 and throw.
          if (bytes.size() + n > 2_500_000) throw new IOException("Příliš mnoho dat.");
          bytes.write(b, 0, n);
        }
        // The whole buffer is decoded at once, so multibyte UTF-8 characters split across reads
        // stay intact.
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
      }
    } finally { c.disconnect(); }
  }

  static void apply(Context c, JSONArray plans) throws Exception {
    // An unchanged list returns early, so the modification stamp is not bumped and nothing is
    // rescheduled.
    if (CloudStore.canonical(plans).equals(CloudStore.canonical(JourneyPlans.plans(c)))) return;
    for (int i = 0; i < plans.length(); i++) PlanRules.validate(plans.getJSONObject(i));
    Core.prefs(c).edit().putString("journey-plans-v2", plans.toString()).putLong("journey-plans-modified", System.currentTimeMillis()).apply();
    JourneyPlans.schedule(c);
  }

  /**
   * Replaces every plan whose id starts with the person's shift prefix and keeps all other plans.
   * It does nothing unless the profile has both from and workplaces.
   */
  static void applyShifts(Context c, JSONObject response, JSONObject profile) throws Exception {
    if (profile == null || profile.optJSONObject("from") == null || profile.optJSONObject("workplaces") == null) return;
    var person = response.getString("person"); var prefix = "shift:" + person + ":";
    var from = profile.getJSONObject("from"); var workplaces = profile.getJSONObject("workplaces");
    // The result is a yyyy-mm-dd string, so comparing it as text gives date order. An entry with
    // no date compares as empty and is skipped.
    var today = LocalDate.now(NativeNetwork.ZONE).toString();
    var old = new HashMap<String, JSONObject>();
    var current = JourneyPlans.plans(c); var active = new JSONArray();
    // Plans deleted by the user (not by shift cleanup) must not come back.
    var records = CloudStore.snapshot(c).optJSONArray("records"); var tombstones = new HashSet<String>();
    // Deleted records without autoShift count as user deletions and block re-creation of that id.
    if (records != null) for (int i = 0; i < records.length(); i++)
      if (records.getJSONObject(i).optBoolean("deleted") && !records.getJSONObject(i).optBoolean("autoShift")) tombstones.add(records.getJSONObject(i).getString("id"));
    for (int i = 0; i < current.length(); i++) {
      var p = current.getJSONObject(i);
      old.put(p.getString("id"), p);
      if (!p.getString("id").startsWith(prefix)) active.put(p);
    }
    var entries = response.getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      var e = entries.getJSONObject(i); var s = e.optJSONObject("payload");
      if (e.optBoolean("deleted") || !person.equals(e.optString("person")) || s == null || !person.equals(s.optString("person")) || s.optString("date").compareTo(today) < 0) continue;
      var id = prefix + e.getString("id"); var date = s.getString("date");
      if (tombstones.contains(id)) continue;
      // A shift at a workplace missing from the profile produces no plan.
      var workplace = workplaces.optJSONObject(s.optString("place")); if (workplace == null) continue;
      // For an existing plan, these settings carry over: enabled, reminder, autoPin, watchDelays,
      // pinLead, transferBuffer, mode and walkLimit. New plans get the defaults 18:00, 60, 5, fast
      // and 10 instead.
      var existing = old.get(id);
      var plan = new JSONObject().put("id", id).put("name", s.optString("place") + " · " + s.optString("code", "směna")).put("source", "shift")
        .put("enabled", existing == null || existing.optBoolean("enabled")).put("kind", "dates").put("strategy", "arrive").put("dates", new JSONArray().put(date)).put("days", new JSONArray())
        .put("fromDate", date).put("until", date).put("reminder", existing == null ? "18:00" : existing.optString("reminder", "18:00"))
        .put("autoPin", existing == null || existing.optBoolean("autoPin", true)).put("watchDelays", existing == null || existing.optBoolean("watchDelays", true)).put("pinLead", existing == null ? 60 : existing.optInt("pinLead", 60))
        .put("query", new JSONObject().put("from", from.getString("id")).put("fromLabel", from.getString("label")).put("to", workplace.getString("to")).put("toLabel", workplace.getString("toLabel"))
          .put("date", date).put("time", s.getString("start")).put("direction", "arrive").put("arrivalReserve", 0).put("walkToWork", workplace.optInt("walkMinutes")).put("transferBuffer", existing == null ? 5 : existing.getJSONObject("query").optInt("transferBuffer", 5))
          .put("mode", existing == null ? "fast" : existing.getJSONObject("query").optString("mode", "fast")).put("walkLimit", existing == null ? 10 : existing.getJSONObject("query").optInt("walkLimit", 10)));
      PlanRules.validate(plan); active.put(plan);
    }
    // When nothing changed, the snapshot is left untouched.
    if (CloudStore.canonical(active).equals(CloudStore.canonical(current))) return;
    var ids = new HashSet<String>();
    // The snapshot is read, marked and saved under CloudStore's lock, so a local edit can't land
    // in between and be overwritten.
    synchronized (CloudStore.class) {
      CloudStore.track(c, active);
      var snapshot = CloudStore.snapshot(c);
      for (int i = 0; i < active.length(); i++) ids.add(active.getJSONObject(i).getString("id"));
      records = snapshot.getJSONArray("records");
      // A deleted record gets autoShift when it was one of this person's shift plans before the call
      // and is absent from the new list. The tombstone filter then treats it as cleanup, not a user
      // deletion, so the shift can return if it reappears.
      for (int i = 0; i < records.length(); i++) {
        var r = records.getJSONObject(i); var id = r.getString("id");
        if (r.optBoolean("deleted") && old.containsKey(id) && id.startsWith(prefix) && !ids.contains(id)) r.put("autoShift", true);
      }
      // The marked snapshot is saved before apply stores and schedules the new list.
      CloudStore.snapshot(c, snapshot);
    }
    apply(c, active);
  }
}
