// Stand-in for androidx.emoji2.text.DefaultGlyphChecker (R8 name d_2): field a is the paint that
// tests glyphs, b a per-thread StringBuilder for the text under test.
package androidx.emoji2.text;

import android.text.TextPaint;

public class d_2 implements g_2 {
    public static final ThreadLocal<StringBuilder> b = new ThreadLocal<>();
    public TextPaint a;
}
