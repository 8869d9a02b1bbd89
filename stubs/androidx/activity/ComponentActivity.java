// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity): a framework Activity with a
// back-press dispatcher, a() = getOnBackPressedDispatcher(), and the activity-result launchers
// waiting for a result (launchers, by request code). Fragments (androidx.fragment.app stand-ins)
// are hosted by activities of this type.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultLauncher;

public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(() -> ComponentActivity.super.onBackPressed());

    public final SparseArray<ActivityResultLauncher> launchers = new SparseArray<>();

    public final OnBackPressedDispatcher a() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultLauncher launcher = launchers.get(requestCode);
        if (launcher == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        launchers.remove(requestCode);
        launcher.deliver(resultCode, data);
    }
}
