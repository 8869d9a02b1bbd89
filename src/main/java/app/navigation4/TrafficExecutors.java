/*
 * Holds one shared single-thread executor, so traffic tasks run one at a time in submission order.
 */
package app.navigation4;

import app.navigation2.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TrafficExecutors {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory(13));
}
