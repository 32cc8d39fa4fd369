package cz.telletix.ranni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RouteFinderTest {
    static RouteFinder.Stop stop(int stop, int arrival, int departure) { return new RouteFinder.Stop(100 + stop, stop, arrival, departure, 0); }

    /** A leg boards at the exact minute and leaves at a later call of the same trip; a change needs its transfer time. */
    @Test public void findMatchesTheSavedDeparturesAndTransfers() {
        List<RouteFinder.Trip> day = List.of(
            new RouteFinder.Trip("A", List.of(stop(2, 440, 441), stop(1, 449, 450), stop(2, 455, 456), stop(3, 460, 460))),
            new RouteFinder.Trip("A", List.of(stop(1, 450, 450), stop(2, 458, 458))),
            new RouteFinder.Trip("B", List.of(stop(2, 459, 459), stop(4, 470, 470))));
        RouteFinder.Leg first = new RouteFinder.Leg("A", 1, 2, 450, 2);
        // The loop's call at stop 2 before boarding is not the exit; of two trips the earlier arrival wins.
        assertEquals(List.of(stop(2, 455, 456), stop(4, 470, 470)), RouteFinder.find(day, List.of(first, new RouteFinder.Leg("B", 2, 4, 459, 2))).exits());
        assertNull(RouteFinder.find(day, List.of(first, new RouteFinder.Leg("B", 2, 4, 459, 5))));
        assertNull(RouteFinder.find(day, List.of(new RouteFinder.Leg("A", 1, 2, 451, 2))));
        assertNull(RouteFinder.find(day, List.of(new RouteFinder.Leg("B", 4, 2, 470, 2))));
    }

    /** The alarm lies lead minutes before a departure on a chosen weekday, strictly after now. */
    @Test public void nextAlarmCountsTheDepartureDayAndSkipsNow() {
        ZonedDateTime wednesday = ZonedDateTime.parse("2025-03-05T07:15:00+01:00[Europe/Prague]");
        assertEquals(ZonedDateTime.parse("2025-03-06T07:15:00+01:00[Europe/Prague]"), RouteFinder.nextAlarm(wednesday, Set.of(1, 2, 3, 4, 5), 450, 15));
        assertEquals(ZonedDateTime.parse("2025-03-12T07:15:00+01:00[Europe/Prague]"), RouteFinder.nextAlarm(wednesday.plusHours(1), Set.of(3), 450, 15));
        assertEquals(ZonedDateTime.parse("2025-03-05T23:40:00+01:00[Europe/Prague]"), RouteFinder.nextAlarm(wednesday, Set.of(4), 10, 30));
        assertNull(RouteFinder.nextAlarm(wednesday, Set.of(), 450, 15));
    }
}
