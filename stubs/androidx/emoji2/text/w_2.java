// Stand-in for androidx.emoji2.text.EmojiSpan (R8 name w_2): the span that marks one emoji in a
// text (a is its metadata). Without the emoji font it measures and draws the covered text with the
// text's own paint.
package androidx.emoji2.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class w_2 extends ReplacementSpan {
    public final v_2 a;

    public w_2(v_2 metadata) {
        this.a = metadata;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) paint.getFontMetricsInt(fm);
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }
}
