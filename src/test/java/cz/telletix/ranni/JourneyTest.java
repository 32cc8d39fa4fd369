/*
 * Robolectric tests of journey search, timetable loading, realtime evaluation of a pinned leg and
 * the monitor notification with its actions. The static helpers drive JourneyActivity. open builds
 * the activity and waits for the verified-timetable status before choosing stops. search presses
 * Hledat and waits again, and journeys reads the non-button result rows. PlansTest reuses these
 * helpers. Before each test Start.stubs() runs and Realtime.delay goes back to 0. The context and
 * NotificationManager fields serve the NativeData, Core.prefs, TodayPin and notification checks.
 */
package cz.telletix.ranni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import cz.telletix.stubs.Realtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read through Robolectric's shadow to get the notification posted under TodayPin.ID.
     */
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Runs before every test. Realtime.delay is reset because
     * pinnedJourneyShowsLiveDelayAndItsButtonsWork raises it to 240, and JUnit sets no order among
     * tests.
     */
    @Before public void stubs() throws Exception {
        Start.stubs();
        Realtime.delay = 0;
    }

    /** Runs the main looper until the status line contains text. */
    static void await(JourneyActivity activity, String text) throws Exception {
        // Polls every 20 ms for at most 30 seconds, idling the main looper each time so that
        // posted callbacks run. The loop ends as soon as the text appears. If the deadline passes,
        // the assertion below reports the last status as its message.
        for (long end = System.currentTimeMillis() + 30000; !activity.status.getText().toString().contains(text) && System.currentTimeMillis() < end; ) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(activity.status.getText().toString(), activity.status.getText().toString().contains(text));
    }

    /** Opens the search, waits for the stops and chooses the stops at these list positions. */
    static JourneyActivity open(int from, int to) throws Exception {
        JourneyActivity activity = Robolectric.buildActivity(JourneyActivity.class).setup().get();
        await(activity, "Jízdní řád je ověřený.");
        // The stops are selected only after the status appears. In the first test, open(0, 1)
        // gives Anděl and Můstek.
        activity.from.setSelection(from); activity.to.setSelection(to);
        return activity;
    }

    /** Presses Hledat and waits for the results under the data status. */
    static JourneyActivity search(JourneyActivity activity) throws Exception {
        SavedTripsTest.find(activity.results.getRootView(), "Hledat").performClick();
        // After a search the status holds both this text and the outcome.
        // sameOrMissingStopIsRefused reads the outcome with endsWith.
        await(activity, "Jízdní řád je ověřený.");
        return activity;
    }

    /** The journeys' summary lines as shown. */
    static List<String> journeys(JourneyActivity activity) {
        List<String> out = new ArrayList<>();
        // Buttons among the results, such as Připnout na dnes and Uložit jako plán, are skipped.
        // Every other child is cast to TextView and counted as one journey line.
        for (int i = 0; i < activity.results.getChildCount(); i++) if (!(activity.results.getChildAt(i) instanceof Button)) out.add(((TextView) activity.results.getChildAt(i)).getText().toString());
        return out;
    }

    /** Anděl to Můstek at 08:00 picked on the time dialog: journeys change to metro B and are listed by departure. */
    @Test public void searchListsOrderedJourneysUnderTheDataStatus() throws Exception {
        JourneyActivity activity = open(0, 1);
        assertEquals("Anděl", activity.from.getSelectedItem()); assertEquals("Můstek", activity.to.getSelectedItem());
        // Clicking the time field opens a TimePickerDialog. updateTime(8, 0) followed by the
        // positive button sets 08:00, which then shows on the field and in the when line with
        // today's date in NativeNetwork.ZONE.
        activity.time.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog(); dialog.updateTime(8, 0); dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:00", activity.time.getText().toString());
        assertEquals("Odjezd " + LocalDate.now(NativeNetwork.ZONE) + " 08:00", activity.when.getText().toString());
        search(activity);
        List<String> found = journeys(activity);
        assertEquals(5, found.size());
        assertTrue(found.get(0), found.get(0).startsWith("08:00 → "));
        assertTrue(found.get(0), found.get(0).contains("\nMetro B · "));
        // Compares the first five characters of each line, its HH:mm departure, as text.
        // Zero-padded 24-hour times sort the same way as strings, so "08:00" <= "08:07" checks
        // ascending order.
        for (int i = 1; i < found.size(); i++) assertTrue(found.get(i - 1).substring(0, 5).compareTo(found.get(i).substring(0, 5)) <= 0);
    }

    /** The same stop at both ends finds nothing, and a query without a stop is refused by the planner. */
    @Test public void sameOrMissingStopIsRefused() throws Exception {
        // open(0, 0) picks the same stop at both ends. The search still completes, reporting no
        // journey and leaving the results empty.
        JourneyActivity activity = search(open(0, 0));
        assertTrue(activity.status.getText().toString().endsWith("Žádné spojení nenalezeno."));
        assertEquals(0, activity.results.getChildCount());
        // query() gives the activity's request. Blanking from bypasses the UI and sends the
        // request straight to NativeData.plan.
        JSONObject query = activity.query().put("from", "");
        // AssertionError is an Error, not an Exception, so the catch does not take it. If plan
        // returns normally, the test fails.
        try { NativeData.plan(context, query); throw new AssertionError(); }
        catch (Exception e) { assertEquals("Zastávka už není v jízdním řádu. Vyber ji znovu.", e.getMessage()); }
    }

    /** A second date loaded within five minutes reuses the saved receipt and keeps the older one as the second fallback. */
    @Test public void secondDateKeepsTheOlderFallbackReceipt() throws Exception {
        LocalDate today = LocalDate.now(NativeNetwork.ZONE);
        Path folder = NativeData.folder(context).toPath();
        // Clearing NativeData.repository before each load makes the two loads for today run
        // separately. After them, previous-good.json must differ from last-good.json.
        NativeData.repository = null; NativeData.load(context, today.toString());
        NativeData.repository = null; NativeData.load(context, today.toString());
        // older is captured after the second load of today. Loading the next date must leave
        // previous-good.json exactly as it was.
        String older = Files.readString(folder.resolve("previous-good.json"));
        assertNotEquals(older, Files.readString(folder.resolve("last-good.json")));
        NativeData.load(context, today.plusDays(1).toString());
        assertEquals(older, Files.readString(folder.resolve("previous-good.json")));
    }

    /** A pinned leg is cancelled when its trip is cancelled (3) or deleted (7), not when the feed adds a duplicate of it (6). */
    @Test public void pinnedLegIsCancelledOnlyForCancelledOrDeletedTrips() throws Exception {
        // Times are epoch seconds. The leg departs 600 s and arrives 900 s after now, so it is
        // still ahead when evaluated.
        long now = System.currentTimeMillis() / 1000;
        JSONObject leg = new JSONObject().put("tripId", "T1").put("serviceDate", "2026-12-25").put("line", "22").put("departure", now + 600).put("arrival", now + 900)
            .put("fromSequence", 1).put("toSequence", 3).put("from", new JSONObject().put("id", "U1Z1")).put("to", new JSONObject().put("id", "U4Z1"));
        JSONObject pin = new JSONObject().put("journey", new JSONObject().put("legs", new JSONArray().put(leg)));
        // scheduleRelationship values 3 and 7 must mark the leg cancelled and set the risk text.
        // Value 6 must leave the leg uncancelled and the risk empty.
        for (int relationship : new int[] {3, 6, 7}) {
            // startDate is the leg's serviceDate 2026-12-25 written as 20261225, so the update
            // refers to the pinned trip on its day.
            JSONObject trip = new JSONObject().put("tripId", "T1").put("startDate", "20261225").put("scheduleRelationship", relationship);
            // A full feed (incrementality 0) stamped now, with one entity that carries only the
            // trip descriptor and no stop time updates.
            JSONObject feed = new JSONObject().put("feed", new JSONObject().put("header", new JSONObject().put("timestamp", now).put("incrementality", 0))
                .put("entity", new JSONArray().put(new JSONObject().put("tripUpdate", new JSONObject().put("trip", trip)))));
            JSONObject result = PinnedRealtime.evaluate(pin, feed, now);
            // optBoolean gives false when cancelled is absent, so for value 6 the leg may lack the
            // key or hold false.
            assertEquals(relationship != 6, result.getJSONArray("legs").getJSONObject(0).optBoolean("cancelled"));
            assertEquals(relationship == 6 ? "" : "Spoj 22 je odřeknutý", result.getString("risk"));
        }
    }

    /** Pinning the next tram with watching: the monitor shows the stand-in's delay; Zastavit hlídání, Otevřít and Odepnout work. */
    @Test public void pinnedJourneyShowsLiveDelayAndItsButtonsWork() throws Exception {
        // open(0, 3) gives a tram 22 journey. Watching is switched on before pinning, and the pin
        // must then start JourneyMonitorService.
        JourneyActivity activity = search(open(0, 3));
        activity.watch.setChecked(true);
        SavedTripsTest.find(activity.results, "Připnout na dnes").performClick();
        assertEquals("Připnuto.", activity.status.getText().toString());
        // Robolectric records started services instead of running them. The next recorded service
        // must be the monitor.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(JourneyMonitorService.class.getName(), started.getComponent().getClassName());

        // A delay of 240 seconds is expected to show as "+4 min" in the notification text.
        Realtime.delay = 240;
        // The service is built and started by hand with the recorded intent and startId 1.
        Robolectric.buildService(JourneyMonitorService.class, started).create().startCommand(0, 1);
        String text = "";
        // Polls like await, but reads the big text of the notification under TodayPin.ID until it
        // contains "+4 min" or 30 seconds pass. A missing notification counts as empty text.
        for (long end = System.currentTimeMillis() + 30000; !text.contains("+4 min") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(notifications).getNotification(TodayPin.ID);
            text = shown == null ? "" : shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        }
        assertTrue(text, text.startsWith("Tramvaj 22 · +4 min\n"));
        assertTrue(text, text.contains("živé časy"));

        // While watching, actions[0] opens the journey and actions[1] stops watching.
        Notification.Action[] actions = shadowOf(notifications).getNotification(TodayPin.ID).actions;
        assertEquals("Zastavit hlídání", actions[1].title.toString());
        actions[1].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        // The watch preference must be present and false. The default true makes a missing key
        // fail the check.
        assertFalse(Core.prefs(context).getBoolean(TodayPin.WATCH, true));
        assertTrue(shadowOf(notifications).getNotification(TodayPin.ID).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Hlídání zastaveno"));

        // The actions are read again after watching stopped. The second action of this new array
        // is Odepnout, as checked below.
        actions = shadowOf(notifications).getNotification(TodayPin.ID).actions;
        actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        // The open action starts an activity with openToday set. A JourneyActivity built from that
        // intent must show Dnešní cesta with the tram 22 journey first.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("openToday", false));
        JourneyActivity today = Robolectric.buildActivity(JourneyActivity.class, open).setup().get();
        assertEquals("Dnešní cesta", today.status.getText().toString());
        assertTrue(journeys(today).get(0), journeys(today).get(0).contains("Tramvaj 22"));

        assertEquals("Odepnout", actions[1].title.toString());
        // Sending Odepnout must remove both the notification and the saved pin.
        actions[1].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(TodayPin.ID));
        assertNull(TodayPin.saved(context));
    }
}
