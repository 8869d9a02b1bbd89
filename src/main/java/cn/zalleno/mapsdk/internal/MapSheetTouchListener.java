package cn.zalleno.mapsdk.internal;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Handles touches only in point mode. Otherwise it returns false so the event passes on to other
 * handlers.
 */
public final class MapSheetTouchListener implements View.OnTouchListener {
    public final CollectionPageView panel;
    public float touchStartY;

    public MapSheetTouchListener(CollectionPageView panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        CollectionPageView sheet = this.panel;
        if (!sheet.isPointMode()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getRawY();
            // Consuming DOWN is what makes Android deliver the later UP of the same gesture to
            // this listener.
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A positive dy is a downward drag. Beyond 28 dp down the sheet collapses. Beyond 28
            // dp up it expands, or shows a toast if the position is not confirmed yet. A smaller
            // move counts as a tap, which expands a collapsed sheet once the position is confirmed.
            float dy = event.getRawY() - touchStartY;
            if (dy > sheet.dp(28)) {
                sheet.collapseSheet();
            } else if (dy < -sheet.dp(28)) {
                if (!sheet.confirmed) {
                    Toast.makeText(sheet.getContext(), sheet.localize("\u8bf7\u5148\u786e\u8ba4\u4f4d\u7f6e"), Toast.LENGTH_SHORT).show();
                    return true;
                }
                sheet.expandSheet();
            } else if (!sheet.sheetExpanded && sheet.confirmed) {
                sheet.expandSheet();
            }
        }
        return true;
    }
}
