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

import cz.telletix.stubs.DataRepository;

import java.net.URI;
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

    /** Daily at 07:30 on the stand-in's network: 22 from U1 to U3, then 18 from U3 at the given minute to U5. */
    static JSONObject trip(String id, int change) throws Exception {
        return new JSONObject().put("id", id).put("name", "Do práce").put("days", new JSONArray(List.of(1, 2, 3, 4, 5, 6, 7))).put("departure", 450).put("lead", 15).put("finalWalk", 5)
            .put("legs", new JSONArray()
                .put(new JSONObject().put("routeId", "L22").put("fromKey", "U1").put("toKey", "U3").put("dep", 450).put("arr", 460).put("line", "22").put("fromName", "Náměstí Míru").put("toName", "Karlovo náměstí"))
                .put(new JSONObject().put("routeId", "L18").put("fromKey", "U3").put("toKey", "U5").put("dep", change).put("arr", 473).put("line", "18").put("fromName", "Karlovo náměstí").put("toName", "Albertov")));
    }

    /** The parameters the scheduler hands a job with this id. */
    static JobParameters params(int id) throws Exception {
        return (JobParameters) JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class, Network.class)
            .newInstance(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    static View find(View view, String text) {
        if (view instanceof TextView shown && shown.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { View found = find(group.getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    void click(MainActivity activity, String text) { find(activity.root, text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** The user sees a saved trip, switches it off (its alarm goes), previews it, hides the preview and deletes the trip. */
    @Test public void mainActivityTogglesPreviewsAndDeletesSavedTrips() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Core.put(context, new JSONArray().put(trip(ID, 463)));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(10));
        assertNotNull(find(activity.root, "Do práce · Po Út St Čt Pá So Ne · 07:30 (připomenout 15 min předem)"));

        ((Switch) find(activity.root, "Připomínat")).performClick();
        assertFalse(Core.saved(context).getJSONObject(0).getBoolean("enabled"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        click(activity, "Náhled oznámení");
        Notification preview = shadowOf(notifications).getNotification(ID, 1);
        assertEquals("NÁHLED · Do práce", preview.extras.getString(Notification.EXTRA_TITLE));
        preview.actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(ID, 1));
        assertNull(Core.prefs(context).getString("hidden-" + ID, null));

        click(activity, "Smazat");
        assertEquals(0, Core.saved(context).length());
        assertNotNull(find(activity.root, "Žádné uložené cesty"));
    }

    /** "Aktualizovat jízdní řád" queues job 11; RefreshService checks the trips against the stand-in's data. */
    @Test public void refreshJobStoresCheckedArrivalsFromTheDataRepository() throws Exception {
        DataRepository.start(URI.create(System.getProperty("telletix.raw")).getPort(), null);
        Core.put(context, new JSONArray().put(trip(ID, 463)).put(trip(OTHER, 465)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Aktualizovat jízdní řád");
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(11));

        RefreshService service = Robolectric.setupService(RefreshService.class);
        assertTrue(service.onStartJob(params(11)));
        for (long end = System.currentTimeMillis() + 30000; !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(Core.prefs(context).getString("sync", ""), shadowOf(service).getIsRescheduleNeeded());

        JSONArray trips = Core.saved(context);
        for (int day = 0; day < 8; day++) {
            String date = LocalDate.now(Core.ZONE).plusDays(day).toString();
            JSONObject ok = Core.cached(context, trips.getJSONObject(0), date);
            assertEquals("OK", ok.getString("status"));
            assertEquals("[459,472]", ok.getJSONArray("arrivals").toString());
            assertEquals("CHANGED", Core.cached(context, trips.getJSONObject(1), date).getString("status"));
        }
        assertTrue(Core.prefs(context).getString("sync", "").startsWith("Ověřeno "));
    }

    /** The armed alarm's SHOW posts the trip's legs with checked arrivals; "Dnes skrýt" removes it for that date. */
    @Test public void showPostsTheLegsAndHideRemovesThemForTheDay() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Core.put(context, new JSONArray().put(trip(ID, 463)));
        PendingIntent alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        String date = shadowOf(alarm).getSavedIntent().getStringExtra("date");
        Core.store(context, trip(ID, 463), date, new JSONObject().put("status", "OK").put("checked", System.currentTimeMillis()).put("arrivals", new JSONArray(List.of(459, 472))));

        alarm.send(); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date, Core.prefs(context).getString("active-" + ID, null));
        Notification shown = shadowOf(notifications).getNotification(ID, 1);
        assertEquals("22 · 07:30 Náměstí Míru → 07:39 Karlovo náměstí\n18 · 07:43 Karlovo náměstí → 07:52 Albertov\nPěšky do cíle: 5 min\nJízdní řád · bez živého zpoždění",
            shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        shown.actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(ID, 1));
        alarm.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(ID, 1));
    }
}
