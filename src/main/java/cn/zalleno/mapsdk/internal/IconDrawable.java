/*
 * Draws a line icon picked by name, with shapes laid out on a 24×24 grid that draw scales to the
 * current bounds. All strokes share one Paint, so setTint, setAlpha and setColorFilter each change
 * that paint and then invalidate. drawPolyline turns coordinate pairs into one stroked path. The
 * intrinsic width and height both report the size given to the constructor.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// 按名称在 24×24 网格上以描边方式绘制的线条图标。
public final class IconDrawable extends Drawable {

    public final String iconName;
    public final int size;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconDrawable(String iconName, int color, int sizePx) {
        this.iconName = iconName;
        this.size = sizePx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the canvas, so at 48 px bounds a stroke is
        // 3.4 px wide.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        float scale = bounds.width() / 24f;
        // X and Y scale separately, so non-square bounds stretch the icon. With 48 px wide bounds
        // the scale is 2, and grid x 12 lands 24 px right of bounds.left.
        canvas.scale(scale, bounds.height() / 24f);
        // A null iconName throws NullPointerException here, and an unknown name reaches default
        // and draws nothing.
        switch (iconName) {
            case "pin":
                canvas.drawCircle(12f, 9f, 2.5f, paint);
                Path pin = new Path();
                // Teardrop outline: down from (19,9) to the tip at (12,21), up to (5,9), then over
                // the top through control points at y=0 back to the start.
                pin.moveTo(19f, 9f);
                pin.cubicTo(19f, 14f, 12f, 21f, 12f, 21f);
                pin.cubicTo(12f, 21f, 5f, 14f, 5f, 9f);
                pin.cubicTo(5f, 0f, 19f, 0f, 19f, 9f);
                canvas.drawPath(pin, paint);
                break;
            case "local":
                drawPolyline(canvas, 3, 8, 3, 19, 21, 19, 21, 7, 12, 7, 9, 4, 3, 4, 3, 8);
                break;
            case "route":
                canvas.drawCircle(5f, 18f, 2.5f, paint);
                canvas.drawCircle(19f, 6f, 2.5f, paint);
                Path route = new Path();
                // The line starts at y=15.5 and ends at 8.5, which are the ring edges at 18-2.5
                // and 6+2.5, so it meets both circles without crossing them.
                route.moveTo(5f, 15.5f);
                route.lineTo(5f, 8f);
                route.cubicTo(5f, 2f, 14f, 3f, 14f, 8f);
                route.lineTo(14f, 16f);
                route.cubicTo(14f, 22f, 19f, 21f, 19f, 8.5f);
                canvas.drawPath(route, paint);
                break;
            case "edit":
                drawPolyline(canvas, 14, 5, 18, 9);
                drawPolyline(canvas, 5, 19, 6, 14, 16, 4, 20, 8, 10, 18, 5, 19);
                break;
            case "search":
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                // The ring edge on this diagonal sits near 10.5 + 6.5/√2 ≈ 15.1, so the handle
                // starts just outside it.
                drawPolyline(canvas, 15.5f, 15.5f, 21f, 21f);
                break;
            case "layers":
                drawPolyline(canvas, 3, 8, 12, 3, 21, 8, 12, 13, 3, 8);
                drawPolyline(canvas, 3, 12, 12, 17, 21, 12);
                drawPolyline(canvas, 3, 16, 12, 21, 21, 16);
                break;
            case "building":
                canvas.drawRoundRect(5f, 3f, 16f, 21f, 1.5f, 1.5f, paint);
                drawPolyline(canvas, 16, 9, 20, 9, 20, 21, 4, 21);
                drawPolyline(canvas, 9, 7, 12, 7);
                drawPolyline(canvas, 9, 11, 12, 11);
                drawPolyline(canvas, 9, 15, 12, 15);
                drawPolyline(canvas, 10, 21, 10, 18);
                break;
            case "records":
                canvas.drawRoundRect(5f, 3f, 19f, 21f, 3f, 3f, paint);
                drawPolyline(canvas, 9, 8, 15, 8);
                drawPolyline(canvas, 9, 12, 15, 12);
                drawPolyline(canvas, 9, 16, 12, 16);
                break;
            case "camera":
                drawPolyline(canvas, 3, 7, 7, 7, 9, 4, 15, 4, 17, 7, 21, 7, 21, 20, 3, 20, 3, 7);
                canvas.drawCircle(12f, 13f, 4f, paint);
                break;
            case "account":
                // Each row's line stops at its circle's edges: the circle at x=9 with radius 2
                // spans x from 7 to 11.
                drawPolyline(canvas, 4, 7, 7, 7);
                canvas.drawCircle(9f, 7f, 2f, paint);
                drawPolyline(canvas, 11, 7, 20, 7);
                drawPolyline(canvas, 4, 17, 13, 17);
                canvas.drawCircle(15f, 17f, 2f, paint);
                drawPolyline(canvas, 17, 17, 20, 17);
                break;
            case "refresh":
                Path refresh = new Path();
                // The sweep runs clockwise from 45° to 330°, which leaves a 75° gap on the right,
                // and the arrowhead sits at the arc's upper-right end.
                refresh.addArc(4f, 4f, 20f, 20f, 45f, 285f);
                canvas.drawPath(refresh, paint);
                drawPolyline(canvas, 20, 5, 20, 10, 15, 10);
                break;
            case "left":
                drawPolyline(canvas, 15, 6, 9, 12, 15, 18);
                break;
            case "right":
                drawPolyline(canvas, 9, 6, 15, 12, 9, 18);
                break;
            case "down":
                drawPolyline(canvas, 7, 10, 12, 15, 17, 10);
                break;
            case "close":
                drawPolyline(canvas, 7, 7, 17, 17);
                drawPolyline(canvas, 17, 7, 7, 17);
                break;
            default:
                break;
        }
        canvas.restore();
    }

    // 依次连接 (x, y) 坐标对并描边。
    public void drawPolyline(Canvas canvas, float... points) {
        Path path = new Path();
        // Needs an even count of at least two values. Fewer throw ArrayIndexOutOfBoundsException
        // here, and an odd count throws at points[i + 1].
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // A later setTint replaces the whole ARGB color, which discards this alpha.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setTint(int color) {
        // Writes straight to the paint instead of keeping a separate tint, so the last setTint
        // call wins.
        paint.setColor(color);
        invalidateSelf();
    }
}
