/*
 * Decides whether timetable data may be shown as fresh, offline or stale, based on when its source
 * was last checked, and builds the status object with the matching Czech message.
 */
package cz.telletix.ranni;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure policy for deciding whether a bundled or downloaded timetable may be trusted. */
public final class DataFreshness {
  /**
   * 48 hours in milliseconds.
   */
  static final long MAX_OFFLINE_AGE = 172800000L;

  /**
   * Accepts a check time that is positive, at most five minutes ahead of now to allow for clock
   * skew, and at most 48 hours old. With now at 100 hours, a check at 60 hours is 40 hours old and
   * passes, while 0 always fails.
   */
  static boolean usableOffline(long checkedAtMillis, long nowMillis) {
    long forwardClockMargin = 5L * 60 * 1_000;
    return checkedAtMillis > 0 && checkedAtMillis <= nowMillis + forwardClockMargin && nowMillis - checkedAtMillis <= MAX_OFFLINE_AGE;
  }

  /**
   * "checkedAt" is preferred. An empty or unparsable ISO instant falls through to "importedAt",
   * and if neither works the result is 0, which usableOffline rejects.
   */
  static long sourceChecked(JSONObject result) {
    for (String field : new String[] { "checkedAt", "importedAt" }) try {
      String value = result.optString(field);
      if (!value.isEmpty()) return Instant.parse(value).toEpochMilli();
    } catch (Exception ignored) { }
    return 0;
  }

  static JSONObject describe(JSONObject bundle, long verifiedAt, long nowMillis, boolean offline)
      throws JSONException {
    long sourceChecked = sourceChecked(bundle);
    boolean stale = !usableOffline(sourceChecked, nowMillis);
    // Stale wins over offline, so offline data with an unconfirmed source time is reported as
    // stale.
    String state = stale ? "stale" : offline ? "offline" : "fresh";
    String message = stale
        ? "Aktuálnost zdrojového jízdního řádu není potvrzená. Časy ověř před cestou."
        : offline
            ? "Používám uložený jízdní řád. Internetovou aktualizaci se nepodařilo ověřit."
            : "Jízdní řád je ověřený.";
    // A preview bundle may replace the message but never the state.
    if (bundle.optBoolean("embeddedPreview")) message = bundle.optString("previewMessage", message);
    return new JSONObject()
        .put("state", state)
        .put("offline", offline)
        .put("preview", bundle.optBoolean("candidateOnly"))
        .put("verifiedAt", verifiedAt)
        .put("sourceCheckedAt", sourceChecked)
        .put("start", bundle.optString("start"))
        .put("end", bundle.optString("end"))
        .put("message", message);
  }
}
