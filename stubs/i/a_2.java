// Stand-in for androidx.appcompat.view.ActionMode.Callback (R8 name i.a_2): d() is
// onActionItemClicked, n() onPrepareActionMode, q() onDestroyActionMode.
package i;

import android.view.Menu;
import android.view.MenuItem;

public interface a_2 {
    boolean d(b_2 mode, MenuItem item);

    boolean n(b_2 mode, Menu menu);

    void q(b_2 mode);
}
