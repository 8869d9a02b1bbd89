// Stand-in for androidx.appcompat.view.menu.MenuBuilder (R8 name j.l_2), built on the platform's
// own menu builder: e is the callback told of item selection and mode changes, l the default
// show-as-action flag, w()/v() stop and restart dispatching item changes.
package j;

import android.content.Context;
import android.view.MenuItem;

import app.menu.MenuModel;

import com.android.internal.view.menu.MenuBuilder;

public class l_2 extends MenuBuilder implements MenuModel {
    public j_2 e;
    public int l;

    public l_2(Context context) {
        super(context);
        setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return e != null && e.b(l_2.this, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                if (e != null) e.a(l_2.this);
            }
        });
    }

    public final void w() {
        stopDispatchingItemsChanged();
    }

    public final void v() {
        startDispatchingItemsChanged();
    }
}
