/*
 * Runs JourneyPlans.run for a scheduled job on one background thread. The task is registered by
 * job id so onStopJob can cancel it. Completion reports jobFinished, asking for a reschedule only
 * when run threw.
 */
package cz.telletix.ranni;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class JourneyPlanJob extends JobService {
    ExecutorService io = Executors.newSingleThreadExecutor();
    final ConcurrentHashMap<Integer, FutureTask<Void>> tasks = new ConcurrentHashMap<>();

    public boolean onStartJob(JobParameters params) {
        int id = params.getJobId();
        FutureTask<Void> task = new FutureTask<>(() -> {
            boolean reschedule = true;
            try {
                work();
                reschedule = false;
            } catch (Exception failed) { failed(failed); }
            // Removing the entry lets only one side claim the job: completion here, or onStopJob.
            // A stopped or interrupted task never calls jobFinished.
            if (tasks.remove(id) != null && !Thread.currentThread().isInterrupted()) {
                jobFinished(params, reschedule);
            }
            return null;
        });
        tasks.put(id, task);
        io.execute(task);
        // True tells the system the work continues asynchronously until jobFinished.
        return true;
    }

    /** The job's work; RefreshService runs Core.refresh through the same machinery. */
    void work() throws Exception { JourneyPlans.run(this); }
    void failed(Exception failed) {}

    /** Cancels the running task when the system stops the job. */
    public boolean onStopJob(JobParameters params) {
        FutureTask<Void> task = tasks.remove(params.getJobId());
        if (task != null) task.cancel(true);
        // True asks the system to reschedule the stopped job.
        return true;
    }

    public void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
