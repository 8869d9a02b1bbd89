// Stand-in for androidx.appcompat.view.ActionMode.Callback under its unobfuscated member names
// (renamed app.actionmode.ModeCallback); the R8-named calls of i.a_2 go to them.
package app.actionmode;

import android.view.Menu;
import android.view.MenuItem;

import app.menu.MenuModel;

public interface ModeCallback extends i.a_2 {
    boolean onCreate(ModeSession session, MenuModel menu);

    boolean onPrepare(ModeSession session, Menu menu);

    boolean onItemClicked(ModeSession session, MenuItem item);

    void onDestroy(ModeSession session);

    @Override
    default boolean d(i.b_2 mode, MenuItem item) {
        return onItemClicked(mode, item);
    }

    @Override
    default boolean n(i.b_2 mode, Menu menu) {
        return onPrepare(mode, menu);
    }

    @Override
    default void q(i.b_2 mode) {
        onDestroy(mode);
    }
}
