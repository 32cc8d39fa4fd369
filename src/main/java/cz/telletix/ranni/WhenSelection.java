/*
 * Holds a trip time choice: a date, a time cut to the minute, a direction limited to arrive or
 * depart, and whether it follows the current moment. from parses raw strings and falls back to the
 * reference instant in NativeNetwork.ZONE, while the other methods return adjusted copies.
 */
package cz.telletix.ranni;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

public record WhenSelection(LocalDate date, LocalTime time, String direction, boolean now) {

    public WhenSelection {
        // Cutting seconds and nanos makes times within one minute compare equal.
        time = time.withSecond(0).withNano(0);
        // Anything but exactly "arrive", null included, becomes "depart".
        direction = "arrive".equals(direction) ? "arrive" : "depart";
    }

    public static WhenSelection from(String date, String time, String direction,
                                     String mode, Instant reference) {
        ZonedDateTime now = reference.atZone(NativeNetwork.ZONE);
        LocalDate d;
        // Blank, null or malformed input falls back to the reference date in the zone.
        try { d = LocalDate.parse(date); } catch (Exception ignored) { d = now.toLocalDate(); }
        LocalTime t;
        try { t = LocalTime.parse(time); } catch (Exception ignored) { t = now.toLocalTime(); }
        var selection = new WhenSelection(d, t, direction, false);
        // Mode "now" replaces the parsed date and time with the reference instant.
        return "now".equals(mode) ? selection.atNow(reference) : selection;
    }

    /**
     * Setting a date or time clears now, since the value stops following the clock.
     */
    public WhenSelection onDate(LocalDate d) { return new WhenSelection(d, time, direction, false); }
    public WhenSelection atTime(int hour, int minute) {
        return new WhenSelection(date, LocalTime.of(hour, minute), direction, false);
    }
    /**
     * Direction does not change the time, so the now flag is kept.
     */
    public WhenSelection inDirection(String d) { return new WhenSelection(date, time, d, now); }
    public WhenSelection atNow(Instant n) {
        ZonedDateTime z = n.atZone(NativeNetwork.ZONE);
        return new WhenSelection(z.toLocalDate(), z.toLocalTime(), direction, true);
    }

    // False when the local date-time falls into a gap of the zone (e.g. a DST switch).
    public boolean valid() {
        return !NativeNetwork.ZONE.getRules().getValidOffsets(date.atTime(time)).isEmpty();
    }
}
