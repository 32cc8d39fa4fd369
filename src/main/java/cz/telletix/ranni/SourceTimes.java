/*
 * Checks each timetable row before project uses it. A route may carry, as its element 3, the
 * source timetable's own times per stop sequence ({"<sequence>": [arrival, departure]}, offsets in
 * seconds from the service day's base); counterTimes reads them into Counters. valid rejects a row
 * whose times run backwards, either within the row or against the previous row, and a row whose
 * timetable offsets differ from the source's counter times for that sequence.
 */
package cz.telletix.ranni;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceTimes {
    record Counter(long arrival, long departure) {}

    /** An empty map when the route has no source times. */
    static Map<Integer, Counter> counterTimes(JSONArray route) throws Exception {
        Map<Integer, Counter> out = new HashMap<>(); JSONObject times = route.optJSONObject(3);
        if (times != null) for (Iterator<String> keys = times.keys(); keys.hasNext();) { String key = keys.next(); JSONArray pair = times.getJSONArray(key); out.put(Integer.parseInt(key), new Counter(pair.getLong(0), pair.getLong(1))); }
        return out;
    }

    /**
     * arrival and departure are the times in use (after any delay) and previous* those of the row
     * before (Long.MIN_VALUE for the first row); scheduled* are the timetable times on the same
     * axis, and offsetArrival/offsetDeparture the raw timetable offsets compared with counter.
     */
    static boolean valid(long arrival, long departure, long previousArrival, long previousDeparture, long scheduledArrival, long scheduledDeparture, long offsetArrival, long offsetDeparture, Counter counter) {
        if (departure < arrival || scheduledDeparture < scheduledArrival || arrival < previousArrival || arrival < previousDeparture) return false;
        return counter == null || counter.arrival() == offsetArrival && counter.departure() == offsetDeparture;
    }
}
