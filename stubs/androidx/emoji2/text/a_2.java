// Stand-in for androidx.emoji2.text.ConcurrencyHelpers' thread factory (R8 name a_2): threads
// named after the given name, at background priority.
package androidx.emoji2.text;

import java.util.concurrent.ThreadFactory;

public class a_2 implements ThreadFactory {
    public final String a;

    public a_2(String name) {
        this.a = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, a);
        return thread;
    }
}
