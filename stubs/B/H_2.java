// Stand-in for androidx.core.view.ViewCompat's API 20 helpers (R8 name B.H_2): c(view) is
// requestApplyInsets.
package B;

import android.view.View;

public final class H_2 {
    private H_2() {
    }

    public static void c(View view) {
        view.requestApplyInsets();
    }
}
