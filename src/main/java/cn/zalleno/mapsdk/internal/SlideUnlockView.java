/*
 * Draws a pill-shaped slide-to-unlock track and runs the supplied callback when the thumb is
 * dragged near the right end. onTouchEvent sets thumbOffset and dragging, and onDraw reads them to
 * place the thumb, so each change is followed by invalidate(). Accessibility services get a click
 * action that runs the same callback. All sizes scale with screen density through dpToPx.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class SlideUnlockView extends View {
    public final Runnable onUnlock;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public float thumbOffset;
    public boolean dragging;
    public float touchStartX;

    public SlideUnlockView(ScopedContext context, app.navigation2.ViewAction onUnlock) {
        super(context);
        this.onUnlock = onUnlock;
        setContentDescription(MapRouteUtils.localize(context, "向右滑动，解锁操作"));
        setFocusable(true);
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        int width = getWidth();
        int height = getHeight();
        float padding = dpToPx(4);
        // Track length left for the thumb. For example, width 300, height 60 and density 1 give
        // 300 - 60 - 8 = 232 px. The floor of 1 keeps the unlock threshold positive.
        float maxOffset = Math.max(1f, width - height - padding * 2);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dragging only starts when the touch lands on the thumb.
                dragging = event.getX() <= height + padding * 2;
                touchStartX = event.getX();
                // Stops a scrolling parent from taking over the horizontal drag, and returning
                // true keeps the rest of the gesture coming here.
                if (dragging) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The offset follows the finger from the down point, clamped to the range 0 to
                    // maxOffset.
                    thumbOffset = Math.max(0, Math.min(maxOffset, event.getX() - touchStartX));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Unlocking needs at least 88% of the track, for example 204.16 of 232 px.
                boolean unlock = dragging && thumbOffset >= maxOffset * 0.88f;
                dragging = false;
                // The thumb snaps back before the callback runs, whether or not it unlocks.
                thumbOffset = 0;
                invalidate();
                if (unlock) {
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                    onUnlock.run();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                thumbOffset = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, getContentDescription()));
    }

    /**
     * Lets accessibility users unlock with a single click instead of a drag.
     */
    @Override public final boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            onUnlock.run(); return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        paint.setColor(0xffedf2f7);
        canvas.drawRoundRect(dpToPx(2), dpToPx(2), getWidth() - dpToPx(2), getHeight() - dpToPx(2), radius, radius, paint);
        paint.setColor(0xff61738a);
        paint.setTextSize(dpToPx(13));
        paint.setTextAlign(Paint.Align.CENTER);
        String label = MapRouteUtils.localize(getContext(), "向右滑动，解锁操作");
        float maxTextWidth = getWidth() - radius * 2f - dpToPx(20);
        // Shrinks the font 1 px at a time until the label fits, stopping at 9dp; setTextSize above
        // resets it to 13dp every frame.
        while (paint.measureText(label) > maxTextWidth && paint.getTextSize() > dpToPx(9)) {
            paint.setTextSize(paint.getTextSize() - 1f);
        }
        // Centers the label between the thumb area and the right edge, nudged 4dp left. Because
        // ascent is negative, this baseline centers the text vertically.
        canvas.drawText(label, (getWidth() + radius * 2f) / 2f - dpToPx(4), (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        paint.setColor(0xff1268e5);
        // The thumb is inset 4dp, spans the height minus 8dp, and moves right by thumbOffset.
        float left = dpToPx(4) + thumbOffset;
        canvas.drawRoundRect(left, dpToPx(4), left + radius * 2f - dpToPx(8), getHeight() - dpToPx(4), radius, radius, paint);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Horizontal center of the thumb, around which a right-pointing chevron 12dp tall is
        // drawn.
        float cx = left + radius - dpToPx(4);
        Path arrow = new Path();
        arrow.moveTo(cx - dpToPx(4), radius - dpToPx(6));
        arrow.lineTo(cx + dpToPx(2), radius);
        arrow.lineTo(cx - dpToPx(4), radius + dpToPx(6));
        canvas.drawPath(arrow, paint);
        // Restores fill so the shared paint does not draw the next frame's shapes as outlines.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * For example, 4dp is 8 px at density 2.
     */
    public final float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
