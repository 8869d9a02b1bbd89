/*
 * Hands each started job, with its parameters, to NavigationTrackRecorder's shared upload executor
 * and returns true so the job stays active while that work runs.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.offline2.DispatchRunnable;

public final class RoadUploadJob extends JobService {
  public static final int JOB_ID;

  static {
    JOB_ID = 0;
  }

  @Override public final boolean onStartJob(JobParameters parameters) {
    NavigationTrackRecorder.uploadExecutor.execute(new DispatchRunnable(this, 27, parameters));
    return true;
  }

  @Override public final boolean onStopJob(JobParameters parameters) { return true; }
}
