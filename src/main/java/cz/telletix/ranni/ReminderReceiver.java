/*
 * Handles the reminder alarm and the notification's hide action for saved regular trips. SHOW
 * marks the trip active for its date, posts the reminder and arms the next alarm; HIDE hides the
 * trip for that date and removes the notification; PREVIEW_HIDE only removes a preview.
 */
package cz.telletix.ranni;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id"), date = intent.getStringExtra("date"), action = intent.getAction();
        if (id == null || action == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        switch (action) {
            case "SHOW" -> {
                Core.prefs(context).edit().putString("active-" + id, date).apply();
                JSONArray trips = Core.saved(context);
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject trip = trips.optJSONObject(i);
                    if (trip != null && id.equals(trip.optString("id"))) try { Core.notify(context, trip, date, false); } catch (Exception ignored) {}
                }
                Core.schedule(context);
            }
            case "HIDE" -> { Core.prefs(context).edit().putString("hidden-" + id, date).apply(); manager.cancel(id, 1); }
            case "PREVIEW_HIDE" -> manager.cancel(id, 1);
            default -> {}
        }
    }
}
