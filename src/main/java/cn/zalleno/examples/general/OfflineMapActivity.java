/*
 * Shows a NavigationFragment configured for offline maps, centred on intent coordinates (with
 * fixed defaults) at zoom 16. When the tagged lookup finds none, a new fragment gets the config as
 * a field and as a bundled argument and is handed, with the same tag, to a transaction on the same
 * manager.
 */
package cn.zalleno.examples.general;

import app.actionbar.BaseActivity;

import app.examples.menu.DispatchConsumer;

import app.navigation2.NavigationFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.I_2;
import androidx.fragment.app.X_2;
import androidx.fragment.app.a_2;
import androidx.fragment.app.u_2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoMapConfig;
import cn.zalleno.mapsdk.internal.ConfigBundleFactory;

import java.util.Objects;

public final class OfflineMapActivity extends BaseActivity {
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        u_2 controller = this.s;
        // The tag passed here is the one the new fragment is registered with below, so a fragment
        // that is already present is reused rather than built twice.
        NavigationFragment fragment = (NavigationFragment) ((I_2) controller.b).e.C("offline-map-example");
        if (fragment == null) {
            Intent intent = getIntent();
            ZallenoMapConfig config = new ZallenoMapConfig.Builder(this)
                    .language(intent.getStringExtra("language"))
                    .initialCenter(new ZallenoLatLng(
                            intent.getDoubleExtra("latitude", 21.67623d),
                            intent.getDoubleExtra("longitude", 100.02228d)))
                    .initialZoom(16.0d)
                    .offlineMap(true)
                    .build();
            fragment = new NavigationFragment();
            fragment.mapConfig = config;
            if (config != null) {
                Bundle arguments = new Bundle();
                // The arguments bundle holds the config in a form that can be restored from saved
                // state; the mapConfig field is set only on this instance.
                arguments.putBundle("cn.zalleno.mapsdk.mapConfig", ConfigBundleFactory.toBundle(config));
                fragment.setArguments(arguments);
            }
            X_2 fragmentManager = ((I_2) controller.b).e;
            Objects.requireNonNull(fragmentManager);
            a_2 fragmentTransaction = new a_2(fragmentManager);
            fragmentTransaction.e(android.R.id.content, fragment, "offline-map-example", 2);
            fragmentTransaction.d(true);
        }
        // Reattached on every onCreate, whether the fragment was found or newly built.
        fragment.resultCallback = new DispatchConsumer(1, this);
    }
}
