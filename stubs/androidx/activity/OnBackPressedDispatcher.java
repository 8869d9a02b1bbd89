// Stand-in for androidx.activity.OnBackPressedDispatcher (AndroidX Activity): a(owner, callback) is
// addCallback; a back press goes to the most recently added enabled callback, else to fallback.
package androidx.activity;

import java.util.ArrayList;

public class OnBackPressedDispatcher {
    final ArrayList<n> callbacks = new ArrayList<>();
    final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public final void a(Object owner, n callback) {
        callback.e();
        callback.dispatcher = this;
        callbacks.add(callback);
    }

    public final void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            n callback = callbacks.get(i);
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
