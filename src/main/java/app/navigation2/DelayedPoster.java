/*
 * Runs a two-argument callback whose behaviour depends on kind. Kinds 0 and 1 both post a Runnable
 * to the target fragment's UI handler after the given delay in milliseconds. Any other kind adds
 * the first argument to the target set when the second argument is greater than 1. Arguments must
 * match each kind's casts, or a ClassCastException is thrown.
 */
package app.navigation2;

import java.util.Set;
import java.util.function.BiConsumer;

public final class DelayedPoster implements BiConsumer {

    public final int kind;

    public final Object target;

    public DelayedPoster(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object o1, Object o2) {
        switch (kind) {

            case 0:
                Runnable action = (Runnable) o1;
                Long delayMillis = (Long) o2;
                NavigationFragment fragment = (NavigationFragment) target;
                fragment.uiHandler.postDelayed(action, delayMillis.longValue());
                break;
            case 1:
                Runnable callback = (Runnable) o1;
                Long delay = (Long) o2;
                NavigationFragment delayTarget = (NavigationFragment) target;
                delayTarget.uiHandler.postDelayed(callback, delay.longValue());
                break;
            default:
                Long fingerCount = (Long) o1;
                // For example, (7L, 2) adds 7 and (7L, 1) adds nothing, and adding a key that is
                // already in the Set leaves the set unchanged.
                if (((Integer) o2).intValue() > 1) {
                    ((Set<Long>) target).add(fingerCount);
                    break;
                }
                break;
        }
    }

}
