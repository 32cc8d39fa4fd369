/*
 * Keeps a saved journey pin watched while the user travels, as a foreground service whose
 * notification 400 shows the latest state and whose notification 401 raises delay or transfer
 * alerts. onStartCommand resets the state and starts check(), which evaluates the pin on a single
 * background thread and hands the result back to the main thread. There the result is dropped if
 * the service was restarted or destroyed, watching was switched off, or the pin changed meanwhile.
 * An accepted result is stored under "today-live-v1", redrawn, possibly alerted, and the next
 * check is scheduled. backgroundCheck runs the same evaluation once, outside the service.
 */
package cz.telletix.ranni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyMonitorService extends Service {
    /**
     * Set true only after startForeground succeeds and false in onDestroy; volatile so other
     * threads read the current value.
     */
    static volatile boolean running;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bumped on every start and on destroy; check() captures it so results from an earlier run are
     * discarded.
     */
    int generation;
    boolean destroyed;
    /**
     * Key of the last alert posted, so the same risk is not re-alerted on every refresh; cleared
     * on each start.
     */
    String lastRisk = "";
    /**
     * Kept as one instance so removeCallbacks can cancel the pending scheduled check.
     */
    final Runnable refresh = () -> check();

    public IBinder onBind(Intent i) { return null; }

    public int onStartCommand(Intent i, int flags, int start) {
        generation++;
        // Removing the pending refresh keeps a restart from running two refresh chains side by
        // side.
        main.removeCallbacks(refresh); lastRisk = "";
        JSONObject pin = TodayPin.saved(this);
        if (pin == null || !Core.prefs(this).getBoolean("today-watch-v1", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // If going foreground or the first check throws, the pin is paused with a message and
            // the service stops itself.
            startForeground(TodayPin.ID, TodayPin.notification(this, pin, null, true), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            running = true;
            check();
        } catch (Exception ex) {
            TodayPin.pause(this, "Hlídání se nepodařilo spustit · zkus znovu");
            stopSelf();
        }
        return START_STICKY;
    }

    static JSONObject fetch() throws Exception { return fetch(null); }
    static JSONObject fetch(JSONObject pin) throws Exception { return PidRealtimeClient.fetch(pin); }

    void check() {
        JSONObject pin = TodayPin.saved(this);
        if (pin == null || !Core.prefs(this).getBoolean("today-watch-v1", false)) {
            TodayPin.clear(this);
            return;
        }
        // Snapshot of the run and the pin's stored string, compared again once the background
        // result arrives.
        int observedGeneration = generation;
        String observedPin = Core.prefs(this).getString("today-pin-v1", "");
        io.execute(() -> {
            JSONObject result;
            try {
                // Fallback chain: full evaluation, then the pin alone with no live data, then an
                // empty object. The empty object fails at getJSONArray("legs") below and pauses
                // watching.
                result = evaluate(this, pin);
            } catch (Exception failed) {
                try {
                    result = PinnedRealtime.evaluate(pin, null, System.currentTimeMillis() / 1000);
                } catch (Exception ignored) { result = new JSONObject(); }
            }
            JSONObject finalResult = result;
            main.post(() -> {
                // Staleness guard: the result is applied only if nothing changed while it was
                // computed.
                if (destroyed || observedGeneration != generation
                        || !Core.prefs(this).getBoolean("today-watch-v1", false)
                        || !observedPin.equals(Core.prefs(this).getString("today-pin-v1", ""))) return;
                try {
                    long now = System.currentTimeMillis() / 1000;
                    JSONObject journey = pin.getJSONObject("journey");
                    JSONArray legs = finalResult.getJSONArray("legs");
                    JSONObject target = legs.getJSONObject(legs.length() - 1);
                    // Starts from the previously stored arrival, or the scheduled arrival if none
                    // is stored.
                    long lastKnown = TodayPin.live(this).optLong("lastKnownArrival", journey.getLong("arrival"));
                    // A live final-leg arrival plus the final walk replaces the stored value.
                    if (target.optBoolean("arrivalLive")) lastKnown = target.getLong("arrival") + journey.optLong("finalWalk");
                    finalResult.put("lastKnownArrival", lastKnown);
                    // Watching ends 2 minutes after a live arrival, otherwise 15 minutes after the
                    // later of the scheduled and last known arrivals. Example: scheduled 1000,
                    // last known 1300, not live, gives a limit of 2200.
                    long limit = target.optBoolean("arrivalLive") ? lastKnown + 120
                            : Math.max(journey.getLong("arrival"), lastKnown) + 15 * 60;
                    if (now > limit) {
                        TodayPin.clear(this);
                        return;
                    }
                    Core.prefs(this).edit().putString("today-live-v1", finalResult.toString()).apply();
                    getSystemService(NotificationManager.class).notify(TodayPin.ID,
                            TodayPin.notification(this, pin, finalResult, true));
                    String risk = finalResult.optString("risk");
                    String key = risk;
                    // Without an explicit risk, a delay of at least 120 s becomes one. For 430 s,
                    // ceil(7.17) gives 8 min and key "delay-1". A new alert follows only when the
                    // minutes move into another 5-minute bucket, such as 10 min giving "delay-2".
                    if (risk.isEmpty() && finalResult.optInt("maxDelay") >= 120) {
                        int minutes = (int) Math.ceil(finalResult.getInt("maxDelay") / 60.0);
                        risk = "Zpoždění až " + minutes + " min";
                        key = "delay-" + minutes / 5;
                    }
                    if (!risk.isEmpty() && !key.equals(lastRisk)) {
                        NotificationManager manager = getSystemService(NotificationManager.class);
                        // The channel is created before every alert post; Android treats creating
                        // an existing channel again as an update.
                        manager.createNotificationChannel(new NotificationChannel(
                                "zmena-cesty", "Zpoždění a přestupy",
                                NotificationManager.IMPORTANCE_DEFAULT));
                        manager.notify(401, alert(this, finalResult, risk));
                        lastRisk = key;
                    }
                    // A risk-free complete or partial state withdraws any earlier alert and forgets
                    // its key, so a risk that returns is alerted again.
                    if (risk.isEmpty() && (finalResult.optString("state").equals("complete")
                            || finalResult.optString("state").equals("partial"))) {
                        getSystemService(NotificationManager.class).cancel(401);
                        lastRisk = "";
                    }
                    // Departure is in seconds and the delay in milliseconds. It polls every 5
                    // minutes while departure is over an hour away, otherwise every 45 s.
                    long period = journey.getLong("departure") - now > 3600 ? 300000 : 45000;
                    main.postDelayed(refresh, period);
                } catch (Exception ex) {
                    // A failure here also skips postDelayed, so no further refresh is scheduled.
                    TodayPin.pause(this, "Hlídání přerušeno · zkus znovu");
                }
            });
        });
    }

    /**
     * Fetch failure leaves live null for NativeData.assess. If assess throws, the pin is evaluated
     * with whatever live data exists, plus a message. Alternatives are searched only when a risk
     * exists.
     */
    static JSONObject evaluate(Context context, JSONObject pin) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject live = null;
        try { live = fetch(pin); } catch (Exception ignored) {}
        try {
            live = NativeData.assess(context, pin, live, now);
        } catch (Exception ignored) {
            live = PinnedRealtime.evaluate(pin, live, now)
                    .put("message", "Přestupy se nepodařilo znovu ověřit");
        }
        JSONObject previous = TodayPin.live(context);
        String risk = live.optString("risk");
        if (risk.isEmpty()) return live;
        // Reuse alternatives found for the same risk within the last five minutes.
        if (risk.equals(previous.optString("risk"))
                && now - previous.optLong("alternativesAt") <= 5 * 60) {
            if (previous.has("alternatives")) {
                live.put("alternatives", previous.getJSONArray("alternatives"))
                        .put("alternativesAt", previous.optLong("alternativesAt"))
                        .put("replanFrom", previous.optString("replanFrom"));
            }
        } else {
            try {
                NativeData.alternatives(context, pin, live);
            } catch (Exception ex) {
                // Search failure still returns the evaluation, marked with an error text.
                live.put("alternativeError", "Náhradu se nepodařilo načíst");
            }
        }
        return live;
    }

    /**
     * Builds the alert with a generic prompt. If alternatives exist, it shows the first one's
     * departure and arrival and opens that option with request code 402.
     */
    static Notification alert(Context context, JSONObject live, String risk) throws Exception {
        PendingIntent open = TodayPin.open(context);
        JSONArray options = live.optJSONArray("alternatives");
        String text = "Potvrď, kde jsi, a otevři aktuální cestu.";
        if (options != null && options.length() > 0) {
            JSONObject option = options.getJSONObject(0);
            JSONObject journey = option.getJSONObject("journey");
            text = "Náhrada z " + live.optString("replanFrom") + ": "
                    + TodayPin.clock(journey.getLong("departure")) + " → "
                    + TodayPin.clock(journey.getLong("arrival"))
                    + (journey.optBoolean("late") ? " · po limitu" : "");
            open = JourneyPlans.open(context, option, 402);
        }
        // Dismissed on tap, removed automatically after 5 minutes, and kept private on the lock
        // screen.
        return new Notification.Builder(context, "zmena-cesty")
                .setSmallIcon(R.drawable.tram)
                .setContentTitle(risk)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setTimeoutAfter(5 * 60 * 1000)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
    }

    /**
     * One-off check that may throw to its caller. Unlike check(), it applies no end-of-watch limit
     * and no lastRisk key, so it posts the alert on every call with a risk. It checks the watch
     * flag and pin only after the evaluation.
     */
    static void backgroundCheck(Context context) throws Exception {
        JSONObject pin = TodayPin.saved(context);
        if (pin == null) { TodayPin.clear(context); return; }
        String before = Core.prefs(context).getString("today-pin-v1", "");
        JSONObject result = evaluate(context, pin);
        if (!Core.prefs(context).getBoolean("today-watch-v1", false)
                || !before.equals(Core.prefs(context).getString("today-pin-v1", ""))) return;
        JSONObject previous = TodayPin.live(context);
        JSONArray legs = result.getJSONArray("legs");
        JSONObject target = legs.getJSONObject(legs.length() - 1);
        // Same rule as check(): the live final arrival plus the walk, else the stored or scheduled
        // arrival.
        result.put("lastKnownArrival", target.optBoolean("arrivalLive")
                ? target.getLong("arrival") + pin.getJSONObject("journey").optLong("finalWalk")
                : previous.optLong("lastKnownArrival",
                        pin.getJSONObject("journey").getLong("arrival")));
        // Needs "checkedAt" in the evaluation result; getLong throws without it.
        result.put("message", "Kontrola na pozadí "
                + TodayPin.clock(result.getLong("checkedAt"))
                + " · pro průběžné hlídání otevři cestu");
        Core.prefs(context).edit().putString("today-live-v1", result.toString()).apply();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(TodayPin.ID, TodayPin.notification(context, pin, result, false));
        if (!result.optString("risk").isEmpty()) {
            manager.createNotificationChannel(new NotificationChannel(
                    "zmena-cesty", "Zpoždění a přestupy",
                    NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(401, alert(context, result, result.getString("risk")));
        }
    }

    /**
     * Android calls this when the foreground service's time allowance runs out; detaching leaves
     * notification 400 showing.
     */
    public void onTimeout(int startId, int foregroundServiceType) {
        TodayPin.pause(this, "Android pozastavil hlídání · zapni v aplikaci");
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    /**
     * The destroyed flag and the generation bump make any in-flight result post a no-op. Clearing
     * the handler also drops the pending refresh, and shutdownNow interrupts the background
     * evaluation. The notification stays while a pin key exists in preferences and is removed
     * otherwise.
     */
    public void onDestroy() {
        destroyed = true;
        generation++;
        running = false;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        stopForeground(Core.prefs(this).contains("today-pin-v1")
                ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
