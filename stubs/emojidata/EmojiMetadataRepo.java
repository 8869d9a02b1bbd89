// Stand-in for androidx.emoji2.text.MetadataRepo (renamed emojidata.EmojiMetadataRepo): the root of
// the emoji code point trie that the processor walks.
package emojidata;

import androidx.emoji2.text.s_2;

public final class EmojiMetadataRepo {
    public final s_2 rootNode = new s_2();
}
