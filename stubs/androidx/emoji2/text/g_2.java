// Stand-in for androidx.emoji2.text.EmojiCompat.GlyphChecker (R8 name g_2).
package androidx.emoji2.text;

public interface g_2 {
}
