/*
 * On broadcast, calls JourneyPlans to pin from the alarm, enqueue work with true, and schedule
 * again, in that order.
 */
package cz.telletix.ranni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JourneyPlanReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        JourneyPlans.pinFromAlarm(context);
        JourneyPlans.enqueue(context, true);
        JourneyPlans.schedule(context);
    }
}
