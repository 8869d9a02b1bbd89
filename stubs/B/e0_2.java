// Stand-in for androidx.core.view.ViewPropertyAnimatorListenerAdapter (R8 name B.e0_2): a listener
// whose callbacks do nothing until overridden.
package B;

import android.view.View;

public class e0_2 {
    public void onAnimationStart(View view) {
    }

    public void onAnimationEnd(View view) {
    }

    public void onAnimationCancel(View view) {
    }
}
