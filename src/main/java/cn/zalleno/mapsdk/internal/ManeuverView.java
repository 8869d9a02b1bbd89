/*
 * TextView that draws a stroked maneuver icon in place of its text: onDraw never calls the
 * superclass, so only the icon appears. The text selects the shape, with ◎, …, ↶, the two turn
 * arrows and four diagonal arrows each getting their own drawing, and any other text drawing the
 * straight arrow. The stroke takes the current text color on every draw, so setTextColor recolors
 * the icon.
 */
package cn.zalleno.mapsdk.internal;

import app.map.NavigationSdkInitializer;

public final class ManeuverView extends android.widget.TextView {
    /**
     * Shared stroke paint. Its 2.6 width is in units of the 24-unit icon grid, so the line
     * thickness scales with the icon.
     */
    public final android.graphics.Paint strokePaint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG
    );
    public String lastText;

    public ManeuverView(android.content.Context context) {
        super(context);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.6f);
        strokePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(android.graphics.Canvas canvas) {
        // The icon takes 64% of the view's smaller side. For a 100x60 px view that gives 38.4 px,
        // offset by (30.8, 10.8) and scaled 1.6 from the grid. A view with zero size draws
        // nothing.
        float iconSize = Math.min(getWidth(), getHeight()) * 0.64f;
        if (iconSize <= 0f) {
            return;
        }
        String symbol = getText().toString();
        // The symbol lookup and the NavigationSdkInitializer call run only when the text differs
        // from the previous draw, not on every frame.
        if (!symbol.equals(lastText)) {
            lastText = symbol;
            String assetName;
            switch (symbol) {
                case "↰":
                    assetName = "left";
                    break;
                case "↱":
                    assetName = "right";
                    break;
                case "↶":
                    assetName = "uturn";
                    break;
                case "↖":
                    assetName = "bend_left";
                    break;
                case "↗":
                    assetName = "bend_right";
                    break;
                case "↙":
                    assetName = "rear_left";
                    break;
                case "↘":
                    assetName = "rear_right";
                    break;
                case "◎":
                    assetName = "arrived";
                    break;
                case "…":
                    assetName = "wait";
                    break;
                default:
                    assetName = "straight";
                    break;
            }
            "maneuver:".concat(assetName);
            NavigationSdkInitializer.ensureInitialized(getContext());
        }
        // Saved so that every translate, scale, mirror and rotate below is undone by
        // restoreToCount.
        int checkpoint = canvas.save();
        canvas.translate((getWidth() - iconSize) / 2f, (getHeight() - iconSize) / 2f);
        // Icons are drawn on a 24x24 grid
        canvas.scale(iconSize / 24f, iconSize / 24f);
        android.graphics.Paint paint = strokePaint;
        paint.setColor(getCurrentTextColor());
        String value = getText().toString();
        android.graphics.Path path = new android.graphics.Path();
        // Arrival is two concentric circles of radius 8 and 3, drawn directly without the path.
        if ("◎".equals(value)) {
            canvas.drawCircle(12f, 12f, 8f, paint);
            canvas.drawCircle(12f, 12f, 3f, paint);
        } else {
            // Waiting is a clock face with hands running from the centre up to (12,7) and right to
            // (16,12).
            if ("…".equals(value)) {
                canvas.drawCircle(12f, 12f, 8f, paint);
                path.moveTo(12f, 7f);
                path.lineTo(12f, 12f);
                path.lineTo(16f, 12f);
            } else if ("↶".equals(value)) {
                // U-turn: up the right side, a curve over the top, down the left side, ending in a
                // downward arrowhead at (6,15).
                path.moveTo(18f, 21f);
                path.lineTo(18f, 8f);
                path.cubicTo(18f, 1f, 6f, 1f, 6f, 8f);
                path.lineTo(6f, 15f);
                path.moveTo(2f, 11f);
                path.lineTo(6f, 15f);
                path.lineTo(10f, 11f);
            } else if ("↱".equals(value) || "↰".equals(value)) {
                // A left turn is the right-turn shape mirrored across the grid's vertical centre
                // line, by shifting 24 units and then flipping x.
                if ("↰".equals(value)) {
                    canvas.translate(24f, 0f);
                    canvas.scale(-1f, 1f);
                }
                path.moveTo(7f, 21f);
                path.lineTo(7f, 10f);
                path.quadTo(7f, 7f, 10f, 7f);
                path.lineTo(21f, 7f);
                path.moveTo(16f, 2f);
                path.lineTo(21f, 7f);
                path.lineTo(16f, 12f);
            } else {
                // Diagonal arrows reuse the straight arrow rotated about the centre: -45 and 45
                // degrees for the forward bends, -135 and 135 for the rear ones.
                if ("↖".equals(value)) {
                    canvas.rotate(-45f, 12f, 12f);
                } else if ("↗".equals(value)) {
                    canvas.rotate(45f, 12f, 12f);
                } else if ("↘".equals(value)) {
                    canvas.rotate(135f, 12f, 12f);
                } else if ("↙".equals(value)) {
                    canvas.rotate(-135f, 12f, 12f);
                }
                // Straight arrow: a shaft from bottom to top with its head at (12,3).
                path.moveTo(12f, 21f);
                path.lineTo(12f, 3f);
                path.moveTo(5f, 10f);
                path.lineTo(12f, 3f);
                path.lineTo(19f, 10f);
            }
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(checkpoint);
    }
}
