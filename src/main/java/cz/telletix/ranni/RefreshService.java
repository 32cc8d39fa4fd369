/*
 * Runs Core.refresh for the daily (10) and the immediate (11) data job, on JourneyPlanJob's
 * background thread and job bookkeeping; a failed refresh leaves its message in "sync" and asks
 * for a reschedule.
 */
package cz.telletix.ranni;

public class RefreshService extends JourneyPlanJob {
    @Override void work() throws Exception { Core.refresh(this); }

    @Override void failed(Exception failed) {
        Core.prefs(this).edit().putString("sync", "Aktualizace selhala: " + failed.getMessage()).apply();
    }
}
