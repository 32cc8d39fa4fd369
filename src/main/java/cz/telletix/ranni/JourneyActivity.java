/*
 * The journey search screen, built from native views. From and to stops come from
 * NativeData.stops; the date, time and arrive/depart choice is a WhenSelection shown through
 * JourneyActivityTask; a search runs NativeData.plan off the main thread and lists the journeys in
 * the order it returns, under the data-status message. A found journey can be pinned for today
 * (TodayPin, with or without watching delays), saved as a regular trip (Core) or as a recurring
 * plan (JourneyPlans). The extras openToday and openPlan show the pinned journey or a prepared one.
 */
package cz.telletix.ranni;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyActivity extends Activity {
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    final WhenSelection[] selections = {WhenSelection.from(null, null, "depart", "now", Instant.now())};
    JSONArray stops = new JSONArray();
    Spinner from, to; Button date, time, direction; TextView when, status; CheckBox watch; LinearLayout results;
    JourneyActivityTask task;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        from = new Spinner(this); to = new Spinner(this);
        date = new Button(this); time = new Button(this); direction = new Button(this); when = new TextView(this); status = new TextView(this);
        watch = new CheckBox(this); watch.setText("Hlídat zpoždění"); results = new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL);
        Button now = new Button(this), search = new Button(this); now.setText("Teď"); search.setText("Hledat");
        for (View view : new View[] {label("Odkud"), from, label("Kam"), to, date, time, direction, now, when, search, watch, status, results}) root.addView(view);
        task = new JourneyActivityTask(this, selections, date, time, when);
        date.setOnClickListener(v -> { WhenSelection s = selections[0]; new DatePickerDialog(this, R.style.TelletixCalendar, (picker, y, m, d) -> change(selections[0].onDate(LocalDate.of(y, m + 1, d))), s.date().getYear(), s.date().getMonthValue() - 1, s.date().getDayOfMonth()).show(); });
        time.setOnClickListener(v -> { WhenSelection s = selections[0]; new TimePickerDialog(this, R.style.TelletixDialogLight, (picker, h, m) -> change(selections[0].atTime(h, m)), s.time().getHour(), s.time().getMinute(), true).show(); });
        direction.setOnClickListener(v -> change(selections[0].inDirection("arrive".equals(selections[0].direction()) ? "depart" : "arrive")));
        now.setOnClickListener(v -> change(selections[0].atNow(Instant.now())));
        search.setOnClickListener(v -> search());
        task.run(); direction.setText("Odjezd / příjezd");
        io.execute(() -> { try { JSONArray list = NativeData.stops(this); String message = NativeData.status(this).getJSONObject("dataInfo").optString("message"); runOnUiThread(() -> stops(list, message)); } catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); } });
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }
    @Override protected void onResume() { super.onResume(); task.run(); }
    @Override protected void onPause() { handler.removeCallbacks(task); super.onPause(); }
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    TextView label(String value) { TextView view = new TextView(this); view.setText(value); return view; }
    void change(WhenSelection value) { selections[0] = value; handler.removeCallbacks(task); task.run(); }

    /** Shows the choice on the two buttons and the label; a choice that follows the clock is refreshed each minute. */
    static void runWithViews(JourneyActivity activity, WhenSelection[] selections, Button button, Button secondButton, TextView label) {
        WhenSelection s = selections[0];
        if (s.now()) selections[0] = s = s.atNow(Instant.now());
        button.setText(s.date().toString());
        secondButton.setText(s.now() ? "Teď" : s.time().toString());
        label.setText(("arrive".equals(s.direction()) ? "Příjezd " : "Odjezd ") + s.date() + " " + s.time() + (s.valid() ? "" : " · Tento čas neexistuje kvůli změně času."));
        if (s.now()) { activity.handler.removeCallbacks(activity.task); activity.handler.postDelayed(activity.task, 60_000); }
    }

    void stops(JSONArray list, String message) {
        stops = list; List<String> names = new ArrayList<>(); for (int i = 0; i < list.length(); i++) names.add(list.optJSONObject(i).optString("name"));
        for (Spinner spinner : new Spinner[] {from, to}) { ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); }
        if (results.getChildCount() == 0) status.setText(message);
    }

    JSONObject query() throws Exception {
        WhenSelection s = selections[0]; JSONObject a = stops.optJSONObject(from.getSelectedItemPosition()), b = stops.optJSONObject(to.getSelectedItemPosition());
        return new JSONObject().put("date", s.date().toString()).put("time", s.time().toString()).put("direction", s.direction())
                .put("from", a == null ? "" : a.getString("id")).put("to", b == null ? "" : b.getString("id")).put("fromLabel", a == null ? "" : a.getString("name")).put("toLabel", b == null ? "" : b.getString("name"));
    }

    void search() {
        results.removeAllViews(); status.setText("Hledám…");
        io.execute(() -> {
            try { JSONObject query = query(); JSONObject found = NativeData.plan(this, query); runOnUiThread(() -> show(found, query)); }
            catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); }
        });
    }

    void show(JSONObject found, JSONObject query) {
        JSONArray journeys = found.optJSONArray("journeys");
        status.setText(found.optJSONObject("dataInfo").optString("message") + (journeys == null || journeys.length() == 0 ? "\nŽádné spojení nenalezeno." : ""));
        for (int i = 0; journeys != null && i < journeys.length(); i++) journey(journeys.optJSONObject(i), query, null);
    }

    /** One journey with its legs and the pin and save buttons; note is shown under it. */
    void journey(JSONObject journey, JSONObject query, String note) {
        StringBuilder text = new StringBuilder(TodayPin.clock(journey.optLong("departure")) + " → " + TodayPin.clock(journey.optLong("arrival")) + " · přestupy " + journey.optInt("transfers"));
        if (journey.optBoolean("recommended")) text.append(" · doporučeno"); if (journey.optBoolean("preferred")) text.append(" · uložená varianta");
        JSONArray legs = journey.optJSONArray("legs");
        for (int i = 0; legs != null && i < legs.length(); i++) { JSONObject leg = legs.optJSONObject(i);
            text.append("\n").append(TodayPin.vehicle(leg.optInt("routeType"))).append(" ").append(leg.optString("line")).append(" · ").append(TodayPin.clock(leg.optLong("departure"))).append(" ").append(leg.optJSONObject("from").optString("name"))
                .append(" → ").append(TodayPin.clock(leg.optLong("arrival"))).append(" ").append(leg.optJSONObject("to").optString("name")); }
        if (note != null && !note.isEmpty()) text.append("\n").append(note);
        results.addView(label(text.toString()));
        action("Připnout na dnes", () -> TodayPin.install(this, new JSONObject().put("schema", 1).put("date", PlanRules.departureDate(journey).toString()).put("createdAt", System.currentTimeMillis() / 1000).put("journey", journey).put("query", query), watch.isChecked()), "Připnuto.");
        action("Uložit jako pravidelnou cestu", () -> { JSONArray saved = Core.saved(this); saved.put(trip(journey, query)); Core.put(this, saved); }, "Uloženo mezi pravidelné cesty.");
        action("Uložit jako plán", () -> { JSONArray plans = JourneyPlans.plans(this); plans.put(plan(journey, query, watch.isChecked())); JourneyPlans.put(this, plans); }, "Plán uložen.");
    }

    interface Step { void run() throws Exception; }
    void action(String label, Step step, String done) {
        Button button = new Button(this); button.setText(label); results.addView(button);
        button.setOnClickListener(v -> { try { step.run(); status.setText(done); } catch (Exception e) { status.setText(e.getMessage()); } });
    }

    /** A saved regular trip in Core's shape: minutes from the service day's start, on the weekdays (or weekend) of the searched date. */
    static JSONObject trip(JSONObject journey, JSONObject query) throws Exception {
        JSONArray legs = journey.getJSONArray("legs"), out = new JSONArray(); int day = LocalDate.parse(legs.getJSONObject(0).getString("serviceDate")).getDayOfWeek().getValue();
        for (int i = 0; i < legs.length(); i++) { JSONObject leg = legs.getJSONObject(i); long base = NativeNetwork.base(leg.getString("serviceDate"));
            out.put(new JSONObject().put("routeId", leg.getString("routeId")).put("fromKey", leg.getJSONObject("from").getString("id")).put("toKey", leg.getJSONObject("to").getString("id"))
                .put("dep", (leg.getLong("scheduledDeparture") - base) / 60).put("arr", (leg.getLong("scheduledArrival") - base) / 60).put("line", leg.getString("line"))
                .put("fromName", leg.getJSONObject("from").getString("name")).put("toName", leg.getJSONObject("to").getString("name")).put("transfer", leg.optLong("requiredTransfer") / 60)); }
        int initial = (journey.optInt("initialWalk") + 59) / 60;
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", query.optString("fromLabel") + " → " + query.optString("toLabel")).put("enabled", true)
            .put("days", day <= 5 ? new JSONArray(List.of(1, 2, 3, 4, 5)) : new JSONArray(List.of(6, 7))).put("departure", out.getJSONObject(0).getInt("dep") - initial).put("lead", 10)
            .put("legs", out).put("initialWalk", initial).put("finalWalk", (journey.optInt("finalWalk") + 59) / 60);
    }

    /** A weekly plan on the searched date's weekday, preferring this journey's vehicles. */
    static JSONObject plan(JSONObject journey, JSONObject query, boolean watch) throws Exception {
        JSONArray legs = journey.getJSONArray("legs"), preferred = new JSONArray();
        for (int i = 0; i < legs.length(); i++) { JSONObject leg = legs.getJSONObject(i); preferred.put(new JSONObject().put("routeId", leg.getString("routeId")).put("from", leg.getJSONObject("from").getString("id")).put("to", leg.getJSONObject("to").getString("id"))); }
        JSONObject stored = new JSONObject(query.toString()); stored.remove("after"); stored.remove("before"); stored.remove("date");
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", query.optString("fromLabel") + " → " + query.optString("toLabel")).put("enabled", true)
            .put("kind", "weekdays").put("days", new JSONArray().put(LocalDate.parse(query.getString("date")).getDayOfWeek().getValue() % 7)).put("dates", new JSONArray())
            .put("fromDate", LocalDate.now(NativeNetwork.ZONE).toString()).put("until", "").put("reminder", "18:00").put("autoPin", true).put("watchDelays", watch).put("pinLead", 60)
            .put("preferred", preferred).put("query", stored);
    }

    void open(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("openToday", false)) {
            results.removeAllViews(); JSONObject pin = TodayPin.saved(this), live = TodayPin.live(this);
            if (pin == null) { status.setText("Na dnes není připnutá žádná cesta."); return; }
            status.setText("Dnešní cesta" + (Core.prefs(this).getBoolean("today-watch-v1", false) ? " · hlídám" : ""));
            journey(pin.optJSONObject("journey"), pin.optJSONObject("query"), live.optString("message"));
            action("Hlídat", () -> TodayPin.install(this, TodayPin.saved(this), true), "Hlídám zpoždění.");
            action("Zastavit hlídání", () -> TodayPin.pause(this, null), "Hlídání vypnuto.");
            action("Odepnout", () -> TodayPin.clear(this), "Odepnuto.");
        } else if (intent.hasExtra("openPlan")) {
            results.removeAllViews();
            try { JSONObject item = new JSONObject(Core.prefs(this).getString("open-plan-" + intent.getIntExtra("openPlan", 0), null)); status.setText("Připravená cesta na " + item.optString("date")); journey(item.getJSONObject("journey"), item.getJSONObject("query"), null); }
            catch (Exception e) { status.setText("Připravená cesta už není dostupná."); }
        }
    }
}
