// Stand-in for androidx.activity.OnBackPressedCallback under its R8 name n: an enabled flag, the
// back-press handler, and e() = remove() from the dispatcher it was added to.
package androidx.activity;

public abstract class n {
    boolean enabled;
    OnBackPressedDispatcher dispatcher;

    public n(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();

    public final void e() {
        if (dispatcher != null) dispatcher.callbacks.remove(this);
        dispatcher = null;
    }

    public final void remove() {
        e();
    }
}
