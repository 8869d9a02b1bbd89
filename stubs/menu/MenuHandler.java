// Stand-in for androidx.appcompat.view.menu.MenuBuilder (renamed menu.MenuHandler): the menu a
// cascading popup shows; onMenuItem is performItemAction(item, presenter, flags).
package menu;

import android.view.MenuItem;

public interface MenuHandler {
    boolean onMenuItem(MenuItem item, Object presenter, int flags);

    void close(boolean closeAllMenus);
}
