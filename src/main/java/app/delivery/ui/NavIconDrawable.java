/*
 * Draws stroked line icons for map controls and turn maneuvers. The constructor converts the dp
 * size to pixels and sets up a round-capped stroke paint. It then builds the chosen type's shape
 * into one shared Path in grid units from 0 to 24, and sets the bounds to the pixel size. draw
 * scales that grid to the bounds and mirrors the left-hand maneuvers, so each left and right pair
 * shares one path. attachTo places a new icon at the start of a TextView's text.
 */
package app.delivery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import app.map.NavigationSdkInitializer;

import java.util.Locale;

// Vector line icons on a 24×24 grid, scaled to [size].
public final class NavIconDrawable extends Drawable {
    public final int size;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public NavIconType type;

    public NavIconDrawable(Context context, NavIconType type, int color, int sizeDp) {
        // Pixel edge length, rounded; for example, 24dp at density 2.75 gives 66px.
        size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Given in grid units: draw scales the canvas before stroking, so with 66px bounds the 1.8
        // stroke comes out about 4.95px wide.
        paint.setStrokeWidth(1.8F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setType(context, type);
        // setCompoundDrawablesRelative uses the bounds a drawable already has, so they are set
        // here, and CompoundDrawableButton reads this width when centering.
        setBounds(0, 0, size, size);
    }

    private void setType(Context context, NavIconType value) {
        // type starts as null, so the constructor's call builds the path unless value is null, in
        // which case it returns here and the icon stays empty.
        if (type == value) return;
        type = value;
        switch (value) {
            case LOCATION: case OVERVIEW: case EXIT: case CLOSE: case REFRESH: case PLUS: case MINUS:
            case PIN: case CLOCK: case WAIT: case ROUTE: case ARRIVED:
                break;
            default: // the lowercase name of a maneuver is computed but not used
                value.name().toLowerCase(Locale.ROOT);
                break;
        }
        NavigationSdkInitializer.ensureInitialized(context);
        // Clears the previous type's contours so a new shape is not drawn on top of the old one.
        path.rewind();
        switch (value) {
            // Ring plus cardinal ticks; LOCATION adds a center dot, WAIT clock hands
            case LOCATION:
            case WAIT:
                // The ring spans 6 to 18 on each axis, leaving a one-unit gap before the ticks at
                // 2 to 5 and 19 to 22.
                path.addCircle(12, 12, 6, Path.Direction.CW);
                addLine(12, 2, 12, 5);
                addLine(12, 19, 12, 22);
                addLine(2, 12, 5, 12);
                addLine(19, 12, 22, 12);
                if (value == NavIconType.LOCATION) {
                    path.addCircle(12, 12, 2, Path.Direction.CW);
                } else {
                    addLine(12, 8, 12, 12);
                    addLine(12, 12, 15, 14);
                }
                break;

            case OVERVIEW: // 4 corners
                path.moveTo(8, 3); path.lineTo(3, 3); path.lineTo(3, 8);
                path.moveTo(16, 3); path.lineTo(21, 3); path.lineTo(21, 8);
                path.moveTo(3, 16); path.lineTo(3, 21); path.lineTo(8, 21);
                path.moveTo(16, 21); path.lineTo(21, 21); path.lineTo(21, 16);
                addLine(8, 15, 11, 9); addLine(11, 9, 16, 13); // route inside
                break;

            case EXIT:
                path.moveTo(10, 4); path.lineTo(4, 4); path.lineTo(4, 20); path.lineTo(10, 20);
                addLine(10, 12, 21, 12);
                path.moveTo(17, 8); path.lineTo(21, 12); path.lineTo(17, 16);
                break;

            case CLOSE:
                addLine(6, 6, 18, 18); addLine(6, 18, 18, 6);
                break;

            case REFRESH:
                // Each arc's arrowhead sits at the arc's starting point: the upper one at 20,10
                // and the lower one at 4,14.
                path.moveTo(20, 10); path.cubicTo(18, 2, 7, 2, 4, 9);
                path.moveTo(16, 10); path.lineTo(20, 10); path.lineTo(20, 6);
                path.moveTo(4, 14); path.cubicTo(6, 22, 17, 22, 20, 15);
                path.moveTo(8, 14); path.lineTo(4, 14); path.lineTo(4, 18);
                break;

            case PLUS: addLine(12, 5, 12, 19); // falls through: the plus is the minus with a vertical stroke
            case MINUS: addLine(5, 12, 19, 12);
                break;

            case PIN: // marker
                path.moveTo(12, 22);
                path.cubicTo(9, 18, 4, 14, 4, 9);
                // The control points at y = -1 lie above the grid, but the curve's midpoint is at
                // 0.125·9 + 0.75·(-1) + 0.125·9 = 1.5, which is inside it.
                path.cubicTo(4, -1, 20, -1, 20, 9);
                path.cubicTo(20, 14, 15, 18, 12, 22);
                path.addCircle(12, 9, 2.5F, Path.Direction.CW);
                break;

            case CLOCK:
                path.addCircle(12, 12, 9, Path.Direction.CW);
                addLine(12, 6, 12, 12); addLine(12, 12, 16, 14);
                break;

            case ROUTE: // two stops and path
                path.addCircle(5, 18, 2, Path.Direction.CW);
                path.addCircle(19, 6, 2, Path.Direction.CW);
                path.moveTo(7, 18); path.lineTo(16, 18); path.cubicTo(22, 18, 22, 12, 16, 12);
                path.lineTo(8, 12); path.cubicTo(2, 12, 2, 6, 8, 6); path.lineTo(17, 6);
                break;

            case ARRIVED: // finish flag
                addLine(6, 22, 6, 3);
                path.moveTo(6, 3); path.lineTo(20, 3); path.lineTo(17, 8); path.lineTo(20, 13); path.lineTo(6, 13);
                break;

            case STRAIGHT:
                addLine(12, 21, 12, 3);
                path.moveTo(5, 10); path.lineTo(12, 3); path.lineTo(19, 10);
                break;

            case LEFT:
            case RIGHT: // the left version is mirrored in [draw]
                // Right turn: a stem rising at x = 7, a quadratic corner to 12,7, then a
                // horizontal run that ends in the arrowhead at 21,7.
                path.moveTo(7, 21); path.lineTo(7, 12); path.quadTo(7, 7, 12, 7); path.lineTo(21, 7);
                path.moveTo(16, 2); path.lineTo(21, 7); path.lineTo(16, 12);
                break;

            case UTURN:
                path.moveTo(18, 21); path.lineTo(18, 8); path.cubicTo(18, 0, 6, 0, 6, 8); path.lineTo(6, 16);
                path.moveTo(2, 12); path.lineTo(6, 16); path.lineTo(10, 12);
                break;

            case FORK_LEFT:
            case FORK_RIGHT: // the left version is mirrored in [draw]
                path.moveTo(7, 21); path.lineTo(7, 15); path.lineTo(20, 3);
                path.moveTo(12, 3); path.lineTo(20, 3); path.lineTo(20, 11);
                break;

            case BEND_LEFT:
            case BEND_RIGHT: // the left version is mirrored in [draw]
                path.moveTo(5, 21); path.cubicTo(5, 10, 10, 5, 20, 5);
                path.moveTo(15, 1); path.lineTo(20, 5); path.lineTo(16, 11);
                break;

            case REAR_LEFT: // the left version is mirrored in [draw]
            case REAR_RIGHT:
                path.moveTo(5, 21); path.lineTo(5, 9); path.cubicTo(5, 2, 14, 2, 16, 9); path.lineTo(20, 18);
                path.moveTo(13, 15); path.lineTo(20, 18); path.lineTo(22, 11);
                break;

            // A constant without a case leaves the rewound path empty, so nothing is drawn.
            default:
                break;
        }
        // Asks the drawable's callback for a redraw if one is set; inside the constructor none is
        // set yet.
        invalidateSelf();
    }

    /**
     * Each call starts a new contour with moveTo, so separate strokes are never joined to each
     * other.
     */
    public final void addLine(float startX, float startY, float endX, float endY) {
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds; 66px bounds give a factor of 2.75.
        canvas.scale(getBounds().width() / 24F, getBounds().height() / 24F);
        if (type == NavIconType.LEFT || type == NavIconType.REAR_LEFT || type == NavIconType.FORK_LEFT || type == NavIconType.BEND_LEFT) {
            // After these two steps, grid x is drawn at 24 - x, so an arrow tip at x = 21 lands at
            // x = 3.
            canvas.translate(24F, 0F); // the left versions are the right ones, mirrored horizontally
            canvas.scale(-1F, 1F);
        }
        canvas.drawPath(path, paint);
        // Restores the caller's matrix so the translation, scale and mirror do not carry over into
        // later drawing.
        canvas.restoreToCount(save);
    }

    /**
     * Alpha is set on the paint, which replaces the alpha of the color passed to the constructor.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Only the strokes are painted, and the rest of the bounds stays clear.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    /** Adds an icon drawable in caller-provided [color and size] as compound drawable at the start of the text. */
    public static void attachTo(TextView view, NavIconType type, int color, int sizeDp) {
        // The icon goes in the relative start slot: left of the text in left-to-right layouts and
        // right of it in right-to-left ones.
        view.setCompoundDrawablesRelative(
                new NavIconDrawable(view.getContext(), type, color, sizeDp), null, null, null);
        view.setCompoundDrawablePadding(Math.round(5 * view.getResources().getDisplayMetrics().density));
    }
}
