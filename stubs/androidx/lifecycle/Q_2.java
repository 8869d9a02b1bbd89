// Stand-in for androidx.lifecycle.ViewModel (R8 name Q_2); b() is clear(), called when the store
// replaces or drops the model, and it calls onCleared() once.
package androidx.lifecycle;

public abstract class Q_2 {
    public boolean cleared;

    public final void b() {
        if (cleared) return;
        cleared = true;
        onCleared();
    }

    protected void onCleared() {
    }
}
