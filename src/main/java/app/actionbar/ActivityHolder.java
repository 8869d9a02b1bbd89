package app.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.widget.ActionBarContextView;

import app.actionmode.ModeSession;
import app.data.ViewAnimator;

/**
 * The per-activity holder of a BaseActivity: its local night mode (mode: -100 follows
 * AppLocaleStore.themeMode, -1 the system, 1 light, 2 dark) and whether its activity is created.
 */
public final class ActivityHolder extends AppLocaleStore {
    public final Activity activity;
    public Context activityContext;
    public int mode = -100;
    public boolean created;
    public boolean destroyed;
    // A running action mode (activeView) and its views: the bar (anchorView), the popup showing it
    // when it is not in the layout (pendingHide, shown by hideAction), the window and its content
    // (rootGroup), and the bar's fade-out (fadeAnimator). The mode's callback wrapper clears them
    // when the mode ends.
    public ModeSession activeView;
    public ActionBarContextView anchorView;
    public PopupWindow pendingHide;
    public Runnable hideAction;
    public Window window;
    public ViewGroup rootGroup;
    public ViewAnimator fadeAnimator;
    private OnBackInvokedCallback backCallback;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
        this.activityContext = activity;
    }

    /** The night flag (UI_MODE_NIGHT_YES/NO) the current modes ask for, or 0 to follow the system. */
    public final int nightFlag() {
        int effective = mode != -100 ? mode : themeMode;
        if (effective == 1) return Configuration.UI_MODE_NIGHT_NO;
        if (effective == 2) return Configuration.UI_MODE_NIGHT_YES;
        return 0;
    }

    /** A context whose configuration carries the requested night flag. */
    public final Context wrap(Context base) {
        int night = nightFlag();
        Configuration current = base.getResources().getConfiguration();
        if (night == 0 || (current.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) {
            return base;
        }
        Configuration config = new Configuration(current);
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        return base.createConfigurationContext(config);
    }

    @Override
    public final boolean applyHostMode(boolean allowRecreation, boolean localChange) {
        if (destroyed) return false;
        int night = nightFlag();
        if (night == 0) {
            night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        }
        Resources res = activity.getResources();
        Configuration current = res.getConfiguration();
        if ((current.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) return false;
        // A created screen is rebuilt under the new mode; before that the resources are updated.
        if (allowRecreation && created) {
            activity.recreate();
        } else {
            Configuration config = new Configuration(current);
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return true;
    }

    /** Back ends a running action mode: the back callback stands only while a mode runs. */
    public final void detach() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (activeView != null && backCallback == null) {
            backCallback = () -> {
                if (activeView != null) activeView.c();
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, backCallback);
        } else if (activeView == null && backCallback != null) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    final void onCreate() {
        window = activity.getWindow();
        register(this);
        applyHostMode(false, false);
        created = true;
    }

    final void onDestroy() {
        unregister(this);
        destroyed = true;
    }
}
