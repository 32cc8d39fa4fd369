/*
 * Robolectric tests of journey plans: saving a found journey as a plan, JourneyPlanJob (job 701)
 * preparing, noticing and pinning journeys, two-way cloud sync of plans and shifts, CloudStore's
 * merge rules, and PlanRules' calendar and validation. plan builds a complete plan JSON that tests
 * adjust with put. job runs the job service until it finishes through SavedTripsTest.finish. ids
 * and records render plan or record lists as space-separated ids, with "-" marking tombstones, so
 * a whole sync outcome compares as one string. Every test starts with Start.stubs().
 */
package cz.telletix.ranni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import cz.telletix.stubs.Cloud;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    final Context context = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * Both dates are taken in NativeNetwork.ZONE, the zone the tests also use to build the
     * expected epoch seconds.
     */
    final LocalDate today = LocalDate.now(NativeNetwork.ZONE), tomorrow = today.plusDays(1);

    @Before public void stubs() throws Exception {
        Start.stubs();
    }

    /** A plan on the given dates from Anděl (tram 22) to the stop given, at the time given. */
    static JSONObject plan(String id, String to, String time, LocalDate... dates) throws Exception {
        // dates[0] becomes fromDate, so at least one date must be passed or this throws
        // ArrayIndexOutOfBoundsException.
        JSONArray on = new JSONArray(); for (LocalDate date : dates) on.put(date.toString());
        // A dates-kind plan with no weekdays, no end, reminder 00:00, automatic pinning, no delay
        // watching and a 60-minute pin lead. The destination id doubles as its label.
        return new JSONObject().put("id", id).put("name", id).put("enabled", true).put("kind", "dates").put("dates", on).put("days", new JSONArray())
            .put("fromDate", dates[0].toString()).put("until", "").put("reminder", "00:00").put("autoPin", true).put("watchDelays", false).put("pinLead", 60)
            .put("query", new JSONObject().put("from", "U1Z1").put("fromLabel", "Anděl").put("to", to).put("toLabel", to).put("time", time).put("direction", "depart"));
    }

    /** Runs JourneyPlanJob as the scheduler starts job 701 and waits until it finishes. */
    static void job() throws Exception { SavedTripsTest.finish(Robolectric.setupService(JourneyPlanJob.class), 701); }

    /** The ids of plans or snapshot records, with a "-" before a tombstone's. */
    static String ids(JSONArray items) throws Exception {
        StringBuilder out = new StringBuilder();
        // optBoolean treats a missing deleted flag as false, so only records with deleted true get
        // the "-". For example, home followed by a deleted gone renders as "home -gone".
        for (int i = 0; i < items.length(); i++) out.append(i == 0 ? "" : " ").append(items.getJSONObject(i).optBoolean("deleted") ? "-" : "").append(items.getJSONObject(i).getString("id"));
        return out.toString();
    }

    /**
     * Renders a snapshot's records array in the same way.
     */
    static String records(JSONObject snapshot) throws Exception { return ids(snapshot.getJSONArray("records")); }

    /** A found journey saved with "Uložit jako plán" runs weekly from today, queues job 701 and is listed on the main screen. */
    @Test public void foundJourneySavedAsPlanIsListedAndQueued() throws Exception {
        JourneyActivity activity = JourneyTest.search(JourneyTest.open(0, 3));
        SavedTripsTest.find(activity.results, "Uložit jako plán").performClick();
        JourneyTest.await(activity, "Plán uložen.");
        JSONObject saved = JourneyPlans.plans(context).getJSONObject(0);
        // days holds today's weekday counted from Sunday as 0. getValue gives Monday 1 up to
        // Sunday 7, and % 7 maps 7 to 0, so a Sunday gives "[0]" and a Wednesday "[3]".
        assertEquals("[" + today.getDayOfWeek().getValue() % 7 + "]", saved.getJSONArray("days").toString());
        assertEquals(activity.query().getString("to"), saved.getJSONObject("query").getString("to"));
        // The saved query carries no date, so the plan is not bound to the day of the search.
        assertFalse(saved.getJSONObject("query").has("date"));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(701));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For a weekly plan the main screen lists its next two dates, today and seven days later.
        assertNotNull(SavedTripsTest.find(main.root, "Anděl → Národní divadlo · jede " + today + ", " + today.plusDays(7)));
    }

    /** After the reminder time the job prepares tomorrow's journey, posts its notice once and opens it from there. */
    @Test public void jobPreparesTomorrowsJourneyAndPostsTheNotice() throws Exception {
        // With reminder 00:00, the current time is always past the reminder, so the job prepares
        // tomorrow's 08:00 journey straight away.
        JSONObject plan = plan("work", "U4Z1", "08:00", tomorrow);
        JourneyPlans.put(context, new JSONArray().put(plan));
        job();
        // Prepared journeys are keyed by PlanRules.key(plan, date). The departure must be exactly
        // tomorrow 08:00 in NativeNetwork.ZONE, as epoch seconds.
        JSONObject item = JourneyPlans.prepared(context).getJSONObject(PlanRules.key(plan, tomorrow));
        assertEquals(tomorrow.atTime(8, 0).atZone(NativeNetwork.ZONE).toEpochSecond(), item.getJSONObject("journey").getLong("departure"));
        Notification shown = shadowOf(notifications).getNotification(JourneyPlans.noticeId(plan));
        assertEquals("Zítra 08:00 → " + TodayPin.clock(item.getJSONObject("journey").getLong("arrival")), shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Tramvaj 22\n08:00  Anděl\n"));
        // plans-error must be present and false. The default true makes a missing key fail the
        // check.
        assertFalse(Core.prefs(context).getBoolean("plans-error", true));

        // A second run after clearing all notifications must not post the notice again.
        notifications.cancelAll(); job();
        assertNull(shadowOf(notifications).getNotification(JourneyPlans.noticeId(plan)));
        // shown is the notice from the first run. Its content intent opens JourneyActivity on
        // tomorrow's prepared journey.
        shown.contentIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        JourneyActivity opened = Robolectric.buildActivity(JourneyActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("Připravená cesta na " + tomorrow, opened.status.getText().toString());
    }

    /** The job pins the earliest due journey; once that pin is gone the alarm pins the other from the cache. */
    @Test public void alarmPinsTheNextDueJourneyFromTheCache() throws Exception {
        // Truncating to minutes makes LocalTime.toString give whole HH:mm values such as "07:25",
        // matching the plan's time format.
        LocalTime now = LocalTime.now(NativeNetwork.ZONE).truncatedTo(ChronoUnit.MINUTES);
        JSONObject early = plan("early", "U4Z1", now.plusMinutes(10).toString(), today), late = plan("late", "U2Z1", now.plusMinutes(20).toString(), today);
        // late is listed before early, so the job has to choose by departure and not by list
        // order.
        JourneyPlans.put(context, new JSONArray().put(late).put(early));
        job();
        // The pin's first leg ends at U4Z1, early's destination.
        assertEquals("U4Z1", TodayPin.saved(context).getJSONObject("journey").getJSONArray("legs").getJSONObject(0).getJSONObject("to").getString("id"));

        // With the pin cleared, sending the alarm's PendingIntent must pin late. The pinned
        // departure equals the one stored among the prepared journeys.
        TodayPin.clear(context);
        JourneyPlans.alarm(context).send(); shadowOf(Looper.getMainLooper()).idle();
        JSONObject pinned = TodayPin.saved(context).getJSONObject("journey");
        assertEquals(JourneyPlans.prepared(context).getJSONObject(PlanRules.key(late, today)).getJSONObject("journey").getLong("departure"), pinned.getLong("departure"));
        assertEquals("U2Z1", pinned.getJSONArray("legs").getJSONObject(0).getJSONObject("to").getString("id"));
    }

    /** Linking on the main screen syncs both ways; a plan deleted on either side stays deleted on both. */
    @Test public void linkingSyncsPlansBothWaysAndKeepsDeletions() throws Exception {
        // Registers account Jana with key klic-jana and no initial snapshot. cfg carries the same
        // person and token for NativeCloud.request.
        Cloud.account("Jana", "klic-jana", null);
        JSONObject cfg = new JSONObject().put("person", "Jana").put("token", "klic-jana");
        // A request with a null body reads the snapshot and its revision. Writing back with that
        // revision adds the record phone on the remote side only.
        JSONObject remote = NativeCloud.request(cfg, "plans", null);
        remote.getJSONObject("snapshot").getJSONArray("records").put(new JSONObject().put("id", "phone").put("plan", plan("phone", "U3Z1", "09:00", tomorrow)).put("deleted", false).put("updatedAt", System.currentTimeMillis()));
        NativeCloud.request(cfg, "plans", new JSONObject().put("revision", remote.getLong("revision")).put("snapshot", remote.getJSONObject("snapshot")));
        // home and gone exist only locally, so after linking all three ids must appear on both
        // sides.
        JourneyPlans.put(context, new JSONArray().put(plan("home", "U4Z1", "07:00", tomorrow)).put(plan("gone", "U2Z1", "07:30", tomorrow)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(SavedTripsTest.find(main.root, "Nepropojeno"));
        // Fills the link form: the field hinted Osoba gets the person and every other EditText
        // gets the key.
        for (int i = 0; i < main.root.getChildCount(); i++) if (main.root.getChildAt(i) instanceof EditText field) field.setText("Osoba".contentEquals(field.getHint()) ? "Jana" : "klic-jana");
        // Pending jobs are cancelled so the check below shows that the Propojit click itself
        // schedules job 701.
        context.getSystemService(JobScheduler.class).cancelAll();
        SavedTripsTest.find(main.root, "Propojit").performClick();
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(701));
        job();
        // Both sides list the same three plans, in id order.
        assertEquals("gone home phone", ids(JourneyPlans.plans(context)));
        assertEquals("gone home phone", records(NativeCloud.request(cfg, "plans", null).getJSONObject("snapshot")));
        main.render();
        assertNotNull(SavedTripsTest.find(main.root, "Propojeno: Jana"));

        remote = NativeCloud.request(cfg, "plans", null);
        // put(2, ...) replaces the third record, phone, with a tombstone on the remote side. The
        // line below drops gone, the first local plan, on the device.
        remote.getJSONObject("snapshot").getJSONArray("records").put(2, new JSONObject().put("id", "phone").put("deleted", true).put("updatedAt", System.currentTimeMillis()));
        NativeCloud.request(cfg, "plans", new JSONObject().put("revision", remote.getLong("revision")).put("snapshot", remote.getJSONObject("snapshot")));
        JSONArray left = JourneyPlans.plans(context); left.remove(0); JourneyPlans.put(context, left);
        // After this sync both deletions hold. Locally only home is left, and the remote snapshot
        // keeps gone and phone as tombstones instead of dropping them.
        job();
        assertEquals("home", ids(JourneyPlans.plans(context)));
        assertEquals("-gone home -phone", records(NativeCloud.request(cfg, "plans", null).getJSONObject("snapshot")));
    }

    /** A shift at a workplace of the synced settings becomes a dated plan that the user can delete for good; a wrong key ends the sync with its message. */
    @Test public void shiftsBecomeDatedPlansAndAWrongKeyIsReported() throws Exception {
        // The synced settings start from Anděl, and their workplace Depo leads to U6Z1 with a
        // 5-minute walk.
        Cloud.account("Petr", "klic-petra", "{\"records\":[],\"settings\":{\"from\":{\"id\":\"U1Z1\",\"label\":\"Anděl\"},\"workplaces\":{\"Depo\":{\"to\":\"U6Z1\",\"toLabel\":\"Náměstí Republiky\",\"walkMinutes\":5}}}}");
        // A single shift s1 for Petr at Depo tomorrow, with code R1, starting 08:00.
        Cloud.shifts("Petr", new JSONArray().put(new JSONObject().put("id", "s1").put("person", "Petr").put("deleted", false)
            .put("payload", new JSONObject().put("person", "Petr").put("date", tomorrow.toString()).put("place", "Depo").put("code", "R1").put("start", "08:00"))).toString());
        // Writing commute-config directly links the app without going through the form.
        Core.prefs(context).edit().putString("commute-config", new JSONObject().put("person", "Petr").put("token", "klic-petra").toString()).apply();
        job();
        JSONObject shift = JourneyPlans.plans(context).getJSONObject(0);
        // The plan id joins shift, person and shift id. The name joins the place and the shift
        // code.
        assertEquals("shift:Petr:s1", shift.getString("id"));
        assertEquals("Depo · R1", shift.getString("name"));
        // The shift becomes a dated plan whose only date from today on is tomorrow.
        assertEquals(List.of(tomorrow), PlanRules.dates(shift, today, 5));
        assertEquals("U6Z1", shift.getJSONObject("query").getString("to"));
        assertEquals("Propojeno: Petr", Core.prefs(context).getString("commute-status", null));
        // Deleting every plan locally and syncing again must not bring the shift plan back.
        JourneyPlans.put(context, new JSONArray());
        job();
        assertEquals(0, JourneyPlans.plans(context).length());

        // The token stary does not match the account's key klic-petra, so sync must store this
        // status message.
        Core.prefs(context).edit().putString("commute-config", new JSONObject().put("person", "Petr").put("token", "stary").toString()).apply();
        NativeCloud.sync(context);
        assertEquals("Propoj směny znovu, přístup vypršel.", Core.prefs(context).getString("commute-status", null));
    }

    /** Merge: the newer record wins; on a tie a tombstone beats a plan and a user's tombstone a shift cleanup; settings follow settingsUpdatedAt; key order never matters. */
    @Test public void mergeRules() throws Exception {
        JSONObject plan = new JSONObject().put("id", "a").put("plan", new JSONObject().put("x", 1).put("y", 2)).put("deleted", false).put("updatedAt", 5);
        // canonical must give the same text for equal records even when their keys, nested ones
        // included, were added in reverse order.
        assertEquals(CloudStore.canonical(plan), CloudStore.canonical(new JSONObject().put("updatedAt", 5).put("deleted", false).put("plan", new JSONObject().put("y", 2).put("x", 1)).put("id", "a")));
        // tombstone and cleanup share id a and updatedAt 5. cleanup is a copy with autoShift true.
        JSONObject tombstone = new JSONObject().put("id", "a").put("deleted", true).put("updatedAt", 5), cleanup = new JSONObject(tombstone.toString()).put("autoShift", true);
        JSONObject newer = new JSONObject(plan.toString()).put("updatedAt", 6);
        // newer, at updatedAt 6, beats the tombstone at 5. With both at 5, the tombstone beats the
        // plan whichever argument it is.
        assertEquals("a", records(CloudStore.merge(snapshot(tombstone), snapshot(newer))));
        assertEquals("-a", records(CloudStore.merge(snapshot(plan), snapshot(tombstone))));
        assertEquals("-a", records(CloudStore.merge(snapshot(tombstone), snapshot(plan))));
        // On a tie between a user's tombstone and a shift cleanup, the merged record lacks
        // autoShift in either order, so the user's tombstone wins.
        assertFalse(CloudStore.merge(snapshot(tombstone), snapshot(cleanup)).getJSONArray("records").getJSONObject(0).has("autoShift"));
        assertFalse(CloudStore.merge(snapshot(cleanup), snapshot(tombstone)).getJSONArray("records").getJSONObject(0).has("autoShift"));
        // Settings follow the larger settingsUpdatedAt, so local at 9 beats remote at 8. When
        // remote is also 9, remote wins, so a tie goes to the second argument.
        JSONObject local = snapshot(plan).put("settings", new JSONObject().put("side", "local")).put("settingsUpdatedAt", 9), remote = snapshot().put("settings", new JSONObject().put("side", "remote")).put("settingsUpdatedAt", 8);
        assertEquals("local", CloudStore.merge(local, remote).getJSONObject("settings").getString("side"));
        assertEquals("remote", CloudStore.merge(local, remote.put("settingsUpdatedAt", 9)).getJSONObject("settings").getString("side"));
        // local still lists a after both merges, so merging leaves the first snapshot's records as
        // they were.
        assertEquals("a", records(local));
    }

    /**
     * Wraps records in a snapshot with no settings. snapshot() gives an empty records array.
     */
    static JSONObject snapshot(JSONObject... records) throws Exception { return new JSONObject().put("records", new JSONArray(List.of(records))); }

    /** Calendar: weekdays count Sunday as 0 within fromDate and until; the pin time stops at midnight; invalid plans are refused. */
    @Test public void planRules() throws Exception {
        LocalDate monday = LocalDate.of(2027, 1, 4);
        // monday is a Monday, so days 0 and 1 mean Sundays and Mondays, from monday up to until a
        // week later.
        JSONObject weekly = plan("w", "U4Z1", "00:20", monday).put("kind", "weekdays").put("days", new JSONArray().put(0).put(1)).put("until", monday.plusDays(7).toString());
        // Starting three days before monday, dates returns monday, the Sunday six days later and
        // the next Monday, which is the until day itself. Days before fromDate or after until are
        // never returned.
        assertEquals(List.of(monday, monday.plusDays(6), monday.plusDays(7)), PlanRules.dates(weekly, monday.minusDays(3), 5));
        long departure = monday.atTime(0, 20).atZone(NativeNetwork.ZONE).toEpochSecond();
        // With pinLead 60, a 00:20 departure would pin at 23:20 on the previous day. pinTime stops
        // at midnight of the departure day instead.
        assertEquals(monday.atStartOfDay(NativeNetwork.ZONE).toEpochSecond(), PlanRules.pinTime(weekly, new JSONObject().put("departure", departure)));
        // Each copy breaks one rule: day 7 is outside 0 to 6, no days are set, pinLead is 200, or
        // until lies before fromDate. validate must throw with a message for each one. The
        // AssertionError escapes the catch and names any plan that was accepted.
        for (JSONObject wrong : List.of(new JSONObject(weekly.toString()).put("days", new JSONArray().put(7)), new JSONObject(weekly.toString()).put("days", new JSONArray()),
                new JSONObject(weekly.toString()).put("pinLead", 200), new JSONObject(weekly.toString()).put("until", monday.minusDays(1).toString())))
            try { PlanRules.validate(wrong); throw new AssertionError(wrong.toString()); } catch (Exception refused) { assertNotNull(refused.getMessage()); }
    }
}
