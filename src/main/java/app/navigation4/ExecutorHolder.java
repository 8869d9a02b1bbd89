/*
 * Process-wide single-thread executor; tasks submitted to it run one at a time in submission
 * order.
 */
package app.navigation4;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared single-thread executor. */
public abstract class ExecutorHolder {
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
