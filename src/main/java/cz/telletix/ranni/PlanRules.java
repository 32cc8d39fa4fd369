/*
 * Validates saved plan rules and works out their calendar: the dates a rule runs on, a key for
 * each date, the evening reminder and the automatic pin window. Times resolve in
 * NativeNetwork.ZONE, and occurs is the single date test that window and dates scan with.
 */
package cz.telletix.ranni;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlanRules {
    /**
     * Any failed check throws, either with a Czech message or from a JSON lookup or date/time
     * parse; kind must be "dates" (ISO dates) or "weekdays" (numbers 0 to 6).
     */
    static void validate(JSONObject plan) throws Exception {
        if (plan.getString("id").length() > 180 || plan.getString("name").length() > 180) throw new Exception("Neplatný plán.");
        JSONObject query = plan.getJSONObject("query");
        if (query.getString("from").isEmpty() || query.getString("to").isEmpty()) throw new Exception("Chybí zastávka.");
        LocalTime.parse(query.getString("time"));
        LocalTime.parse(plan.getString("reminder"));
        LocalDate from = LocalDate.parse(plan.getString("fromDate"));
        String until = plan.optString("until");
        if (!until.isEmpty() && LocalDate.parse(until).isBefore(from)) throw new Exception("Neplatné období.");
        JSONArray values = plan.getJSONArray(plan.getString("kind").equals("dates") ? "dates" : "days");
        if (values.length() == 0) throw new Exception("Vyber dny.");
        if (plan.getString("kind").equals("dates")) {
            for (int i = 0; i < values.length(); i++) LocalDate.parse(values.getString(i));
        } else if (plan.getString("kind").equals("weekdays")) {
            for (int i = 0; i < values.length(); i++) if (values.getInt(i) < 0 || values.getInt(i) > 6) throw new Exception("Neplatný den.");
        } else {
            throw new Exception("Neplatné opakování.");
        }
        // Allowed ranges, with the default used when a value is absent: pinLead 5–180 (60),
        // walkLimit 1–30 (10), transferBuffer 0–60 (5), walkToWork 0–120 (0).
        if (plan.optInt("pinLead", 60) < 5 || plan.optInt("pinLead", 60) > 180 || query.optInt("walkLimit", 10) < 1 || query.optInt("walkLimit", 10) > 30) throw new Exception("Neplatné nastavení cesty.");
        if (query.optInt("transferBuffer", 5) < 0 || query.optInt("transferBuffer", 5) > 60 || query.optInt("walkToWork") < 0 || query.optInt("walkToWork") > 120) throw new Exception("Neplatná rezerva.");
    }

    static boolean occurs(JSONObject rule, LocalDate date) throws Exception {
        // enabled must be true. Dates compare as ISO yyyy-MM-dd strings, which order the same way
        // as the dates; a blank until means no end.
        if (!rule.optBoolean("enabled") || date.toString().compareTo(rule.getString("fromDate")) < 0 || !rule.optString("until").isEmpty() && date.toString().compareTo(rule.getString("until")) > 0) return false;
        JSONArray values = rule.getJSONArray(rule.getString("kind").equals("dates") ? "dates" : "days");
        // Weekdays use getValue() % 7, so Monday is 1, Saturday is 6 and Sunday is 0.
        for (int i = 0; i < values.length(); i++) if (rule.getString("kind").equals("dates") ? values.getString(i).equals(date.toString()) : values.getInt(i) == date.getDayOfWeek().getValue() % 7) return true;
        return false;
    }

    static String key(JSONObject rule, LocalDate date) {
        try {
            // The hash of the canonical rule makes the key change whenever the rule's content
            // changes; if canonicalising throws, only id and date are used.
            return rule.optString("id") + ":" + date + ":" + CloudStore.canonical(rule).hashCode();
        } catch (Exception error) {
            return rule.optString("id") + ":" + date;
        }
    }

    static ZonedDateTime reminder(JSONObject rule, LocalDate date) {
        // Falls on the day before the trip date at the reminder time, or at 18:00 when none is
        // set.
        return date.minusDays(1).atTime(LocalTime.parse(rule.optString("reminder", "18:00"))).atZone(NativeNetwork.ZONE);
    }

    static LocalDate departureDate(JSONObject leg) throws Exception {
        return Instant.ofEpochSecond(leg.getLong("departure")).atZone(NativeNetwork.ZONE).toLocalDate();
    }

    static long pinTime(JSONObject rule, JSONObject leg) throws Exception {
        // The pin time is pinLead minutes before departure, clamped to local midnight of the
        // departure day; a 00:30 departure with lead 60 gives 00:00, not 23:30 the day before.
        return Math.max(leg.getLong("departure") - rule.optInt("pinLead", 60) * 60L, departureDate(leg).atStartOfDay(NativeNetwork.ZONE).toEpochSecond());
    }

    static boolean pinDue(JSONObject rule, JSONObject leg, long now) throws Exception {
        // Due only while now lies between the pin time and departure, both inclusive, and falls on
        // the departure's local date; autoPin defaults to on.
        return rule.optBoolean("autoPin", true) && now >= pinTime(rule, leg) && now <= leg.getLong("departure") && departureDate(leg).equals(Instant.ofEpochSecond(now).atZone(NativeNetwork.ZONE).toLocalDate());
    }

    static List<LocalDate> window(JSONObject rule, LocalDate today) throws Exception {
        List<LocalDate> result = new ArrayList<>();
        // Scans from yesterday through two days ahead, four dates in all.
        for (int offset = -1; offset <= 2; offset++) {
            LocalDate date = today.plusDays(offset);
            if (occurs(rule, date)) result.add(date);
        }
        return result;
    }

    static List<LocalDate> dates(JSONObject rule, LocalDate from, int maximum) throws Exception {
        List<LocalDate> result = new ArrayList<>();
        // Collects up to maximum dates starting at from, inclusive, looking at most 367 days
        // ahead.
        for (int i = 0; i < 367 && result.size() < maximum; i++) {
            LocalDate date = from.plusDays(i);
            if (occurs(rule, date)) result.add(date);
        }
        return result;
    }
}
