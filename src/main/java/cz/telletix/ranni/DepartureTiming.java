/*
 * Works out the timing of a saved journey's legs, overlaying live leg data where it matches. leg
 * picks the live or saved version of one leg, and next, due and reminderAt build on it. key names
 * the first departure from saved data alone, so live delays don't change it. All times are epoch
 * seconds.
 */
package cz.telletix.ranni;

import org.json.JSONObject;

public final class DepartureTiming {
    /**
     * The live leg at the same index is used only when its tripId and serviceDate match the saved
     * leg. Otherwise the saved leg is returned.
     */
    static JSONObject leg(JSONObject saved, JSONObject live, int index) throws Exception {
        var base = saved.getJSONObject("journey").getJSONArray("legs").getJSONObject(index);
        var current = live == null ? null : live.optJSONArray("legs");
        var legLive = current == null ? null : current.optJSONObject(index);
        return legLive != null
            && legLive.optString("tripId").equals(base.optString("tripId"))
            && legLive.optString("serviceDate").equals(base.optString("serviceDate"))
            ? legLive : base;
    }

    static String key(JSONObject saved) throws Exception {
        var first = saved.getJSONObject("journey").getJSONArray("legs").getJSONObject(0);
        // Prefers serviceDate over the journey date, and scheduledDeparture over departure.
        return first.optString("serviceDate", saved.optString("date"))
            + ":" + first.optString("tripId") + ":"
            + first.getJSONObject("from").optString("id") + ":"
            + first.optLong("scheduledDeparture", first.getLong("departure"));
    }

    /**
     * Returns the first leg, in journey order, that is not cancelled and departs after now.
     * Returns null when no such leg remains.
     */
    static JSONObject next(JSONObject saved, JSONObject live, long now) throws Exception {
        var legs = saved.getJSONObject("journey").getJSONArray("legs");
        for (var i = 0; i < legs.length(); i++) {
            var current = leg(saved, live, i);
            if (!current.optBoolean("cancelled") && current.getLong("departure") > now) return current;
        }
        return null;
    }

    static boolean due(JSONObject saved, JSONObject live, long now, int lead, String sent) throws Exception {
        var first = leg(saved, live, 0);
        var departure = first.getLong("departure");
        // With a lead of 5, a departure 300 s away is due and one 301 s away is not.
        return lead > 0 && !first.optBoolean("cancelled") && !key(saved).equals(sent)
            && departure > now && departure - now <= lead * 60L;
    }

    static int remainingMinutes(long departure, long now) {
        return (int) Math.max(0, Math.ceil((departure - now) / 60.0));
    }

    static long reminderAt(JSONObject saved, JSONObject live, int lead, String sent) throws Exception {
        var first = leg(saved, live, 0);
        // For example, a departure at 1000 with a lead of 5 gives 700. A result of 0 means no
        // reminder is pending.
        return lead > 0 && !first.optBoolean("cancelled") && !key(saved).equals(sent)
            ? first.getLong("departure") - lead * 60L : 0L;
    }
}
