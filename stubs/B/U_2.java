// Stand-in for androidx.core.view.ViewCompat (R8 name B.U_2); a is its map of views to their
// property animators.
package B;

import java.util.WeakHashMap;

public final class U_2 {
    public static final WeakHashMap a = new WeakHashMap();

    private U_2() {
    }
}
