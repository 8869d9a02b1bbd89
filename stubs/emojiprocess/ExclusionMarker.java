// Stand-in for androidx.emoji2.text.EmojiProcessor.MarkExclusionCallback (renamed
// emojiprocess.ExclusionMarker): marks the metadata of the one emoji sequence equal to the excluded
// text, then stops the walk.
package emojiprocess;

import androidx.emoji2.text.o_2;
import androidx.emoji2.text.v_2;

public final class ExclusionMarker implements o_2 {
    public final String exclusion;
    public final int kind;

    public ExclusionMarker(String exclusion, int kind) {
        this.exclusion = exclusion;
        this.kind = kind;
    }

    @Override
    public boolean m(CharSequence text, int start, int end, v_2 metadata) {
        if (!text.subSequence(start, end).toString().equals(exclusion)) return true;
        // Bit 4 is the exclusion flag; the two glyph-check bits are kept.
        metadata.c = (metadata.c & 3) | 4;
        return false;
    }

    @Override
    public Object g() {
        return this;
    }
}
