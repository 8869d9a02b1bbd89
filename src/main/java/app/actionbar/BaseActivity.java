package app.actionbar;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.I_2;
import androidx.fragment.app.u_2;

/**
 * Base of the demo and SDK screens: a framework activity with a night-mode holder (getHolder,
 * also getActivityDelegate) and a fragment host (field s).
 */
public class BaseActivity extends ComponentActivity {
    /** The fragment host: s.b is its I_2, whose field e is the fragment manager. */
    public final u_2 s = new u_2(new I_2(this));
    private final ActivityHolder holder = new ActivityHolder(this);

    public final AppLocaleStore getHolder() {
        return holder;
    }

    public final AppLocaleStore getActivityDelegate() {
        return holder;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(holder.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        holder.onCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        holder.onDestroy();
        super.onDestroy();
    }
}
