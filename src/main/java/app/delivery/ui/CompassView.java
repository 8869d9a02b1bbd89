/*
 * Draws a round bearing badge: a translucent tinted outer disk, a white inner disk, and an arrow
 * turned by bearing. When no finite bearing is set, a dot replaces the arrow. The view starts
 * invisible and hidden from accessibility. onDraw reads bearing and arrowColor each time it runs.
 */
package app.delivery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class CompassView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path arrowPath = new Path();
    /**
     * NaN is the "no bearing" state, so a dot is drawn until a finite value is assigned.
     */
    public float bearing = Float.NaN;
    public int arrowColor = 0xff1268e5;

    public CompassView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(INVISIBLE);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing fits the square formed by the smaller side, anchored at the top-left, so a
        // non-square view leaves the rest empty.
        float size = Math.min(getWidth(), getHeight());
        float center = size / 2f;
        // Keeps the RGB of arrowColor and sets its alpha to 0x26. For example, 0xff1268e5 becomes
        // 0x261268e5.
        paint.setColor((arrowColor & 0x00ffffff) | 0x26000000);
        canvas.drawCircle(center, center, size * 0.49f, paint);
        paint.setColor(0xffffffff);
        canvas.drawCircle(center, center, size * 0.36f, paint);
        paint.setColor(arrowColor);
        // Without a valid bearing only a dot is drawn
        if (Float.isInfinite(bearing) || Float.isNaN(bearing)) {
            canvas.drawCircle(center, center, size * 0.25f, paint);
            return;
        }
        // save and restore keep the rotation from affecting later drawing. At bearing 0 the arrow
        // tip points up at 0.19 of the size, and the tail notch sits at 0.63.
        canvas.save();
        canvas.rotate(bearing, center, center);
        arrowPath.reset();
        arrowPath.moveTo(center, size * 0.19f);
        arrowPath.lineTo(size * 0.73f, size * 0.75f);
        arrowPath.lineTo(center, size * 0.63f);
        arrowPath.lineTo(size * 0.27f, size * 0.75f);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
        canvas.restore();
    }
}
