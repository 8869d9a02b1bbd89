/*
 * Draws one centered character for a POI category onto a square icon of the given size. It sets
 * the style, color, typeface, text size and alignment on the caller's Paint in place, and those
 * stay set after the call. The static block fixes NONE and builds a SupplierThreadLocal over a
 * HashMapSupplier.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class PoiIconDrawer {

    public static final int NONE;

    static {
        NONE = 0;
        HashMapSupplier supplier = new HashMapSupplier();
        new SupplierThreadLocal(supplier);
    }

    /**
     * The category must not be null, because a switch on a null String throws
     * NullPointerException. Text size is 57% of size, so 48 px gives about 27.4 px.
     */
    public static void drawPoiIcon(Canvas canvas, Paint p, String category, float size) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        p.setTextSize(size * 0.57f);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = p.getFontMetrics();
        String glyph;
        // Matching is exact and case-sensitive, any other category gets the default glyph, and
        // carwash and laundry share one glyph.
        switch (category) {
            case "restaurant": glyph = "餐"; break;
            case "cafe": glyph = "咖"; break;
            case "bakery": glyph = "焙"; break;
            case "dessert": glyph = "甜"; break;
            case "bar": glyph = "酒"; break;
            case "shop": glyph = "店"; break;
            case "shopping": glyph = "购"; break;
            case "beauty": glyph = "美"; break;
            case "hair": glyph = "发"; break;
            case "fuel": glyph = "油"; break;
            case "parking": glyph = "P"; break;
            case "toilet": glyph = "厕"; break;
            case "repair": glyph = "修"; break;
            case "entertainment": glyph = "娱"; break;
            case "cinema": glyph = "影"; break;
            case "library": glyph = "书"; break;
            case "attraction": glyph = "景"; break;
            case "park": glyph = "园"; break;
            case "hotel": glyph = "宿"; break;
            case "hospital": glyph = "医"; break;
            case "pharmacy": glyph = "药"; break;
            case "gym": glyph = "健"; break;
            case "sport": glyph = "体"; break;
            case "wellness": glyph = "养"; break;
            case "ktv": glyph = "歌"; break;
            case "nightclub": glyph = "舞"; break;
            case "school": glyph = "学"; break;
            case "bank": glyph = "银"; break;
            case "police": glyph = "警"; break;
            case "fire": glyph = "消"; break;
            case "government": glyph = "政"; break;
            case "temple": glyph = "寺"; break;
            case "worship": glyph = "宗"; break;
            case "transit": glyph = "车"; break;
            case "airport": glyph = "航"; break;
            case "train": glyph = "铁"; break;
            case "parcel": glyph = "邮"; break;
            case "company": glyph = "企"; break;
            case "factory": glyph = "厂"; break;
            case "carwash": glyph = "洗"; break;
            case "laundry": glyph = "洗"; break;
            case "village": glyph = "寨"; break;
            case "residential": glyph = "住"; break;
            case "charging": glyph = "电"; break;
            case "night_market": glyph = "市"; break;
            default: glyph = "点"; break;
        }
        // x = size/2 works with CENTER alignment. Since ascent is negative, ascent -20 and descent
        // 5 with size 48 give 24 + 7.5 = 31.5, which centers the text box vertically.
        canvas.drawText(glyph, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, p);
    }

}
