/*
 * Runs Core.refresh for the daily (10) and the immediate (11) data job on one background thread,
 * following JourneyPlanJob: the task is kept by job id so onStopJob can cancel it, and a failed
 * refresh leaves its message in "sync" and asks for a reschedule.
 */
package cz.telletix.ranni;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class RefreshService extends JobService {
    ExecutorService io = Executors.newSingleThreadExecutor();
    final ConcurrentHashMap<Integer, FutureTask<Void>> tasks = new ConcurrentHashMap<>();

    public boolean onStartJob(JobParameters params) {
        int id = params.getJobId();
        FutureTask<Void> task = new FutureTask<>(() -> {
            boolean reschedule = true;
            try {
                Core.refresh(this);
                reschedule = false;
            } catch (Exception failed) {
                Core.prefs(this).edit().putString("sync", "Aktualizace selhala: " + failed.getMessage()).apply();
            }
            if (tasks.remove(id) != null && !Thread.currentThread().isInterrupted()) jobFinished(params, reschedule);
            return null;
        });
        tasks.put(id, task);
        io.execute(task);
        return true;
    }

    public boolean onStopJob(JobParameters params) {
        FutureTask<Void> task = tasks.remove(params.getJobId());
        if (task != null) task.cancel(true);
        return true;
    }

    public void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
