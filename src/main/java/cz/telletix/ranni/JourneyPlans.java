/*
 * Keeps recurring journey plans in preferences and turns them into prepared journeys,
 * notifications and a pinned journey. put validates and stores a new plan list, then calls
 * schedule and enqueue, which register jobs for JourneyPlanJob and an alarm for
 * JourneyPlanReceiver. run plans each upcoming day, caches results under PREPARED, records sent
 * notices and pins under DONE, and pins the earliest due journey. pinFromAlarm does the pinning
 * from the cache alone. The "journey-plans-modified" stamp written by put is shared state: run
 * stops without saving when it changes during a run.
 */
package cz.telletix.ranni;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JourneyPlans {
    /**
     * Preference keys for the plan list, the prepared-journey cache and the sent-notice log, plus
     * the notification channel id.
     */
    static final String KEY = "journey-plans-v2";
    static final String PREPARED = "journey-prepared-v2";
    static final String DONE = "journey-notices-v2";
    static final String CHANNEL = "planovane-cesty-v2";

    /**
     * A missing or unparsable stored list yields an empty array, so callers never see an
     * exception.
     */
    static JSONArray plans(Context c) { try { return new JSONArray(Core.prefs(c).getString(KEY, "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Each cached item's "date" is recomputed from its journey's departure, so a journey that
     * departs after midnight is dated by its real departure day. Any parse failure discards the
     * whole cache.
     */
    static JSONObject prepared(Context c) { try { JSONObject o = new JSONObject(Core.prefs(c).getString(PREPARED, "{}")); Iterator<String> ks = o.keys(); while (ks.hasNext()) { JSONObject item = o.optJSONObject(ks.next()); if (item != null) item.put("date", PlanRules.departureDate(item.getJSONObject("journey")).toString()); } return o; } catch (Exception e) { return new JSONObject(); } }

    static void put(Context c, JSONArray plans) throws Exception {
        // An unchanged list (by canonical form) returns before validation, notice cancelling and
        // rescheduling.
        if (CloudStore.canonical(plans).equals(CloudStore.canonical(plans(c)))) return;
        // Limits are checked before anything is written, so an oversized list leaves stored plans
        // untouched.
        if (plans.length() > 300 || plans.toString().length() > 1_500_000) throw new Exception("Příliš mnoho plánů."); Set<String> ids = new HashSet<>();
        // Each plan must pass PlanRules.validate, and ids must be unique. A second plan with the
        // same id throws.
        for (int i = 0; i < plans.length(); i++) { JSONObject p = plans.getJSONObject(i); PlanRules.validate(p); if (!ids.add(p.getString("id"))) throw new Exception("Duplicitní plán."); }
        // Notices of plans whose ids vanished are cancelled. This works because noticeId depends
        // only on the id.
        JSONArray old = plans(c); NotificationManager nm = c.getSystemService(NotificationManager.class); for (int i = 0; i < old.length(); i++) { JSONObject p = old.getJSONObject(i); if (!ids.contains(p.optString("id"))) nm.cancel(noticeId(p)); }
        CloudStore.track(c, plans);
        // The modification stamp lets a run in progress detect this write and discard its
        // now-stale results.
        Core.prefs(c).edit().putString(KEY, plans.toString()).putLong("journey-plans-modified", System.currentTimeMillis()).apply();
        schedule(c); enqueue(c, true);
    }

    static boolean enabled(Context c) { JSONArray p = PidScope.plans(plans(c)); for (int i = 0; i < p.length(); i++) if (p.optJSONObject(i).optBoolean("enabled")) return true; return false; }

    static PendingIntent alarm(Context c) { return PendingIntent.getBroadcast(c, 700, new Intent(c, JourneyPlanReceiver.class).setAction("JOURNEY_ALARM"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }

    static void enqueue(Context c, boolean urgent) {
        // Nothing is queued unless a plan is enabled, watching is on, or a cloud config exists. An
        // expedited job that the scheduler rejects is retried once as a normal job, 1 s to 5 min
        // out. That call passes urgent=false, so the recursion stops.
        if (!enabled(c) && !Core.prefs(c).getBoolean("today-watch-v1", false) && CloudStore.config(c) == null) return; JobScheduler js = c.getSystemService(JobScheduler.class); JobInfo.Builder b = new JobInfo.Builder(701, new ComponentName(c, JourneyPlanJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); if (urgent) b.setExpedited(true); else b.setMinimumLatency(1_000).setOverrideDeadline(300_000); if (js.schedule(b.build()) != JobScheduler.RESULT_SUCCESS && urgent) enqueue(c, false);
    }

    static void schedule(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class); am.cancel(alarm(c)); JobScheduler js = c.getSystemService(JobScheduler.class);
        // The alarm was already cancelled above, so when nothing needs work both the periodic job
        // and the alarm are gone.
        if (!enabled(c) && !Core.prefs(c).getBoolean("today-watch-v1", false) && CloudStore.config(c) == null) { js.cancel(702); return; }
        // Persisted six-hour periodic job as a backstop beside the alarm.
        js.schedule(new JobInfo.Builder(702, new ComponentName(c, JourneyPlanJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 60 * 60_000).setPersisted(true).build());
        // Wake up at the earliest reminder, pin time or day change, at the latest after six hours.
        long now = System.currentTimeMillis(), next = now + 6 * 60 * 60_000; LocalDate today = LocalDate.now(NativeNetwork.ZONE); JSONObject stored = prepared(c); JSONArray source = PidScope.plans(plans(c));
        // Candidates are every future reminder time, every future pin time (seconds times 1000)
        // and one minute past each future day start, capped at now plus six hours. Example: at
        // 23:30 with no reminders pending, next is 00:01. A failing plan is skipped so the others
        // still count.
        for (int i = 0; i < source.length(); i++) try { JSONObject p = source.getJSONObject(i); for (LocalDate day : PlanRules.window(p, today)) { long alert = PlanRules.reminder(p, day).toInstant().toEpochMilli(); if (alert > now) next = Math.min(next, alert); JSONObject item = stored.optJSONObject(PlanRules.key(p, day)); if (item != null) { long pin = PlanRules.pinTime(p, item.getJSONObject("journey")) * 1000L; if (pin > now) next = Math.min(next, pin); } long after = day.atStartOfDay(NativeNetwork.ZONE).toInstant().toEpochMilli(); if (after > now) next = Math.min(next, after + 60_000); } } catch (Exception ignored) {}
        // The pin end is the later of the planned and last known arrival, plus 16 minutes. An
        // arrival at 08:10 gives a wake-up at 08:26.
        JSONObject pin = TodayPin.saved(c); if (pin != null) { long end = Math.max(pin.optJSONObject("journey").optLong("arrival"), TodayPin.live(c).optLong("lastKnownArrival")) * 1000 + 16 * 60_000; if (end > now) next = Math.min(next, end); }
        // While watching a pin without the monitor service running, the device wakes at least
        // every 15 minutes.
        if (pin != null && Core.prefs(c).getBoolean("today-watch-v1", false) && !JourneyMonitorService.running) next = Math.min(next, now + 15 * 60_000);
        // Exact timing is used only when permitted. A SecurityException falls back to an inexact
        // alarm.
        try { if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c)); else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c)); } catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(c)); }
    }

    /**
     * The mask clears the sign bit, so ids range from 10000 to 268445455 and stay positive.
     * Different plan ids can still share a notice id.
     */
    static int noticeId(JSONObject p) { return (p.optString("id").hashCode() & 0x0fffffff) + 10000; }

    /**
     * The item itself goes to preferences under "open-plan-<id>", and only the id travels in the
     * intent. The per-id URI and request code keep each plan's PendingIntent separate.
     */
    static PendingIntent open(Context c, JSONObject item, int id) { Core.prefs(c).edit().putString("open-plan-" + id, item.toString()).apply(); return PendingIntent.getActivity(c, id, new Intent(c, JourneyActivity.class).putExtra("openPlan", id).setData(Uri.parse("telletix://plan/" + id)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }

    static void notify(Context c, JSONObject plan, LocalDate date, JSONObject item, String error) throws Exception {
        // Creating the channel on every call is harmless once it exists. Disabled or muted
        // notifications throw, which callers treat as a failed delivery.
        NotificationManager nm = c.getSystemService(NotificationManager.class); nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Nabídky pravidelných cest", NotificationManager.IMPORTANCE_DEFAULT)); int id = noticeId(plan); if (!nm.areNotificationsEnabled() || nm.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) throw new Exception("Povol oznámení pravidelných cest.");
        // This fallback title is used for error notices. Any date that is not today is labelled as
        // tomorrow.
        String title = (date.equals(LocalDate.now(NativeNetwork.ZONE)) ? "Dnes" : "Zítra") + " · " + plan.getString("name"); StringBuilder text = new StringBuilder(); PendingIntent action;
        // With a prepared item, the title uses the journey's actual departure day and times, and
        // each leg becomes a three-line block separated by a blank line. An explicit
        // preferredMatched=false adds a line saying the saved option is not confirmed. Without an
        // item, the error text is shown and the intent just opens the activity.
        if (item != null) { JSONObject j = item.getJSONObject("journey"); title = (PlanRules.departureDate(j).equals(LocalDate.now(NativeNetwork.ZONE)) ? "Dnes " : "Zítra ") + TodayPin.clock(j.getLong("departure")) + " → " + TodayPin.clock(j.getLong("arrival")); JSONArray legs = j.getJSONArray("legs"); for (int i = 0; i < legs.length(); i++) { JSONObject leg = legs.getJSONObject(i); if (i > 0) text.append("\n\n"); text.append(TodayPin.vehicle(leg.optInt("routeType"))).append(" ").append(leg.optString("line")).append("\n").append(TodayPin.clock(leg.getLong("departure"))).append("  ").append(leg.getJSONObject("from").optString("name")).append("\n").append(TodayPin.clock(leg.getLong("arrival"))).append("  ").append(leg.getJSONObject("to").optString("name")); } if (item.has("preferredMatched") && !item.optBoolean("preferredMatched", true)) text.append("\nUložená varianta není potvrzená · jiná možnost"); text.append("\nPlánované časy"); action = open(c, item, id); } else { text.append(error); action = PendingIntent.getActivity(c, id, new Intent(c, JourneyActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
        // The notice removes itself after 30 hours and hides its content on the lock screen.
        nm.notify(id, new Notification.Builder(c, CHANNEL).setSmallIcon(R.drawable.tram).setContentTitle(title).setContentText(plan.getString("name")).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(action).setAutoCancel(true).setShowWhen(false).setVisibility(Notification.VISIBILITY_PRIVATE).setTimeoutAfter(30 * 3_600_000).build());
    }

    /**
     * Synchronized so that overlapping calls cannot interleave the read-modify-write of PREPARED
     * and DONE.
     */
    static synchronized void run(Context c) throws Exception {
        // Times here are epoch seconds. The stamp read after syncing is compared after each plan
        // request; a mismatch returns at once, dropping this run's cache and notice updates.
        NativeCloud.sync(c); long modifiedAtStart = Core.prefs(c).getLong("journey-plans-modified", 0); long now = System.currentTimeMillis() / 1000; LocalDate today = LocalDate.now(NativeNetwork.ZONE); JSONObject stored = prepared(c); JSONObject done; try { done = new JSONObject(Core.prefs(c).getString(DONE, "{}")); } catch (Exception e) { done = new JSONObject(); } JSONArray source = PidScope.plans(plans(c)); boolean retry = false; List<JSONObject> pendingPins = new ArrayList<>();
        // A day is skipped when it is over two days ahead, already pinned, has a departed prepared
        // journey, or has none and its query time has passed. A reminder is due only for tomorrow,
        // once its reminder time has passed. The block that follows reuses or fetches a journey
        // and takes the first result not yet departed. It sends each notice once per key, with
        // "alternate:" marking unconfirmed variants, and queues due pins.
        for (int i = 0; i < source.length(); i++) { JSONObject p = source.getJSONObject(i); if (!p.optBoolean("enabled")) continue; for (LocalDate day : PlanRules.window(p, today)) { if (day.isAfter(today.plusDays(2))) continue; String key = PlanRules.key(p, day); JSONObject item = stored.optJSONObject(key); if (done.has("pin:" + key)) continue; LocalTime time = LocalTime.parse(p.getJSONObject("query").getString("time")); long planned = day.atTime(time).atZone(NativeNetwork.ZONE).toEpochSecond(); if (item != null && item.getJSONObject("journey").getLong("departure") < now) continue; if (item == null && now >= planned) continue; boolean reminder = now >= PlanRules.reminder(p, day).toEpochSecond() && day.equals(today.plusDays(1));
            // A prepared journey is reused for six hours on future days and fifteen minutes today.
            Exception failure = null; try { if (item != null && (now - item.optLong("preparedAt") <= (day.isAfter(today) ? 6 * 60 * 60 : 15 * 60))) { if (Core.prefs(c).getLong("journey-plans-modified", 0) != modifiedAtStart) return; } else { JSONObject query = new JSONObject(p.getJSONObject("query").toString()).put("date", day.toString()).put("arrivalReserve", 0).put("preferred", p.optJSONArray("preferred")); JSONObject planResult = NativeData.plan(c, query); JSONObject selected = null; JSONArray journeys = planResult.getJSONArray("journeys"); for (int j = 0; j < journeys.length(); j++) { JSONObject candidate = journeys.getJSONObject(j); if (candidate.getLong("departure") >= now) { selected = candidate; break; } } if (selected == null) throw new Exception("Pro tento plán se vhodná cesta nenašla. Otevři jej a ověř čas a zastávky."); item = new JSONObject().put("schema", 1).put("date", PlanRules.departureDate(selected).toString()).put("planDate", day.toString()).put("createdAt", now).put("preparedAt", now).put("journey", selected).put("query", query).put("planId", p.getString("id")); if (!planResult.isNull("preferredMatched")) item.put("preferredMatched", planResult.getBoolean("preferredMatched")); stored.put(key, item); if (Core.prefs(c).getLong("journey-plans-modified", 0) != modifiedAtStart) return; } if (reminder && !done.has(key)) { notify(c, p, day, item, null); done.put(key, now); } if (PlanRules.pinDue(p, item.getJSONObject("journey"), now) && !item.optBoolean("preferredMatched", true) && !done.has("alternate:" + key)) { notify(c, p, day, item, null); done.put("alternate:" + key, now); } if (item.optBoolean("preferredMatched", true) && !done.has("pin:" + key) && PlanRules.pinDue(p, item.getJSONObject("journey"), now)) pendingPins.add(new JSONObject().put("pin", item).put("key", key).put("watch", p.optBoolean("watchDelays", true))); } catch (Exception e) { failure = e; retry = true; }
            // Any failure marks the run for retry. An error notice goes out only at reminder time
            // and once per key, and a failure to show it is ignored.
            if (failure != null && reminder && !done.has("error:" + key)) try { notify(c, p, day, null, "Cestu se nepodařilo připravit. " + failure.getMessage()); done.put("error:" + key, now); } catch (Exception ignored) {}
        } }
        // Only the earliest-departing due pin is installed, and only when no pin exists. A plan's
        // watchDelays (default true) turns on watching.
        pendingPins.sort(Comparator.comparingLong(item -> item.optJSONObject("pin").optJSONObject("journey").optLong("departure"))); if (!pendingPins.isEmpty() && TodayPin.saved(c) == null) { JSONObject selected = pendingPins.get(0); TodayPin.install(c, selected.getJSONObject("pin"), false); if (selected.getBoolean("watch")) Core.prefs(c).edit().putBoolean("today-watch-v1", true).apply(); done.put("pin:" + selected.getString("key"), now); }
        // ISO date strings compare in calendar order, so this drops cached items dated before
        // yesterday.
        for (Iterator<String> it = stored.keys(); it.hasNext();) { JSONObject item = stored.optJSONObject(it.next()); if (item == null || item.optString("date").compareTo(today.minusDays(1).toString()) < 0) it.remove(); }
        // Log entries expire after three days (259200 s). Results are saved only if plans were not
        // replaced meanwhile; then the alarm is recomputed and, after failures, a retry job is
        // queued.
        for (Iterator<String> it = done.keys(); it.hasNext();) if (now - done.optLong(it.next()) > 3 * 24 * 60 * 60) it.remove(); if (modifiedAtStart == Core.prefs(c).getLong("journey-plans-modified", 0)) Core.prefs(c).edit().putString(PREPARED, stored.toString()).putString(DONE, done.toString()).putLong("plans-checked", now).putBoolean("plans-error", retry).apply(); if (Core.prefs(c).getBoolean("today-watch-v1", false) && !JourneyMonitorService.running) JourneyMonitorService.backgroundCheck(c); schedule(c); if (retry) retry(c);
    }

    /**
     * One-off job 15 to 30 minutes later, with its own id so it doesn't replace the urgent or
     * periodic job.
     */
    static void retry(Context c) { c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(703, new ComponentName(c, JourneyPlanJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(15 * 60_000).setOverrideDeadline(30 * 60_000).build()); }

    /**
     * Works offline from the cache and does nothing if a pin already exists. It picks the
     * earliest-departing item that is confirmed, not yet pinned, prepared within six hours and due
     * for pinning.
     */
    static void pinFromAlarm(Context c) { if (TodayPin.saved(c) != null) return; JSONArray source = PidScope.plans(plans(c)); JSONObject stored = prepared(c), done; try { done = new JSONObject(Core.prefs(c).getString(DONE, "{}")); } catch (Exception e) { done = new JSONObject(); } long now = System.currentTimeMillis() / 1000; LocalDate today = LocalDate.now(NativeNetwork.ZONE); JSONObject best = null; String bestKey = null; boolean bestWatch = false; for (int i = 0; i < source.length(); i++) try { JSONObject plan = source.getJSONObject(i); for (LocalDate day : PlanRules.window(plan, today)) { String key = PlanRules.key(plan, day); JSONObject item = stored.optJSONObject(key); if (item == null || !item.optBoolean("preferredMatched", true) || done.has("pin:" + key) || now - item.optLong("preparedAt") > 6 * 60 * 60) continue; JSONObject j = item.getJSONObject("journey"); if (!PlanRules.pinDue(plan, j, now)) continue; if (best == null || j.getLong("departure") < best.getJSONObject("journey").getLong("departure")) { best = item; bestKey = key; bestWatch = plan.optBoolean("watchDelays", true); } } } catch (Exception ignored) {}
        // DONE is written only after a successful install. On failure, an urgent job hands the
        // work to run.
        if (best != null) try { TodayPin.install(c, best, bestWatch); done.put("pin:" + bestKey, now); Core.prefs(c).edit().putString(DONE, done.toString()).apply(); } catch (Exception e) { enqueue(c, true); }
    }
    /**
     * Reports plan count, notification and exact-alarm permission, the last check time and the
     * retry flag that run stored.
     */
    static JSONObject status(Context c) throws Exception { return new JSONObject().put("count", plans(c).length()).put("notifications", c.getSystemService(NotificationManager.class).areNotificationsEnabled()).put("exactAlarms", c.getSystemService(AlarmManager.class).canScheduleExactAlarms()).put("checkedAt", Core.prefs(c).getLong("plans-checked", 0)).put("error", Core.prefs(c).getBoolean("plans-error", false)); }
}
