/*
 * Calls target.complete with false when value is 0 and with true for any other value.
 */
package app.navigation2;

public final class FlagRunnable implements Runnable {
    public final int value;
    public final StyleCallback target;

    public FlagRunnable(StyleCallback target, int value) {
        this.value = value;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (value) {
            case 0:
                target.complete(false);
                return;
            default:
                target.complete(true);
                return;
        }
    }
}
