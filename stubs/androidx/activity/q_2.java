// Stand-in for androidx.activity's API 33 back callback (R8 name q_2): the OnBackInvokedCallback
// that OnBackPressedDispatcher registers with the window's OnBackInvokedDispatcher.
package androidx.activity;

import android.window.OnBackInvokedCallback;

public interface q_2 extends OnBackInvokedCallback {
}
