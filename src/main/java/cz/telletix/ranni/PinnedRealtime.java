/*
 * Merges a realtime trip-update feed into a saved journey. evaluate indexes usable trip updates by
 * start date and trip id, then calls endpoint twice per leg to resolve its departure and arrival.
 * Last, it checks each transfer gap. endpoint walks the stop updates in sequence order, carrying a
 * delay forward through propagated and turning it into a time with event.
 */
package cz.telletix.ranni;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PinnedRealtime {
    /**
     * A timestamp is fresh when it is positive, at most 150 s old and at most 30 s ahead of now;
     * with now 1000, 860 is fresh and 840 is stale.
     */
    static boolean fresh(long timestamp, long now) {
        return timestamp > 0 && now - timestamp <= 150 && timestamp <= now + 30;
    }

    static Integer number(JSONObject value, String key) {
        return value == null || !value.has(key) || value.isNull(key) ? null : value.optInt(key);
    }

    /**
     * An explicit time wins; otherwise the result is scheduled plus the event's own delay, else
     * scheduled plus the carried delay, else scheduled unchanged.
     */
    static long event(JSONObject value, long scheduled, Integer carried) {
        return value != null && value.has("time") ? value.optLong("time") : scheduled + (value != null && value.has("delay") ? value.optInt("delay") : carried == null ? 0 : carried);
    }

    /**
     * A delay on the event replaces the carried value; an absolute time alone ends propagation by
     * returning null; a missing event, or one with neither field, passes the incoming value
     * through.
     */
    static Integer propagated(JSONObject value, Integer incoming) {
        if (value == null) return incoming;
        if (value.has("delay")) return value.optInt("delay");
        return value.has("time") ? null : incoming;
    }

    static JSONObject endpoint(JSONObject update, int sequence, String stopId, long scheduled, boolean departure) throws Exception {
        Integer carried = number(update, "delay");
        JSONArray source = update.optJSONArray("stopTimeUpdate");
        List<JSONObject> updates = new ArrayList<>();
        if (source != null) for (int i = 0; i < source.length(); i++) updates.add(source.getJSONObject(i));
        // Updates without stopSequence sort last, so sequenced stops are walked in route order
        // first.
        updates.sort(Comparator.comparingInt(value -> value.optInt("stopSequence", Integer.MAX_VALUE)));
        JSONObject match = null;
        for (JSONObject item : updates) {
            int itemSequence = item.optInt("stopSequence", -1);
            int relationship = item.optInt("scheduleRelationship");
            if (itemSequence == sequence || itemSequence < 0 && stopId.equals(item.optString("stopId"))) {
                match = item;
                break;
            }
            if (itemSequence < 0 || itemSequence > sequence) continue;
            // An earlier stop with relationship 2 clears the carried delay and one with
            // relationship 1 is passed over; any other stop folds its arrival, then its departure,
            // into the carried delay.
            if (relationship == 2) {
                carried = null;
                continue;
            }
            if (relationship == 1) continue;
            Integer arrivalCarried = propagated(item.optJSONObject("arrival"), carried);
            carried = propagated(item.optJSONObject("departure"), arrivalCarried);
        }
        JSONObject fallback = new JSONObject().put("time", scheduled).put("live", false);
        // With no matching update the time is scheduled plus whatever delay survived. For example,
        // a trip delay of 60 overridden by an earlier stop's departure delay of 120 gives
        // scheduled + 120, marked live.
        if (match == null) return fallback.put("time", scheduled + (carried == null ? 0 : carried)).put("live", carried != null);
        // A matched relationship 1 marks the stop skipped at the scheduled time; relationship 2
        // returns the scheduled time, not live.
        if (match.optInt("scheduleRelationship") == 1) return fallback.put("skipped", true);
        if (match.optInt("scheduleRelationship") == 2) return fallback;
        JSONObject properties = match.optJSONObject("stopTimeProperties");
        String assigned = properties == null ? match.optString("stopId", stopId) : properties.optString("assignedStopId", match.optString("stopId", stopId));
        // A non-empty assigned stop id that differs from the planned one flags a platform change.
        if (!assigned.isEmpty() && !stopId.equals(assigned)) fallback.put("platformChanged", true);
        // For a departure, the stop's own arrival is folded in first, so an arrival delay carries
        // into a departure that has none.
        if (departure) carried = propagated(match.optJSONObject("arrival"), carried);
        JSONObject event = match.optJSONObject(departure ? "departure" : "arrival");
        fallback.put("time", event(event, scheduled, carried));
        return fallback.put("live", carried != null || event != null && (event.has("time") || event.has("delay")));
    }

    public static JSONObject evaluate(JSONObject detail, JSONObject feed, long now) throws Exception {
        JSONObject journey = detail.getJSONObject("journey");
        JSONObject message = feed == null ? null : feed.optJSONObject("feed");
        long headerTimestamp = message == null || message.optJSONObject("header") == null ? 0 : message.optJSONObject("header").optLong("timestamp");
        // Updates are used only from a fresh header with incrementality 0. message stays null when
        // the feed has no "feed" object, which later selects the missing state.
        boolean freshFeed = fresh(headerTimestamp, now) && message.optJSONObject("header").optInt("incrementality") == 0;
        Map<String, JSONObject> updates = new HashMap<>();
        if (freshFeed) {
            JSONArray entities = message.optJSONArray("entity");
            if (entities != null) for (int i = 0; i < entities.length(); i++) {
                JSONObject entity = entities.getJSONObject(i);
                JSONObject update = entity.optJSONObject("tripUpdate");
                if (entity.optBoolean("isDeleted") || update == null) continue;
                JSONObject trip = update.optJSONObject("trip");
                // An update also needs a trip, its own fresh timestamp (defaulting to the
                // header's) and an eight-digit startDate. Only trip relationships 0, 3 and 7 are
                // kept, and a later entity with the same key replaces an earlier one.
                if (trip == null || !fresh(update.optLong("timestamp", headerTimestamp), now) || !trip.optString("startDate").matches("[0-9]{8}")) continue;
                int relationship = trip.optInt("scheduleRelationship");
                if (relationship == 0 || relationship == 3 || relationship == 7) updates.put(trip.optString("startDate") + "|" + trip.optString("tripId"), update);
            }
        }
        JSONArray legs = journey.getJSONArray("legs");
        JSONArray legResults = new JSONArray();
        // Warnings overwrite one another, so the last condition met across legs and then transfers
        // is the one reported.
        String warning = "";
        int live = 0;
        int delay = 0;
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.getJSONObject(i);
            JSONObject result = new JSONObject(leg.toString());
            long scheduledDeparture = leg.optLong("scheduledDeparture", leg.getLong("departure"));
            long scheduledArrival = leg.optLong("scheduledArrival", leg.getLong("arrival"));
            long actualDeparture = scheduledDeparture;
            long actualArrival = scheduledArrival;
            boolean departureLive = false;
            boolean arrivalLive = false;
            // serviceDate loses its hyphens so that it matches the eight-digit startDate in the
            // key.
            JSONObject update = updates.get(leg.optString("serviceDate").replace("-", "") + "|" + leg.optString("tripId"));
            if (update != null) {
                int relationship = update.getJSONObject("trip").optInt("scheduleRelationship");
                if (relationship == 3 || relationship == 7) {
                    result.put("cancelled", true);
                    warning = "Spoj " + leg.optString("line") + " je odřeknutý";
                } else {
                    JSONObject departure = endpoint(update, leg.getInt("fromSequence"), leg.getJSONObject("from").getString("id"), scheduledDeparture, true);
                    JSONObject arrival = endpoint(update, leg.getInt("toSequence"), leg.getJSONObject("to").getString("id"), scheduledArrival, false);
                    if (departure.optBoolean("skipped") || arrival.optBoolean("skipped")) {
                        result.put("cancelled", true);
                        warning = "Spoj vynechává zastávku";
                    }
                    if (departure.optBoolean("platformChanged") || arrival.optBoolean("platformChanged")) warning = "Změna nástupiště · ověř přestup";
                    actualDeparture = departure.getLong("time");
                    actualArrival = arrival.getLong("time");
                    departureLive = departure.optBoolean("live");
                    arrivalLive = arrival.optBoolean("live");
                }
            }
            // A departure later than its arrival is not trusted, so the leg falls back to its
            // schedule with both live flags off.
            if (actualDeparture > actualArrival) {
                actualDeparture = scheduledDeparture;
                actualArrival = scheduledArrival;
                departureLive = false;
                arrivalLive = false;
            }
            result.put("departure", actualDeparture).put("arrival", actualArrival).put("departureLive", departureLive).put("arrivalLive", arrivalLive);
            if (departureLive) live++;
            if (arrivalLive) live++;
            // delay starts at 0, so early running never makes it negative; it ends as the largest
            // forward shift of any endpoint on any leg.
            delay = Math.max(delay, (int) Math.max(actualDeparture - scheduledDeparture, actualArrival - scheduledArrival));
            legResults.put(result);
        }
        for (int i = 1; i < legResults.length(); i++) {
            JSONObject previous = legResults.getJSONObject(i - 1);
            JSONObject next = legResults.getJSONObject(i);
            // A transfer warning names the 1-based transfer. It is raised when the next leg
            // departs no more than 60 s before now, either side is live, and the gap is below
            // requiredTransfer (0 when absent).
            if (next.getLong("departure") >= now - 60 && (previous.optBoolean("arrivalLive") || next.optBoolean("departureLive")) && next.getLong("departure") - previous.getLong("arrival") < next.optLong("requiredTransfer")) warning = i + ". přestup je ohrožený";
        }
        // With a fresh feed the state is complete when every leg has both ends live (an empty
        // journey also counts), partial when any end is live, and otherwise unknown. Without a
        // fresh feed it is missing if no feed object was found, else stale.
        String state = freshFeed ? live == legResults.length() * 2 ? "complete" : live > 0 ? "partial" : "unknown" : message == null ? "missing" : "stale";
        return new JSONObject().put("checkedAt", now).put("timestamp", headerTimestamp).put("state", state).put("legs", legResults).put("risk", warning).put("maxDelay", delay);
    }
}
