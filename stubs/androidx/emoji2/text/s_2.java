// Stand-in for androidx.emoji2.text.MetadataRepo.Node (R8 name s_2): a node of the emoji code point
// trie; a holds its children by code point, b the emoji that ends here (or null).
package androidx.emoji2.text;

import android.util.SparseArray;

public class s_2 {
    public SparseArray<s_2> a;
    public v_2 b;
}
