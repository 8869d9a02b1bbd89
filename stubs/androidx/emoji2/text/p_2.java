// Stand-in for androidx.emoji2.text.EmojiProcessor.ProcessorSm (R8 name p_2), the state machine
// that walks the emoji trie: a is the state (1 default, 2 walking), c the current node, d the node
// of the last match, e the last code point, f the walk depth. a() resets to the root; b() tells
// whether a single code point match is shown as an emoji.
package androidx.emoji2.text;

import java.util.Arrays;

public class p_2 {
    public int a = 1;
    public final s_2 root;
    public s_2 c;
    public s_2 d;
    public int e;
    public int f;
    public final boolean g;
    public final int[] h;

    public p_2(s_2 root, boolean useEmojiAsDefaultStyle, int[] emojiAsDefaultStyleExceptions) {
        this.root = root;
        this.c = root;
        this.g = useEmojiAsDefaultStyle;
        this.h = emojiAsDefaultStyleExceptions;
    }

    public final int a() {
        a = 1;
        c = root;
        f = 0;
        return 1;
    }

    public final boolean b() {
        // 0xFE0F is the emoji presentation selector.
        if (e == 0xFE0F) return true;
        if (g) {
            if (h == null) return true;
            return Arrays.binarySearch(h, c.b == null ? e : c.b.a) < 0;
        }
        return false;
    }
}
