// Stand-in for androidx.appcompat.widget.ActionBarContextView (AndroidX AppCompat): the bar shown
// during an action mode, with its title, subtitle and custom view. Field l is the close button
// (null when there is none), t whether the title is optional, e the action menu presenter; e() is
// killMode(): it drops the custom view and every child.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ActionBarContextView extends LinearLayout {
    public View l;
    public boolean t;
    public k.l_2 e;
    private CharSequence title;
    private CharSequence subtitle;
    private View customView;

    public ActionBarContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        requestLayout();
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        requestLayout();
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setCustomView(View view) {
        if (customView != null) removeView(customView);
        customView = view;
        if (view != null) addView(view);
        requestLayout();
    }

    public void setTitleOptional(boolean titleOptional) {
        if (titleOptional != t) requestLayout();
        t = titleOptional;
    }

    public final void e() {
        removeAllViews();
        customView = null;
        e = null;
    }
}
