package app.navigation2;

import android.widget.Toast;

/**
 * Multi-purpose Runnable for map status messages:
 * mode 0: Shows the cache status message if mapState != null.
 * other modes: Shows the status message and, if the fragment is added, a long toast.
 */
public final class MapActionRunnable implements Runnable {
    public final String message;
    public final NavigationFragment owner;

    public final int mode;

    public MapActionRunnable(NavigationFragment list, String str, int mode1) {
        mode=mode1;
        this.owner = list;
        this.message = str;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                NavigationFragment r = this.owner;
                String msg = this.message;
                // Without a mapState, the message is dropped.
                if (r.mapState != null) {
                    r.showCacheStatus(msg);
                }
                break;
            }
            default: {
                NavigationFragment r = this.owner;
                String msg = this.message;

                // The status message is shown even when the fragment is not added.
                r.showStatusMessage(msg, false);
                // requireContext throws when the fragment has no context, so the toast is shown
                // only while the fragment is added.
                if (r.isAdded()) {
                    Toast.makeText(r.requireContext(), msg, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
