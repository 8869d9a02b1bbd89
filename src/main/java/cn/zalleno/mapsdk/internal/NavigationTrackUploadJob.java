/*
 * Scheduled job that hands its work to NavigationTrackRecorder's upload executor.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NavigationTrackUploadJob extends JobService {
    public static final int jobId = 0;

    @Override
    public final boolean onStartJob(JobParameters params) {
        NavigationTrackRecorder.uploadExecutor.execute(
                new app.offline2.DispatchRunnable(
                        this,
                        24,
                        params));
        // Returning true tells the system the work continues on another thread, so the job stays
        // open.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
