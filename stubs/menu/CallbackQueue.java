// Stand-in for androidx.appcompat.view.menu.CascadingMenuPopup (renamed menu.CallbackQueue): the
// menus it shows (entries of CallbackEntry), the handler that opens submenus after a hover, and
// whether closing a menu should skip the close animation.
package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class CallbackQueue {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<CallbackEntry> entries = new ArrayList<>();
    public boolean suppressed;
}
