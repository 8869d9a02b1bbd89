// Stand-in for androidx.appcompat.view.menu.StandardMenuPopup (R8 name j.C_2): q is the anchor's
// view tree observer, k the layout listener registered on it.
package j;

import android.view.ViewTreeObserver;

public class C_2 {
    public ViewTreeObserver q;
    public ViewTreeObserver.OnGlobalLayoutListener k;
}
