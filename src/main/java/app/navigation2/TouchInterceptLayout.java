/*
 * A FrameLayout that sees each touch before its children do. When a gesture starts outside the
 * search input, the compass view and the search panel, it may clear the owner's search state. The
 * event is then dispatched as usual either way.
 */
package app.navigation2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public final class TouchInterceptLayout extends FrameLayout {
    public final NavigationFragment owner;


    public TouchInterceptLayout(NavigationFragment owner, Context context) {
        super(context);
        this.owner = owner;
    }

    // Clears the search state when a touch starts outside the search views.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
                // Only ACTION_DOWN is tested, so each gesture is judged once, by where it starts.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                        && !NavigationFragment.isPointInsideView(owner.searchInput, ev)
                        && !NavigationFragment.isPointInsideView(owner.compassView2, ev)
                        && !NavigationFragment.isPointInsideView(owner.bottomPanel3, ev)) {
                        // State is cleared only if the input has focus or the panel is visible.
                        // With no search input, nothing is cleared.
                        if (owner.searchInput != null) {
                            if (owner.searchInput.hasFocus()) {
                                owner.clearSearchState();
                            } else if (owner.bottomPanel3 != null && owner.bottomPanel3.getVisibility() == View.VISIBLE) {
                                owner.clearSearchState();
                            }
                        }
                }
                // The event goes on to the children in every case, so the tap still reaches the
                // view beneath it.
                return super.dispatchTouchEvent(ev);
            }
}
