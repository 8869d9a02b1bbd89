// Stand-in for androidx.fragment.app.BackStackRecord (R8 name a_2), a fragment transaction:
// e(containerId, fragment, tag, op) records an add (1) or replace (2) and d(allowStateLoss)
// commits it, which X_2 carries out at once.
package androidx.fragment.app;

import java.util.ArrayList;

public class a_2 {
    final X_2 manager;
    final ArrayList<Object[]> ops = new ArrayList<>();
    boolean committed;

    public a_2(X_2 manager) {
        this.manager = manager;
    }

    public final void e(int containerViewId, Fragment fragment, String tag, int opcmd) {
        ops.add(new Object[]{opcmd, containerViewId, fragment, tag});
    }

    /** Commits the transaction; returns -1 as a transaction that is not on the back stack. */
    public final int d(boolean allowStateLoss) {
        if (committed) throw new IllegalStateException("commit already called");
        committed = true;
        for (Object[] op : ops) {
            int containerId = (Integer) op[1];
            if ((Integer) op[0] == 2) manager.removeIn(containerId);
            manager.add((Fragment) op[2], containerId, (String) op[3]);
        }
        return -1;
    }
}
