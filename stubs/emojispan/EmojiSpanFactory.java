// Stand-in for androidx.emoji2.text.EmojiCompat.SpanFactory (renamed emojispan.EmojiSpanFactory):
// the factory of emoji spans; MarkerArt only keeps a reference to it.
package emojispan;

public interface EmojiSpanFactory {
}
