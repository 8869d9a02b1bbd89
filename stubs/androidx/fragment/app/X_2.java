// Stand-in for androidx.fragment.app.FragmentManager (R8 name X_2). It attaches each added fragment
// to the host activity: onAttach and onCreate, the view from onCreateView put into the container,
// onViewCreated, then the fragment follows the activity through start, resume, pause, stop and
// destroy (it listens to the activity's lifecycle callbacks). C(tag) is findFragmentByTag.
package androidx.fragment.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps added fragments in step with the host activity: add runs attach, create and view creation,
 * then brings the fragment up to the current state; moveTo steps every fragment through start,
 * resume, pause and stop, and destroy removes each one.
 */
public class X_2 {
    static final int CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 0;

    final I_2 host;
    final ArrayList<Fragment> fragments = new ArrayList<>();
    int state = CREATED;

    X_2(I_2 host) {
        this.host = host;
        host.a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { moveTo(STARTED); }
            @Override public void onActivityResumed(Activity activity) { moveTo(RESUMED); }
            @Override public void onActivityPaused(Activity activity) { moveTo(STARTED); }
            @Override public void onActivityStopped(Activity activity) { moveTo(CREATED); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                for (Fragment f : new ArrayList<>(fragments)) f.onSaveInstanceState(outState);
            }
            @Override public void onActivityDestroyed(Activity activity) { moveTo(DESTROYED); }
        });
    }

    public Fragment C(String tag) {
        if (tag == null) return null;
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (tag.equals(f.tag)) return f;
        }
        return null;
    }

    void add(Fragment f, int containerId, String tag) {
        if (f.manager != null && f.manager != this) throw new IllegalStateException("Fragment already added: " + f);
        f.manager = this;
        f.tag = tag;
        f.containerId = containerId;
        f.added = true;
        fragments.add(f);
        Activity activity = host.a;
        f.onAttach(activity);
        // Saved state is never restored here, since onCreate and onCreateView always get null,
        // unlike AndroidX.
        f.onCreate(null);
        ViewGroup container = containerId == 0 ? null : (ViewGroup) activity.findViewById(containerId);
        View view = f.onCreateView(LayoutInflater.from(activity), container, null);
        f.view = view;
        if (view != null) {
            if (container != null) container.addView(view);
            f.onViewCreated(view, null);
        }
        if (state >= STARTED) f.onStart();
        if (state >= RESUMED) f.onResume();
    }

    void removeIn(int containerId) {
        for (Fragment f : new ArrayList<>(fragments)) {
            if (f.containerId == containerId) remove(f, state);
        }
    }

    void remove(Fragment f, int from) {
        if (from >= RESUMED) f.onPause();
        if (from >= STARTED) f.onStop();
        if (f.view != null) {
            f.onDestroyView();
            if (f.view.getParent() instanceof ViewGroup) ((ViewGroup) f.view.getParent()).removeView(f.view);
            f.view = null;
        }
        f.onDestroy();
        f.onDetach();
        f.added = false;
        f.manager = null;
        fragments.remove(f);
    }

    void moveTo(int target) {
        ArrayList<Fragment> list = new ArrayList<>(fragments);
        if (target == DESTROYED) {
            for (Fragment f : list) remove(f, state);
        } else {
            for (Fragment f : list) {
                if (state < STARTED && target >= STARTED) f.onStart();
                if (state < RESUMED && target >= RESUMED) f.onResume();
                if (state >= RESUMED && target < RESUMED) f.onPause();
                if (state >= STARTED && target < STARTED) f.onStop();
            }
        }
        state = target;
    }
}
