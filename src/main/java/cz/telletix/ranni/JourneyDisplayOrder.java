/*
 * Orders journey JSON objects for display. compare ranks them by a fixed chain of keys and, when
 * every key ties, falls back to the string from identity, so distinct journeys still get a stable
 * order.
 */
package cz.telletix.ranni;

import org.json.JSONArray;
import org.json.JSONObject;

final class JourneyDisplayOrder {
    private JourneyDisplayOrder() {}

    /**
     * For each leg, joins serviceDate, tripId, the origin and destination ids and both sequence
     * numbers with ':', and separates legs with '|'. Missing fields become empty, so a journey
     * without legs yields "".
     */
    static String identity(JSONObject journey) {
        JSONArray legs = journey.optJSONArray("legs"); StringBuilder value = new StringBuilder();
        if (legs != null) for (int index = 0; index < legs.length(); index++) {
            JSONObject leg = legs.optJSONObject(index); if (index > 0) value.append('|');
            JSONObject origin = leg.optJSONObject("from"); JSONObject destination = leg.optJSONObject("to");
            value.append(leg.optString("serviceDate", "")).append(':').append(leg.optString("tripId", "")).append(':')
                    .append(origin == null ? "" : origin.optString("id", "")).append(':')
                    .append(destination == null ? "" : destination.optString("id", "")).append(':')
                    .append(leg.has("fromSequence") ? leg.optInt("fromSequence") : "").append(':')
                    .append(leg.has("toSequence") ? leg.optInt("toSequence") : "");
        }
        return value.toString();
    }

    /**
     * Preferred journeys come first. Next comes the earliest departure, or with latestDeparture
     * the latest arrival, then recommended journeys, then the earlier arrival or the later
     * departure. Fewer transfers and less NativeNetwork.walking follow, and identity decides the
     * rest; a negative result puts left first.
     */
    static int compare(JSONObject left, JSONObject right, boolean latestDeparture) {
        int result = Boolean.compare(right.optBoolean("preferred"), left.optBoolean("preferred"));
        if (result == 0) result = latestDeparture ? Long.compare(right.optLong("arrival"), left.optLong("arrival"))
                : Long.compare(left.optLong("departure"), right.optLong("departure"));
        if (result == 0) result = Boolean.compare(right.optBoolean("recommended"), left.optBoolean("recommended"));
        if (result == 0) result = latestDeparture ? Long.compare(right.optLong("departure"), left.optLong("departure"))
                : Long.compare(left.optLong("arrival"), right.optLong("arrival"));
        if (result == 0) result = Integer.compare(left.optInt("transfers"), right.optInt("transfers"));
        if (result == 0) result = Integer.compare(NativeNetwork.walking(left), NativeNetwork.walking(right));
        return result == 0 ? identity(left).compareTo(identity(right)) : result;
    }
}
