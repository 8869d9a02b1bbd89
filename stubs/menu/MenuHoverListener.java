// Stand-in for androidx.appcompat.widget.MenuItemHoverListener (renamed menu.MenuHoverListener):
// hovering over an item schedules its submenu, leaving the menu cancels what was scheduled.
package menu;

import android.view.MenuItem;

public interface MenuHoverListener {
    void removeCallbacks(MenuHandler menu, MenuItem item);

    void scheduleDispatch(MenuHandler menu, MenuItem item);
}
