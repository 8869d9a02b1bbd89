/*
 * Exposes one fragment flag as a BooleanSupplier, chosen by kind: 0 gives flatCamera, 1 gives
 * paused or cameraBusy, and any other kind gives lifecycleHelper.active. Each value is read from
 * the fragment on every call, not captured when the supplier is created.
 */
package app.navigation2;

import java.util.function.BooleanSupplier;

public final class ScreenStateSupplier implements BooleanSupplier {
    public final int kind;
    public final NavigationFragment host;

    public ScreenStateSupplier(NavigationFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                return host.flatCamera;
            case 1:
                NavigationFragment navigationFragment = host;
                return navigationFragment.paused || navigationFragment.cameraBusy;
            default:
                return host.lifecycleHelper.active;
        }
    }
}
