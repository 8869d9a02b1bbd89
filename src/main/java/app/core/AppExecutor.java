package app.core;

import app.maps.core.BaseSingleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 进程级单例；内部实例构造时创建一个四线程的线程池。
 */
public final class AppExecutor extends BaseSingleton {
    /**
     * Double-checked locking; the volatile field makes other threads see a fully built instance.
     */
    public static AppExecutor getInstance() {
        if (instance != null) return instance;
        synchronized (AppExecutor.class) { if (instance == null) instance = new AppExecutor(0); }
        return instance;
    }
    public static volatile AppExecutor instance;
    /**
     * kind 为 1 时是普通对象，否则是 kind 为 1 的内部实例。
     */
    public final Object lock;
    /**
     * The four-thread pool, held by the kind-1 inner instance; the singleton reaches it through lock.
     */
    public ExecutorService executor;

    public AppExecutor(int kind) {
        super(0);
        if (kind == 1) {
            lock = new Object();
            executor = Executors.newFixedThreadPool(4, new CompassFilterState());
        } else {
            // Any kind other than 1 wraps a kind-1 instance.
            lock = new AppExecutor(1);
        }
    }
}
