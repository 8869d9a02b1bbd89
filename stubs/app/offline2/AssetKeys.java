// Stand-in for androidx.profileinstaller ProfileVersion and ProfileInstaller (renamed
// app.offline2.AssetKeys): the profile format version bytes per API level, the silent diagnostics
// (EMPTY_DIAGNOSTICS) and writeProfile. This host has no ART profile directory, so writeProfile
// installs nothing: it reports RESULT_UNSUPPORTED_ART_VERSION (3) where no profile version fits the
// API level, else RESULT_NOT_WRITABLE (4), as DeviceProfileWriter does.
package app.offline2;

import android.content.Context;
import android.os.Build;

import app.route.NavigationHub;

import java.io.File;
import java.util.concurrent.Executor;

public final class AssetKeys {
    public static final byte[] forApi24 = {'0', '0', '1', 0};
    public static final byte[] forApi26 = {'0', '0', '5', 0};
    public static final byte[] forApi27 = {'0', '0', '9', 0};
    public static final byte[] forApi28 = {'0', '1', '0', 0};
    public static final byte[] forApi31 = {'0', '1', '5', 0};
    // Mode 4 logs nothing.
    public static final NavigationHub hub = new NavigationHub(4);

    private AssetKeys() {
    }

    public static void applyLocale(Context context, Executor executor, LoadCallback diagnostics, boolean forceWrite) {
        File profile = new File(new File("/data/misc/profiles/cur/0", context.getPackageName()), "primary.prof");
        AssetLoader loader = new AssetLoader(context.getAssets(), executor, diagnostics, "dexopt/baseline.prof", profile);
        loader.postResult(loader.cacheKey == null ? 3 : 4, Integer.valueOf(Build.VERSION.SDK_INT));
    }
}
