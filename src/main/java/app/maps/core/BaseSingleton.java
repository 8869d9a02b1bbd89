package app.maps.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.examples.menu.MultiTextWatcher;
import app.examples.menu.StepDetailItemListener;
import app.examples.menu.TaskRunnable;

import cn.zalleno.examples.general.MainActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide access to the map service settings of the manifest: its meta-data, the token
 * provider for this app and the shared default client. Also the base of AppExecutor.
 */
public class BaseSingleton {
    /**
     * The shared default client, made on first use by getDefaultClient.
     */
    public static volatile MapServiceClient instance;

    public BaseSingleton(int kind) {
    }

    /**
     * A string meta-data value of the application, or def when it is absent or empty.
     */
    public static String getMetaDataString(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null || value.toString().isEmpty() ? def : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return def;
        }
    }

    /**
     * The token provider for base: the manifest's API key with this app's package name, signing
     * certificate SHA-1 and version, shared by every client of the same service and key.
     */
    public static CachedTokenProvider createTokenProvider(Context context, String base, String datasetId) {
        String key = getMetaDataString(context, "cn.zalleno.maps.API_KEY", "");
        String packageName = context.getPackageName();
        String cacheKey = base + "|" + key + "|" + packageName;
        synchronized (CachedTokenProvider.sharedCache) {
            CachedTokenProvider provider = (CachedTokenProvider) CachedTokenProvider.sharedCache.get(cacheKey);
            if (provider == null) {
                String certSha1 = "";
                String build = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    if (info.versionName != null) build = info.versionName;
                    Signature[] signatures = info.signatures;
                    if (signatures != null && signatures.length > 0) {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                            if (hex.length() > 0) hex.append(':');
                            hex.append(String.format("%02X", b & 0xff));
                        }
                        certSha1 = hex.toString();
                    }
                } catch (Exception e) {
                    // An unknown package or digest leaves the identity headers empty.
                }
                provider = new CachedTokenProvider(new HttpTokenProvider(base, key, key, packageName, certSha1, build));
                CachedTokenProvider.sharedCache.put(cacheKey, provider);
            }
            return provider;
        }
    }

    /**
     * The shared client for the manifest's service URL and dataset, made on first call.
     */
    public static MapServiceClient getDefaultClient(Context context) {
        synchronized (BaseSingleton.class) {
            if (instance == null) {
                Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
                String base = getMetaDataString(app, "cn.zalleno.maps.SERVICE_URL", "https://map.example");
                String dataset = getMetaDataString(app, "cn.zalleno.maps.DATASET_ID", "town");
                instance = new MapServiceClient(base, dataset, createTokenProvider(app, base, dataset), null);
            }
            return instance;
        }
    }

    /**
     * Opens the examples catalog (功能案例): the items of the asset sdk-examples.json, filtered as
     * the query box changes; a tap opens the item's steps, from which it runs.
     */
    public static void launch(MainActivity activity) {
        JSONArray items;
        try (InputStream in = activity.getAssets().open("sdk-examples.json")) {
            items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            activity.showStatus("案例目录读取失败：" + e.getMessage());
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(activity);
        query.setSingleLine(true);
        query.setHint("按名称、分组或调用筛选");
        box.addView(query);
        ListView list = new ListView(activity);
        box.addView(list);
        ArrayList<JSONObject> shown = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // Kind 0 refills shown and the adapter with the items matching the query, in the same order.
        TaskRunnable refill = new TaskRunnable(shown, adapter, query, items, 0);
        refill.run();
        query.addTextChangedListener(new MultiTextWatcher(0, refill));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("功能案例").setView(box)
                .setNegativeButton("关闭", null).show();
        list.setOnItemClickListener(new StepDetailItemListener(shown, dialog, activity));
    }

    /**
     * A flat text button: no all-caps and no press elevation.
     */
    public static void applyButtonStyle(Button button) {
        button.setAllCaps(false);
        button.setStateListAnimator(null);
    }
}
