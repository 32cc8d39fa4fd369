/*
 * Checks saved regular trips against one day of the downloaded timetable and works out when
 * their reminders fire. Stop rows carry the stop number (the row index in stops.json) and arrival
 * and departure minutes since the service day's midnight; find matches each saved leg to a trip of
 * its route, and nextAlarm gives the next reminder moment.
 */
package cz.telletix.ranni;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class RouteFinder {
    /** g and z are carried as read from the day file; Core never reads them. */
    record Stop(int g, int stop, int arrival, int departure, int z) {}
    record Trip(String route, List<Stop> stops) {}
    /** transfer is the minimum change time before boarding this leg; the first leg's is unused. */
    record Leg(String route, int from, int to, int departure, int transfer) {}
    /** One exit row per leg, in leg order. */
    record Journey(List<Stop> exits) {}

    /**
     * For each leg in turn, takes a trip of its route that leaves the from-stop at exactly the
     * saved minute and later calls at the to-stop, reachable after the previous arrival plus the
     * leg's transfer; among several, the earliest arrival wins. Null when a leg no longer runs.
     */
    static Journey find(List<Trip> day, List<Leg> legs) {
        List<Stop> exits = new ArrayList<>();
        for (Leg leg : legs) {
            if (!exits.isEmpty() && exits.get(exits.size() - 1).arrival() + leg.transfer() > leg.departure()) return null;
            Stop best = null;
            for (Trip trip : day) {
                if (!trip.route().equals(leg.route())) continue;
                List<Stop> stops = trip.stops(); int board = -1;
                for (int i = 0; i < stops.size(); i++) {
                    Stop stop = stops.get(i);
                    if (board < 0) { if (stop.stop() == leg.from() && stop.departure() == leg.departure()) board = i; }
                    else if (stop.stop() == leg.to()) { if (best == null || stop.arrival() < best.arrival()) best = stop; break; }
                }
            }
            if (best == null) return null;
            exits.add(best);
        }
        return new Journey(exits);
    }

    /**
     * The next moment after now that lies lead minutes before a departure on one of the ISO
     * weekdays, in now's zone. The weekday is that of the departure date, so an alarm late in the
     * evening can belong to the next day. Null when no day within a week matches.
     */
    static ZonedDateTime nextAlarm(ZonedDateTime now, Set<Integer> days, int departure, int lead) {
        for (int offset = 0; offset <= 7; offset++) {
            LocalDate date = now.toLocalDate().plusDays(offset);
            if (!days.contains(date.getDayOfWeek().getValue())) continue;
            ZonedDateTime alarm = date.atStartOfDay().plusMinutes(departure).atZone(now.getZone()).minusMinutes(lead);
            if (alarm.isAfter(now)) return alarm;
        }
        return null;
    }
}
