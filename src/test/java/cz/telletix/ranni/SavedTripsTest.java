/*
 * Robolectric tests of saved regular trips: how the main screen toggles, previews and deletes one,
 * how the refresh job checks trips against the timetable, and how the alarm posts and hides a
 * trip's notification. Trips go in through Core.put and are read back through Core.saved,
 * Core.cached and Core.prefs, so each test checks stored state as well as what the screen and
 * notification shade show. Notifications carry the trip id as tag and 1 as id.
 */
package cz.telletix.ranni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SavedTripsTest {
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e", OTHER = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";
    final Context context = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Daily at 07:30 on the stand-ins' network: 22 from Anděl to Národní třída, then metro B from there at the given minute to Můstek. */
    static JSONObject trip(String id, int change) throws Exception {
        // Times are minutes after midnight: departure 450 is 07:30 and the tram leg arrives at 460
        // (07:40), so change 463 leaves three minutes to change and 461 leaves one; lead and
        // finalWalk feed the reminder text and the walk line.
        return new JSONObject().put("id", id).put("name", "Do práce").put("days", new JSONArray(List.of(1, 2, 3, 4, 5, 6, 7))).put("departure", 450).put("lead", 15).put("finalWalk", 5)
            .put("legs", new JSONArray()
                .put(new JSONObject().put("routeId", "L22").put("fromKey", "U1Z1").put("toKey", "U4Z1").put("dep", 450).put("arr", 460).put("line", "22").put("fromName", "Anděl").put("toName", "Národní třída"))
                .put(new JSONObject().put("routeId", "L992").put("fromKey", "U4Z1").put("toKey", "U5Z1").put("dep", change).put("arr", 465).put("line", "B").put("fromName", "Národní třída").put("toName", "Můstek")));
    }

    /** Starts the job service as the scheduler starts the job with this id, and waits until it has finished. */
    static <T extends JobService> T finish(T service, int id) throws Exception {
        // Only the job id is given, since getJobId is what the service reads here; the
        // thirteen-argument constructor is not public, and getConstructor throws
        // NoSuchMethodException if the framework the tests run on lacks it.
        JobParameters params = (JobParameters) JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class, Network.class)
            .newInstance(null, null, id, null, null, null, 0, false, false, false, null, null, null);
        // True means the job keeps working after onStartJob returns, so the loop below waits for
        // it to call jobFinished.
        assertTrue(service.onStartJob(params));
        // Polls every 50 ms for at most 30 seconds, because the service does its work on its own
        // thread.
        for (long end = System.currentTimeMillis() + 30000; !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(shadowOf(service).getIsJobFinished());
        return service;
    }

    /**
     * Depth-first and in child order, so the first TextView whose text starts with the prefix
     * wins; null when none matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView shown && shown.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { View found = find(group.getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    /**
     * Throws NullPointerException when no view starts with the text; idling the main looper runs
     * whatever the click posted.
     */
    void click(MainActivity activity, String text) { find(activity.root, text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** The user sees a saved trip, switches it off (its alarm goes), previews it, hides the preview and deletes the trip. */
    @Test public void mainActivityTogglesPreviewsAndDeletesSavedTrips() throws Exception {
        // Without this permission no exact alarm would be armed, and the assertion two lines down
        // would fail.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Storing the trip is enough to arm its alarm; no activity has run yet.
        Core.put(context, new JSONArray().put(trip(ID, 463)));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Job 10 is scheduled by the activity's setup, not by Core.put.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(10));
        // The label shows days 1–7 as Po … Ne, departure 450 as 07:30 and lead 15 as the reminder.
        assertNotNull(find(activity.root, "Do práce · Po Út St Čt Pá So Ne · 07:30 (připomenout 15 min předem)"));

        ((Switch) find(activity.root, "Připomínat")).performClick();
        // Switching off clears the stored flag and cancels the alarm armed above.
        assertFalse(Core.saved(context).getJSONObject(0).getBoolean("enabled"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        click(activity, "Náhled oznámení");
        Notification preview = shadowOf(notifications).getNotification(ID, 1);
        assertEquals("NÁHLED · Do práce", preview.extras.getString(Notification.EXTRA_TITLE));
        preview.actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(ID, 1));
        // Hiding a preview leaves the per-trip hidden-date key unset, unlike hiding a real
        // notification.
        assertNull(Core.prefs(context).getString("hidden-" + ID, null));

        // After the only trip is deleted, the list shows its empty text.
        click(activity, "Smazat");
        assertEquals(0, Core.saved(context).length());
        assertNotNull(find(activity.root, "Žádné uložené cesty"));
    }

    /** Searches from and to the stops at these list positions on the date and time, and saves the first journey as a regular trip. */
    static void save(int from, int to, LocalDate date, int hour, int minute) throws Exception {
        JourneyActivity search = JourneyTest.open(from, to);
        search.change(search.selections[0].onDate(date).atTime(hour, minute));
        // The button sits among the results that JourneyTest.search waits for; saving completes
        // asynchronously, so await blocks until the confirmation text appears.
        find(JourneyTest.search(search).results, "Uložit jako pravidelnou cestu").performClick();
        JourneyTest.await(search, "Uloženo mezi pravidelné cesty.");
    }

    /** Journeys found for tomorrow, with and without a change, saved as regular trips: job 11 stores them as OK with the found arrivals; a too-short change is CHANGED. */
    @Test public void refreshJobConfirmsTripsSavedFromFoundJourneys() throws Exception {
        // The refresh job downloads from the servers that the system properties point at.
        Start.stubs();
        LocalDate tomorrow = LocalDate.now(Core.ZONE).plusDays(1);
        save(5, 1, tomorrow, 7, 12); save(0, 3, tomorrow, 16, 40);
        // A third trip whose metro leaves one minute after the tram arrives.
        Core.put(context, Core.saved(context).put(trip(OTHER, 461)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button schedules job 11 rather than running the refresh in the activity.
        click(activity, "Aktualizovat jízdní řád");
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(11));

        RefreshService service = finish(Robolectric.setupService(RefreshService.class), 11);
        // The stored sync text is the failure message, so a failed refresh shows why.
        assertFalse(Core.prefs(context).getString("sync", ""), shadowOf(service).getIsRescheduleNeeded());

        JSONArray trips = Core.saved(context);
        // The two trips saved from searches come first, in save order: the first has a change (2
        // legs), the second is direct (1 leg).
        for (int i = 0; i < 2; i++) {
            JSONArray legs = trips.getJSONObject(i).getJSONArray("legs"), found = new JSONArray();
            assertEquals(2 - i, legs.length());
            for (int j = 0; j < legs.length(); j++) found.put(legs.getJSONObject(j).getInt("arr"));
            // Results are cached per trip and date; OK stores one arrival per leg, equal to the
            // saved legs' arr values.
            JSONObject ok = Core.cached(context, trips.getJSONObject(i), tomorrow.toString());
            assertEquals("OK", ok.getString("status"));
            assertEquals(found.toString(), ok.getJSONArray("arrivals").toString());
        }
        // Tram arrival 460 against metro departure 461 is the one-minute change that marks this
        // trip CHANGED.
        assertEquals("CHANGED", Core.cached(context, trips.getJSONObject(2), tomorrow.toString()).getString("status"));
        assertTrue(Core.prefs(context).getString("sync", "").startsWith("Ověřeno "));
    }

    /** The armed alarm's SHOW posts the trip's legs with checked arrivals; "Dnes skrýt" removes it for that date. */
    @Test public void showPostsTheLegsAndHideRemovesThemForTheDay() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Core.put(context, new JSONArray().put(trip(ID, 463)));
        // The armed alarm's intent carries the service date the notification will be for.
        PendingIntent alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        String date = shadowOf(alarm).getSavedIntent().getStringExtra("date");
        // Arrivals 461 and 466 differ from the legs' 460 and 465, so the assertion below proves
        // the checked values are shown.
        Core.store(context, trip(ID, 463), date, new JSONObject().put("status", "OK").put("checked", System.currentTimeMillis()).put("arrivals", new JSONArray(List.of(461, 466))));

        // Firing the alarm posts the notification and records the date as the trip's active one.
        alarm.send(); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date, Core.prefs(context).getString("active-" + ID, null));
        Notification shown = shadowOf(notifications).getNotification(ID, 1);
        // 07:41 and 07:46 come from the checked arrivals 461 and 466; 07:30 and 07:43 from the
        // legs' dep values 450 and 463; 5 minutes from finalWalk.
        assertEquals("22 · 07:30 Anděl → 07:41 Národní třída\nB · 07:43 Národní třída → 07:46 Můstek\nPěšky do cíle: 5 min\nJízdní řád · bez živého zpoždění",
            shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Action 0 hides the trip for this date.
        shown.actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(ID, 1));
        // Firing the same alarm again for that date posts nothing.
        alarm.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(ID, 1));
    }
}
