// Stand-in for androidx.appcompat.view.menu.CascadingMenuPopup (R8 name j.f): z is the anchor's
// view tree observer, k_3 the layout listener registered on it.
package j;

import android.view.ViewTreeObserver;

public class f {
    public ViewTreeObserver z;
    public ViewTreeObserver.OnGlobalLayoutListener k_3;
}
