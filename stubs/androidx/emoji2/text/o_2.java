// Stand-in for androidx.emoji2.text.EmojiProcessor.EmojiProcessCallback (R8 name o_2):
// m(text, start, end, metadata) handles one emoji and says whether to go on; g() gives the result.
package androidx.emoji2.text;

public interface o_2 {
    boolean m(CharSequence text, int start, int end, v_2 metadata);

    Object g();
}
