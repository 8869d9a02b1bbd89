// Stand-in for the thread factory of androidx.arch.core.executor.DefaultTaskExecutor (renamed
// app.core.CompassFilterState): names the disk-io threads arch_disk_io_0, arch_disk_io_1, ...
package app.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class CompassFilterState implements ThreadFactory {
    private final AtomicInteger threadId = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "arch_disk_io_" + threadId.getAndIncrement());
    }
}
