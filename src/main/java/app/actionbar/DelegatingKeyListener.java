/*
 * Forwards each key event received through b to the ThemedDialog's k and returns its result.
 */
package app.actionbar;

import android.view.KeyEvent;

import B.m_2;

public final class DelegatingKeyListener implements m_2 {
    public final ThemedDialog delegate;

    public DelegatingKeyListener(ThemedDialog delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean b(KeyEvent event) {
        return delegate.k(event);
    }
}
