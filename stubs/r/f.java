// Stand-in for androidx.core.app.ActivityRecreator.LifecycleCheckCallbacks (R8 name r.f): it
// watches one activity while it is recreated. a is the token being recreated, b whether the activity
// started, c whether it was destroyed, d whether it stopped.
package r;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class f implements Application.ActivityLifecycleCallbacks {
    public Object a;
    public Activity activity;
    public boolean b;
    public boolean c;
    public boolean d;

    public f(Activity activity) {
        this.activity = activity;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { if (this.activity == activity) b = true; }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { if (this.activity == activity) d = true; }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            c = true;
        }
    }
}
