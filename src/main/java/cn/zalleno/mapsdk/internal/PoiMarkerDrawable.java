/*
 * Draws one of two marker styles, chosen by constructor. The first is a category disk whose fill
 * color comes from the category string and whose icon PoiIconDrawer draws. The second is a stroked
 * line icon defined on a 24-unit grid and scaled to the bounds. The kind field picks the branch in
 * draw, setAlpha and setColorFilter, and payload holds the String or Path that branch needs.
 * applyIconToButton puts the line icon, sized by screen density, at the start of a button without
 * text.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import app.map.NavigationSdkInitializer;

public final class PoiMarkerDrawable extends Drawable {
    /**
     * 0 for the category marker; any other value takes the line-icon branches.
     */
    public final  int kind;
    public final  Paint paint;
    /**
     * A String category when kind is 0, a Path otherwise; the casts in draw rely on this pairing.
     */
    public final  Object payload;

    public PoiMarkerDrawable(final String kind) {
        this.kind = 0;
        this.payload = kind;
        // Flag 3 is anti-aliasing plus bitmap filtering; the color is set later, in draw, per
        // category.
        this.paint = new Paint(3);
    }

    /**
     * Builds four corner brackets near the 3 and 21 edges of the 24-unit grid, each two 5-unit
     * strokes, plus a three-point polyline inside them. The 1.8 stroke width is in grid units, so
     * it scales with the bounds.
     */
    public PoiMarkerDrawable(final int color) {
        this.kind = 1;
        this.paint = new Paint(1);
        this.payload = new Path();
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(1.8f);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        ((Path)this.payload).moveTo(8.0f, 3.0f);
        ((Path)this.payload).lineTo(3.0f, 3.0f);
        ((Path)this.payload).lineTo(3.0f, 8.0f);
        ((Path)this.payload).moveTo(16.0f, 3.0f);
        ((Path)this.payload).lineTo(21.0f, 3.0f);
        ((Path)this.payload).lineTo(21.0f, 8.0f);
        ((Path)this.payload).moveTo(3.0f, 16.0f);
        ((Path)this.payload).lineTo(3.0f, 21.0f);
        ((Path)this.payload).lineTo(8.0f, 21.0f);
        ((Path)this.payload).moveTo(16.0f, 21.0f);
        ((Path)this.payload).lineTo(21.0f, 21.0f);
        ((Path)this.payload).lineTo(21.0f, 16.0f);
        ((Path)this.payload).moveTo(8.0f, 15.0f);
        ((Path)this.payload).lineTo(11.0f, 9.0f);
        ((Path)this.payload).lineTo(16.0f, 13.0f);
    }

    /**
     * With density 2 the icon is 44 px square and the side padding is 26 px. The text is cleared,
     * so the button shows only the drawable at its start edge.
     */
    public static void applyIconToButton(final Button button, final int color) {
        final float density = button.getResources().getDisplayMetrics().density;
        NavigationSdkInitializer.ensureInitialized(button.getContext());
        final Drawable drawable = (Drawable)new PoiMarkerDrawable(color);
        final int size = Math.round(22.0f * density);
        final int padding = Math.round(13.0f * density);
        // Compound drawables are drawn at their own bounds, so these must be set before the
        // drawable is attached.
        drawable.setBounds(0, 0, size, size);
        button.setText((CharSequence)"");
        button.setPadding(padding, 0, padding, 0);
        button.setCompoundDrawablePadding(0);
        button.setCompoundDrawablesRelative(drawable, (Drawable)null, (Drawable)null, (Drawable)null);
    }

    @Override
    public void draw(final Canvas canvas) {
        final Paint p = this.paint;
        switch (this.kind) {
            default: {
                final int saved = canvas.save();
                // Translating and then scaling maps the 24-unit grid onto the bounds: 48 px bounds
                // give a scale of 2. restoreToCount undoes both.
                canvas.translate((float)this.getBounds().left, (float)this.getBounds().top);
                canvas.scale(this.getBounds().width() / 24.0f, this.getBounds().height() / 24.0f);
                canvas.drawPath((Path)this.payload, p);
                canvas.restoreToCount(saved);
                return;
            }
            case 0: {
                final String kind = (String)this.payload;
                final Rect bounds = this.getBounds();
                final int alpha = p.getAlpha();
                // setColor below replaces the paint's alpha with the opaque color's. The caller's
                // alpha is therefore captured here, applied through an offscreen layer, and
                // written back to the paint after restore.
                canvas.saveLayerAlpha((float)bounds.left, (float)bounds.top, (float)bounds.right, (float)bounds.bottom, alpha);
                canvas.translate((float)bounds.left, (float)bounds.top);
                p.setStyle(Paint.Style.FILL);
                // school and parking keep this initial value, while categories not listed fall to
                // the default branch's value.
                String s = "#2563eb";
                switch (kind) {
                    case "restaurant":{
                        s = "#f97316";
                        break;
                    }
                    case "pharmacy":
                    case "charging":{
                        s = "#16a34a";
                        break;
                    }
                    case "bakery":
                    case "night_market":{
                        s = "#d97706";
                        break;
                    }
                    case "beauty":{
                        s = "#ec4899";
                        break;
                    }
                    case "cinema":
                    case "library":
                    case "government":
                    case "nightclub":{
                        s = "#7c3aed";
                        break;
                    }
                    case "transit":
                    case "airport":
                    case "toilet":
                    case "gym":
                    case "train":{
                        s = "#0284c7";
                        break;
                    }
                    case "parcel":
                    case "temple":
                    case "worship":{
                        s = "#b45309";
                        break;
                    }
                    case "police":{
                        s = "#1d4ed8";
                        break;
                    }
                    case "school":
                    case "parking":{
                        break;
                    }
                    case "wellness":{
                        s = "#0d9488";
                        break;
                    }
                    case "shopping":
                    case "ktv":
                    case "dessert":{
                        s = "#db2777";
                        break;
                    }
                    case "hospital":{
                        s = "#e53935";
                        break;
                    }
                    case "laundry":
                    case "sport":
                    case "carwash":{
                        s = "#0891b2";
                        break;
                    }
                    case "bar":{
                        s = "#9333ea";
                        break;
                    }
                    case "bank":{
                        s = "#b7791f";
                        break;
                    }
                    case "cafe":{
                        s = "#92400e";
                        break;
                    }
                    case "fire":{
                        s = "#dc2626";
                        break;
                    }
                    case "fuel":
                    case "company":{
                        s = "#475569";
                        break;
                    }
                    case "hair":{
                        s = "#8b5cf6";
                        break;
                    }
                    case "park":{
                        s = "#15803d";
                        break;
                    }
                    case "shop":{
                        s = "#ea580c";
                        break;
                    }
                    case "hotel":{
                        s = "#0f766e";
                        break;
                    }
                    case "attraction":{
                        s = "#059669";
                        break;
                    }
                    case "village":{
                        s = "#4d7c0f";
                        break;
                    }
                    case "entertainment":{
                        s = "#c026d3";
                        break;
                    }
                    case "residential":{
                        s = "#6366f1";
                        break;
                    }
                    default:{
                        s = "#64748b";
                        break;
                    }

                }
                p.setColor(Color.parseColor(s));
                // The radius is 46% of the width around the center, e.g. 18.4 px for 40 px bounds.
                canvas.drawCircle(bounds.width() / 2.0f, bounds.height() / 2.0f, bounds.width() * 0.46f, p);
                PoiIconDrawer.drawPoiIcon(canvas, p, kind, bounds.width());
                // Pops the layer, compositing it at the saved alpha, and also undoes the
                // translate.
                canvas.restore();
                p.setAlpha(alpha);
            }
        }
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    @Override
    public void setAlpha(final int alpha) {
        // Only the line icon invalidates itself; the category marker uses the new alpha at its
        // next draw.
        switch (this.kind) {
            default: {
                this.paint.setAlpha(alpha);
                this.invalidateSelf();
                return;
            }
            case 0: {
                this.paint.setAlpha(alpha);
            }
        }
    }

    @Override
    public void setColorFilter(final ColorFilter filter) {
        // Same split as setAlpha: only the line icon requests a redraw.
        switch (this.kind) {
            default: {
                this.paint.setColorFilter(filter);
                this.invalidateSelf();
                return;
            }
            case 0: {
                this.paint.setColorFilter(filter);
            }
        }
    }
}
