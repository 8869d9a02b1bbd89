// Stand-in for androidx.emoji2.text.FontRequestEmojiCompatConfig (R8 name r_2): field a is its
// metadata loader.
package androidx.emoji2.text;

public class r_2 {
    public final j_2 a;

    public r_2(j_2 metadataLoader) {
        this.a = metadataLoader;
    }
}
