/*
 * Handles dialog button clicks for the NavigationFragment held in NavServiceConnection.target.
 * Kind 0 pushes the current foreground service back into the fragment, and any other kind resets
 * navigation state and marks navigation inactive.
 */
package app.navigation2;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final NavServiceConnection owner;
    public final int kind;
    public DialogClickListener(NavServiceConnection owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                NavigationFragment fragment = (NavigationFragment) owner.target;
                // With no foreground service there is nothing to resync, so the click does
                // nothing.
                if (fragment.foregroundService != null) {
                    fragment.onServiceUpdate(fragment.foregroundService);
                }
                break;
            }
            default: {
                NavigationFragment fragment = (NavigationFragment) owner.target;
                fragment.resetNavigationState();
                fragment.setNavigationActive(false);
                break;
            }
        }
    }
}
