// Stand-in for androidx.appcompat.view.menu.MenuBuilder as the menu type an action mode callback
// is created with (renamed app.menu.MenuModel; the class is j.l_2).
package app.menu;

import android.view.Menu;

public interface MenuModel extends Menu {
}
