/*
 * Tests stop, trip and plan identifiers, rejecting null or empty ones and those that begin with a
 * prefix matched by FOREIGN; pin and plans apply that test across a saved journey or a list of
 * plans.
 */
package cz.telletix.ranni;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PidScope {
    /**
     * Matches, ignoring case, an optional "search:" then cis, cis-<letters>, dpo, rail or ostrava,
     * followed by ':' or '|'; "rail:12" matches, "railway:12" does not.
     */
    static final Pattern FOREIGN = Pattern.compile("^(?:search:)?(?:cis(?:-[a-z]+)?|dpo|rail|ostrava)(?::|\\|)", Pattern.CASE_INSENSITIVE);

    static boolean identity(String value) {
        return value != null && !value.isEmpty() && !FOREIGN.matcher(value).find();
    }

    static boolean query(JSONObject value) {
        return value != null && identity(value.optString("from")) && identity(value.optString("to"));
    }

    static boolean pin(JSONObject detail) {
        if (!query(detail == null ? null : detail.optJSONObject("query"))) return false;
        JSONObject journey = detail.optJSONObject("journey");
        JSONArray legs = journey == null ? null : journey.optJSONArray("legs");
        // A journey with no legs cannot be pinned, nor can one where any leg lacks a passing
        // tripId, from.id or to.id.
        if (legs == null || legs.length() == 0) return false;
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.optJSONObject(i);
            if (leg == null || !identity(leg.optString("tripId"))) return false;
            for (String key : new String[]{"from", "to"}) {
                JSONObject stop = leg.optJSONObject(key);
                if (stop == null || !identity(stop.optString("id"))) return false;
            }
        }
        return true;
    }

    static JSONArray plans(JSONArray values) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            JSONObject plan = values.optJSONObject(i);
            if (plan != null && query(plan.optJSONObject("query"))) result.put(plan);
        }
        return result;
    }
}
