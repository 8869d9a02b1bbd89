// Stand-in for androidx.emoji2.text.EmojiCompat.MetadataRepoLoader (R8 name j_2): J(callback) is
// load(callback); app.compat2.CompatUtil plays the loader callback.
package androidx.emoji2.text;

import app.compat2.CompatUtil;

public interface j_2 {
    void J(CompatUtil callback);
}
