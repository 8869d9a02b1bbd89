// Stand-in for androidx.appcompat.view.menu.MenuBuilder.Callback (R8 name j.j_2): b() is
// onMenuItemSelected, a() onMenuModeChange.
package j;

import android.view.MenuItem;

public interface j_2 {
    boolean b(l_2 menu, MenuItem item);

    void a(l_2 menu);
}
