/*
 * Posts a one-off reminder shortly before a saved journey's first departure and keeps two alarms
 * pending so the check runs again. sync reads the lead time and the key of the journey last
 * reminded about from preferences, asks DepartureTiming whether the first leg falls inside the
 * lead window, posts the notification, and records that key so the same departure is not announced
 * twice. It then arms a waking reminder alarm for the lead moment and a non-waking tick for the
 * next departure or the arrival. cancel removes both alarms and the reminder, and refresh reposts
 * the separate pinned journey notification.
 */
package cz.telletix.ranni;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONObject;

public final class DepartureReminder {
    /**
     * Notification channel id for the reminder. sync creates the channel just before it posts.
     */
    static final String CHANNEL = "odjezd-cesty-v1";
    static final String LEAD = "departure-lead-minutes";
    /**
     * Preference key holding DepartureTiming.key of the journey last reminded about. It reads as
     * "" until a reminder has been posted.
     */
    static final String SENT = "departure-alert-sent";

    /**
     * Notification id of the reminder, distinct from the 400 used for the pinned journey
     * notification. ALARM and TICK are the request codes of the two pending alarms.
     */
    static final int REMINDER = 404;
    static final int ALARM = 450;
    static final int TICK = 451;

    /**
     * Synchronized so that two concurrent runs can't both read the old SENT value and post the
     * same reminder twice. All times are epoch seconds. The lead defaults to 5 minutes, and a lead
     * of 0 turns reminders off.
     */
    static synchronized void sync(Context context, JSONObject saved, JSONObject live) throws Exception {
        var now = System.currentTimeMillis() / 1000;
        var lead = Core.prefs(context).getInt(LEAD, 5);
        var sent = Core.prefs(context).getString(SENT, "");
        var leg = DepartureTiming.leg(saved, live, 0);
        var notifications = context.getSystemService(NotificationManager.class);
        // Withdraws a reminder already shown once the leg is cancelled, has departed, or reminders
        // are turned off.
        if (leg.optBoolean("cancelled") || leg.getLong("departure") <= now || lead == 0) notifications.cancel(REMINDER);
        if (DepartureTiming.due(saved, live, now, lead, sent)) {
            var channel = new NotificationChannel(CHANNEL, "Upozornění na odjezd", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            notifications.createNotificationChannel(channel);
            // If the user muted notifications or this channel, SENT stays unchanged. Because the
            // leg was due, reminderAt then lies at or before now, so no lead alarm is armed.
            if (notifications.areNotificationsEnabled()
                && notifications.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE) {
                // The count is rounded up. With 250 s left, ceil(4.17) = 5, so the title reads
                // "Odjezd za 5 min".
                var minutes = DepartureTiming.remainingMinutes(leg.getLong("departure"), now);
                var title = "Odjezd za " + minutes + " min";
                var body = TodayPin.vehicle(leg.optInt("routeType"))
                    + " " + leg.optString("line") + " · " + TodayPin.clock(leg.getLong("departure"))
                    + "\n" + leg.getJSONObject("from").optString("name")
                    + " → " + leg.getJSONObject("to").optString("name");
                // The reminder times out at departure, and never sooner than one second after
                // posting.
                notifications.notify(REMINDER, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.tram).setContentTitle(title).setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(TodayPin.open(context)).setAutoCancel(true)
                    .setShowWhen(false).setCategory(Notification.CATEGORY_REMINDER)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setTimeoutAfter(Math.max(1000, (leg.getLong("departure") - now) * 1000)).build());
                sent = DepartureTiming.key(saved);
                Core.prefs(context).edit().putString(SENT, sent).apply();
            }
        }
        var reminder = DepartureTiming.reminderAt(saved, live, lead, sent);
        // Once the reminder is posted, SENT equals the journey key, so reminderAt returns 0 and
        // the lead alarm is only cancelled.
        schedule(context, true, reminder <= now ? 0 : reminder);
        var next = DepartureTiming.next(saved, live, now);
        var arrival = saved.getJSONObject("journey").getLong("arrival");
        // A live arrival can only move the tick later, never earlier than the saved arrival.
        if (live != null) arrival = Math.max(arrival, live.optLong("lastKnownArrival", arrival));
        // Tick just after the next departure, or after arrival once no departures remain.
        schedule(context, false, next != null ? next.getLong("departure") + 1 : (arrival > now ? arrival + 1 : 0));
    }

    static void cancel(Context context) {
        var alarms = context.getSystemService(AlarmManager.class);
        alarms.cancel(alarm(context, true));
        alarms.cancel(alarm(context, false));
        context.getSystemService(NotificationManager.class).cancel(REMINDER);
    }

    static void refresh(Context context) {
        var saved = TodayPin.saved(context);
        if (saved == null) { TodayPin.clear(context); return; }
        try {
            var manager = context.getSystemService(NotificationManager.class);
            // Re-renders the pinned notification. Its last flag is true only while
            // JourneyMonitorService is running and the today-watch-v1 preference is on. Any
            // failure is ignored.
            manager.notify(TodayPin.ID, TodayPin.notification(
                context, saved, TodayPin.live(context),
                JourneyMonitorService.running && Core.prefs(context).getBoolean("today-watch-v1", false)));
        } catch (Exception ignored) {}
    }

    /**
     * Cancels any pending alarm of this kind first, so each call replaces it, and a time of 0 or
     * below leaves none. Exact alarms are used when the app may schedule them; otherwise inexact
     * ones are used. Only the lead alarm wakes the device and fires while it is idle.
     */
    static void schedule(Context context, boolean lead, long atSeconds) {
        var alarms = context.getSystemService(AlarmManager.class);
        var intent = alarm(context, lead);
        alarms.cancel(intent);
        if (atSeconds <= 0) return;
        try {
            if (alarms.canScheduleExactAlarms()) {
                var at = atSeconds * 1000;
                if (lead) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
                else alarms.setExact(AlarmManager.RTC, at, intent);
                return;
            }
        } catch (SecurityException ignored) {}
        var at = atSeconds * 1000;
        if (lead) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        else alarms.set(AlarmManager.RTC, at, intent);
    }

    /**
     * The two alarms use distinct action names and request codes, which keeps them apart.
     */
    static PendingIntent alarm(Context context, boolean lead) {
        return TodayPin.action(context, lead ? "DEPARTURE_REMINDER" : "DEPARTURE_TICK",
            lead ? ALARM : TICK);
    }
}
