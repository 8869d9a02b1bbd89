// Stand-in for androidx.core.view.KeyEventDispatcher.Component (renamed app.data.KeyEventInterceptor):
// dispatchKey(event) is superDispatchKeyEvent, the component's own key handling.
package app.data;

import android.view.KeyEvent;

public interface KeyEventInterceptor {
    boolean dispatchKey(KeyEvent event);
}
