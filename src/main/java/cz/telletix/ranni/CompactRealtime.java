/*
 * Parses a GTFS Realtime feed given as JSON into a compact index of trip updates, then rebuilds
 * single trips as JSON on request. read streams the document through feed, header and entities,
 * which call update, change and event in turn. Each kept update is stored under a "date|tripId"
 * key, while stopIds shares stop id strings during parsing and is emptied afterwards. read returns
 * a small JSONObject holding only the header and this instance under KEY, and trip is then called
 * on that instance. LimitedInput wraps a byte stream to cap how much of it is read.
 */
package cz.telletix.ranni;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CompactRealtime {
  /**
   * Field name under which read places the parsed instance in its result object, next to the
   * reduced header.
   */
  static final String KEY = "_compactRealtime";
  /**
   * Keyed by startDate, a pipe, then tripId, so the same trip id on two service dates gives two
   * entries; a later entity with the same key replaces the earlier one.
   */
  final Map<String, Update> updates = new HashMap<>();
  final Map<String, String> stopIds = new HashMap<>();
  long timestamp;
  /**
   * Stays 0 when the header omits it; trip answers only while it is 0.
   */
  int incrementality;

  // Shares one instance per distinct stop id across the whole feed.
  String canonical(String id) {
    return id.isEmpty() ? id : stopIds.computeIfAbsent(id, value -> value);
  }

  /**
   * Turns JSON null into the empty string, which the callers and the records treat as absent;
   * canonical passes it through without storing it.
   */
  static String string(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();

      return "";
    }

    return reader.nextString();
  }

  /**
   * A missing time or delay stays null, so Event.json leaves it out rather than writing 0.
   */
  static Event event(JsonReader reader) throws IOException {
    reader.beginObject();

    Long time = null;
    Long delay = null;

    while (reader.hasNext()) {
      switch (reader.nextName()) {
        case "time":
          time = reader.nextLong();

          break;
        case "delay":
          delay = reader.nextLong();

          break;
        default:
          reader.skipValue();
      }
    }

    reader.endObject();

    return new Event(time, delay);
  }

  Change change(JsonReader reader) throws IOException {
    reader.beginObject();

    // Integer.MIN_VALUE marks a missing stopSequence; Change.json omits it.
    var sequence = Integer.MIN_VALUE;
    var id = "";
    var assigned = "";
    // A relationship of 0, whether absent or sent explicitly, is omitted by Change.json.
    var relationship = 0;
    Event arrival = null;
    Event departure = null;

    while (reader.hasNext())
      switch (reader.nextName()) {
        case "stopSequence":
          sequence = reader.nextInt();

          break;
        case "stopId":
          id = canonical(string(reader));

          break;
        case "stopTimeProperties":
          reader.beginObject();

          // Only assignedStopId is kept from stopTimeProperties; every other property is skipped.
          while (reader.hasNext())
            if (reader.nextName().equals("assignedStopId"))
              assigned = canonical(string(reader));
            else
              reader.skipValue();

          reader.endObject();

          break;
        case "scheduleRelationship":
          relationship = reader.nextInt();

          break;
        case "arrival":
          arrival = event(reader);

          break;
        case "departure":
          departure = event(reader);

          break;
        default:
          reader.skipValue();
      }

    reader.endObject();

    return new Change(sequence, id, assigned, relationship, arrival, departure);
  }

  Update update(JsonReader reader) throws IOException {
    // Stop changes keep their feed order, which Update.json reproduces.
    var changes = new ArrayList<Change>();

    reader.beginObject();

    var id = "";
    var date = "";
    var relationship = 0;
    // Null means the update has no timestamp of its own; trip then checks freshness against the
    // header timestamp.
    Long timestamp = null;
    Long delay = null;

    while (reader.hasNext())
      switch (reader.nextName()) {
        case "trip":
          reader.beginObject();

          while (reader.hasNext())
            switch (reader.nextName()) {
              case "tripId":
                id = string(reader);

                break;
              case "startDate":
                date = string(reader);

                break;
              case "scheduleRelationship":
                relationship = reader.nextInt();

                break;
              default:
                reader.skipValue();
            }

          reader.endObject();

          break;
        case "timestamp":
          timestamp = reader.nextLong();

          break;
        case "delay":
          delay = reader.nextLong();

          break;
        case "stopTimeUpdate":
          reader.beginArray();

          while (reader.hasNext())
            changes.add(change(reader));

          reader.endArray();

          break;
        default:
          reader.skipValue();
      }

    reader.endObject();

    return new Update(id, date, relationship, timestamp, delay, changes);
  }

  /**
   * Fields missing from the header keep their current values, which are 0 on a new instance.
   */
  void header(JsonReader reader) throws IOException {
    reader.beginObject();

    while (reader.hasNext())
      switch (reader.nextName()) {
        case "timestamp":
          timestamp = reader.nextLong();

          break;
        case "incrementality":
          incrementality = reader.nextInt();

          break;
        default:
          reader.skipValue();
      }

    reader.endObject();
  }

  void entities(JsonReader reader) throws IOException {
    reader.beginArray();

    while (reader.hasNext()) {
      reader.beginObject();

      Update update = null;
      var deleted = false;

      while (reader.hasNext())
        switch (reader.nextName()) {
          case "isDeleted":
            deleted = reader.nextBoolean();

            break;
          case "tripUpdate":
            update = update(reader);

            break;
          default:
            reader.skipValue();
        }

      reader.endObject();

      // Drops deleted entities, entities without a tripUpdate, an empty trip id, a startDate that
      // is not exactly eight digits, and a trip relationship other than 0, 3 or 7; since && binds
      // tighter than ||, the three relationship tests form one clause, so relationship 1 is
      // skipped and 3 is kept.
      if (deleted || update == null || update.id.isEmpty() || !update.date.matches("[0-9]{8}") || update.relationship != 0 && update.relationship != 3 && update.relationship != 7)
        continue;

      updates.put(update.date + "|" + update.id, update);
    }

    reader.endArray();
  }

  void feed(JsonReader reader) throws IOException {
    reader.beginObject();

    while (reader.hasNext())
      switch (reader.nextName()) {
        case "header":
          header(reader);

          break;
        case "entity":
          entities(reader);

          break;
        default:
          reader.skipValue();
      }

    reader.endObject();
  }

  /**
   * Accepts a top-level object whose feed may be JSON null, which yields a header of zeros and no
   * updates. Closing the JsonReader also closes input, and any parse error propagates with nothing
   * returned.
   */
  static JSONObject read(Reader input) throws Exception {
    var compact = new CompactRealtime();

    try (var reader = new JsonReader(input)) {
      reader.beginObject();

      while (reader.hasNext())
        switch (reader.nextName()) {
          case "feed":
            if (reader.peek() == JsonToken.NULL)
              reader.nextNull();
            else
              compact.feed(reader);

            break;
          default:
            reader.skipValue();
        }

      reader.endObject();
    }

    // The map is needed only while parsing; the records keep their shared strings after it is
    // cleared.
    compact.stopIds.clear();

    var header = new JSONObject()
      .put("timestamp", compact.timestamp)
      .put("incrementality", compact.incrementality);

    // The instance itself is put into the JSON tree, so whoever holds the result can fetch it by
    // KEY and call trip later.
    return new JSONObject()
      .put("feed", new JSONObject().put("header", header))
      .put(KEY, compact);
  }

  /**
   * Returns null when the feed is incremental, the header timestamp fails PinnedRealtime.fresh for
   * the window, no update exists for the key, or the update's own timestamp, or the header's when
   * it has none, fails that check. Otherwise it builds a new JSONObject on each call.
   */
  JSONObject trip(String date, String id, long window) throws JSONException {
    if (incrementality != 0 || !PinnedRealtime.fresh(timestamp, window)) return null;

    var update = updates.get(date + "|" + id);

    return update == null || !PinnedRealtime.fresh(update.timestamp == null ? timestamp : update.timestamp, window)
      ? null
      : update.json();
  }

  record Event(Long time, Long delay) {
    JSONObject json() throws JSONException {
      var json = new JSONObject();

      if (time != null)
        json.put("time", time);
      if (delay != null)
        json.put("delay", delay);

      return json;
    }
  }

  /**
   * json writes only fields that differ from their parse-time defaults, so skipped or absent input
   * fields stay absent in the output.
   */
  record Change(int sequence, String stop, String assigned, int relationship, Event arrival, Event departure) {
    JSONObject json() throws JSONException {
      var json = new JSONObject();

      if (sequence != Integer.MIN_VALUE)
        json.put("stopSequence", sequence);
      if (!stop.isEmpty())
        json.put("stopId", stop);
      if (!assigned.isEmpty())
        json.put("stopTimeProperties", new JSONObject().put("assignedStopId", assigned));
      if (relationship != 0)
        json.put("scheduleRelationship", relationship);
      if (arrival != null)
        json.put("arrival", arrival.json());
      if (departure != null)
        json.put("departure", departure.json());

      return json;
    }
  }

  /**
   * Unlike Change, the trip object always carries tripId, startDate and scheduleRelationship, even
   * when that is 0, and stopTimeUpdate is always present, as an empty array if there were no
   * changes.
   */
  record Update(String id, String date, int relationship, Long timestamp, Long delay, List<Change> changes) {
    JSONObject json() throws JSONException {
      var trip = new JSONObject()
        .put("tripId", id)
        .put("startDate", date)
        .put("scheduleRelationship", relationship);
      var json = new JSONObject().put("trip", trip);

      if (timestamp != null)
        json.put("timestamp", timestamp);
      if (delay != null)
        json.put("delay", delay);

      var values = new JSONArray();

      for (var change : changes)
        values.put(change.json());

      return json.put("stopTimeUpdate", values);
    }
  }

  // Fails once more than the given number of bytes has been read.
  static final class LimitedInput extends FilterInputStream {
    /**
     * Inclusive: reading exactly maximum bytes passes, and one more byte throws.
     */
    final long maximum;
    long count;

    LimitedInput(InputStream input, long maximum) {
      super(input);
      this.maximum = maximum;
    }

    /**
     * Ignores -1 at end of stream and 0-byte reads. With maximum 10, reads of 8 then 4 bring count
     * to 12 and throw, after the second read has already filled the buffer.
     */
    void used(int bytes) throws IOException {
      if (bytes <= 0) return;

      count += bytes;

      if (count > maximum)
        throw new IOException("Feed too large");
    }

    @Override
    public int read() throws IOException {
      // Only counts a byte when one was actually returned, not the -1 at end of stream.
      var value = in.read();

      if (value >= 0) used(1);

      return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      var read = in.read(buffer, offset, length);

      used(read);

      return read;
    }
  }
}
