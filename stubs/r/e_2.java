// Stand-in for androidx.core.app.ActivityRecreator's posted runnables (R8 name r.e_2): kind 0 hands
// the recreated activity's token to the callbacks, kind 1 unregisters the callbacks from the
// application.
package r;

import android.app.Application;

public final class e_2 implements Runnable {
    private final int kind;
    private final Object first;
    private final Object second;

    public e_2(f callbacks, int kind, Object token) {
        this.kind = kind;
        this.first = callbacks;
        this.second = token;
    }

    public e_2(Application application, f callbacks, boolean unused, int kind) {
        this.kind = kind;
        this.first = application;
        this.second = callbacks;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ((f) first).a = second;
        } else {
            ((Application) first).unregisterActivityLifecycleCallbacks((f) second);
        }
    }
}
