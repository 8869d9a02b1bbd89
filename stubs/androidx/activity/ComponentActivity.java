// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity): a framework Activity with a
// back-press dispatcher, a() = getOnBackPressedDispatcher(). Fragments (androidx.fragment.app
// stand-ins) are hosted by activities of this type.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(() -> ComponentActivity.super.onBackPressed());

    public final OnBackPressedDispatcher a() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
