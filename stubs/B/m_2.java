// Stand-in for androidx.core.view.KeyEventDispatcher.Component (R8 name B.m_2): b(event) is
// superDispatchKeyEvent.
package B;

import android.view.KeyEvent;

public interface m_2 {
    boolean b(KeyEvent event);
}
