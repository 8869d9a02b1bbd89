// Stand-in for androidx.appcompat.view.ActionMode (renamed app.actionmode.ModeSession; R8 name
// i.b_2): c is the title-optional hint, c() finishes the mode, d() the custom view, e() the menu,
// f() a menu inflater, g()/h() subtitle and title, i() invalidates, j() whether the title is
// optional, k() sets the custom view, l()/m() the subtitle, n()/o() the title, p() the hint.
package app.actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class ModeSession {
    public boolean c;

    public abstract void c();

    public abstract View d();

    public abstract Menu e();

    public abstract MenuInflater f();

    public abstract CharSequence g();

    public abstract CharSequence h();

    public abstract void i();

    public boolean j() {
        return false;
    }

    public abstract void k(View view);

    public abstract void l(int resId);

    public abstract void m(CharSequence subtitle);

    public abstract void n(int resId);

    public abstract void o(CharSequence title);

    public void p(boolean titleOptionalHint) {
        this.c = titleOptionalHint;
    }
}
