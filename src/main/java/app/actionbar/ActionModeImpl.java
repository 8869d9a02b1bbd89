/*
 * Implements an action mode on top of NavigationCheckStatus: title, subtitle and custom view go to
 * its ActionBarContextView j. A private l_2 menu reports changes and clicks back through a and b
 * to the callback. The mode counts as active only while actionBar.m refers to it. c ends it,
 * either calling the callback's q at once or, when t is set, leaving the mode and callback in n
 * and o for ActionBarAnimationListener mode 0 to call later.
 */
package app.actionbar;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import i.b_2;
import i.i_2;
import j.j_2;
import j.l_2;

import app.navigation.NavigationHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ActionModeImpl extends b_2 implements j_2 {
    public final Context context;
    public final NavigationCheckStatus actionBar;
    public WeakReference customViewRef;
    public final l_2 menu;

    public i.a_2 callback;

    public ActionModeImpl(NavigationCheckStatus actionBar, Context context, NavigationHelper callback) {
        this.actionBar = actionBar;
        this.context = context;
        this.callback = callback;
        // l is set to 1 and e to this, so the menu's callbacks reach a and b.
        l_2 menuBuilder = new l_2(context);
        menuBuilder.l = 1;
        this.menu = menuBuilder;
        this.menu.e = this;
    }

    @Override
    public final void a(l_2 menu) {
        // After c the callback is null, so menu changes on a finished mode are ignored.
        if (this.callback == null) return;
        this.i();
        final k.l_2 presenter = this.actionBar.j.e;
        if (presenter != null) presenter.l();
    }

    @Override
    public final boolean b(l_2 menu, MenuItem menuItem) {
        final i.a_2 callback = this.callback;
        return callback != null && callback.d(this, menuItem);
    }

    @Override
    public final void c() {
        final NavigationCheckStatus b = this.actionBar;
        // A mode that is no longer current, such as one already finished, is left alone, so a
        // second call does nothing.
        if (b.m != this) return;
        if (b.t) {
            b.n = this;
            b.o = this.callback;
        } else {
            this.callback.q(this);
        }
        // Clearing the callback makes b return false and a return early from now on.
        this.callback = null;
        b.V(false);
        final ActionBarContextView viewCAB = b.j;
        if (viewCAB.l == null) viewCAB.e();
        b.g.setHideOnContentScrollEnabled(b.y);
        b.m = null;
    }

    @Override
    public final View d() {
        final Reference ref = this.customViewRef;
        return ref != null ? (View) ref.get() : null;
    }

    @Override
    public final l_2 e() {
        return this.menu;
    }

    @Override
    public final MenuInflater f() {
        return new i_2(this.context);
    }

    @Override
    public final CharSequence g() {
        return this.actionBar.j.getSubtitle();
    }

    @Override
    public final CharSequence h() {
        return this.actionBar.j.getTitle();
    }

    @Override
    public final void i() {
        if (this.actionBar.m != this) return;
        final l_2 menu = this.menu;
        menu.w();
        // v runs in finally, so w and v stay paired even when the callback's n throws.
        try {
            this.callback.n(this, menu);
        } finally {
            menu.v();
        }
    }

    @Override
    public final boolean j() {
        return this.actionBar.j.t;
    }

    @Override
    public final void k(View contentView) {
        this.actionBar.j.setCustomView(contentView);
        customViewRef = new WeakReference(contentView);
    }

    @Override
    public final void l(int title) {
        // Resolves the resource id through the resources of actionBar.e and passes the text to m,
        // which sets it as the subtitle.
        m(this.actionBar.e.getResources().getString(title));
    }

    @Override
    public final void m(CharSequence subtitle) {
        actionBar.j.setSubtitle(subtitle);
    }

    @Override
    public final void n(int title) {
        o(this.actionBar.e.getResources().getString(title));
    }

    @Override
    public final void o(CharSequence title) {
        actionBar.j.setTitle(title);
    }

    @Override
    public final void p(boolean titleOptionalHint) {
        this.c = titleOptionalHint;
        this.actionBar.j.setTitleOptional(titleOptionalHint);
    }
}
