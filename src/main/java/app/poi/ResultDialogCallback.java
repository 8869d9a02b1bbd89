/*
 * Delivers PoiSearch results to the page: mode 0 expects a SearchResult and offers its POIs in a
 * pick list, while any other mode expects a single Poi and shows its fields in a dialog. Both
 * branches do nothing once owner.host is null, and on failure they show the activity's
 * poiSearch.lastError rather than the error passed in.
 */
package app.poi;

import app.examples.menu.ChoiceDialogListener;
import app.examples.menu.MapRouteCallbacks;

import android.app.AlertDialog;

import cn.zalleno.examples.general.MainActivity;

import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import java.util.List;

/**
 * 搜索和详情结果的页面回调，按 mode 复用同一个包装类。
 */
public final class ResultDialogCallback implements ResultCallback {
    public final int mode;

    public final PoiSearch owner;

    public ResultDialogCallback(PoiSearch owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override
    /**
     * mode 为 0 时展示搜索结果列表，否则展示 POI 详情。
     */
    public void onResult(Object value, ServiceException error) {
        switch (mode) {
            case 0: {
                final SearchResult result = (SearchResult) value;
                final MapRouteCallbacks host = owner.host;
                if (host != null) {
                    // A null error counts as status 1000, the success code; an error with any
                    // other code takes the failure branch.
                    if ((error == null ? 1000 : error.statusCode) != 1000) {
                        final MainActivity activity = host.activity;
                        activity.showServiceError(activity.poiSearch.lastError);
                    } else {
                        final List items = result.items;
                        if (items.isEmpty()) {
                            // An empty list shows only a status message, no dialog.
                            host.activity.showStatus("\u6682\u65e0\u7ed3\u679c");
                        } else {
                            final int size = items.size();
                            final String[] names = new String[size];
                            // names[i] comes from items.get(i), so a tapped row index also indexes
                            // items, which the listener receives.
                            for (int i = 0; i < size; i++) names[i] = ((Poi) items.get(i)).name;
                            new AlertDialog.Builder(host.activity)
                                    .setTitle("\u641c\u7d22\u7ed3\u679c \u00b7 \u70b9\u51fb\u8bbe\u4e3a\u7ec8\u70b9")
                                    .setItems(names, new ChoiceDialogListener(host, 2, items)).setNegativeButton("\u5173\u95ed", null)
                                    .show();
                            // The status shows result.total, which is stored separately from items
                            // and need not equal its size.
                            host.activity.showStatus("\u627e\u5230 " + result.total + " \u4e2a\u7ed3\u679c");
                        }
                    }
                }
                return;
            }
            default: {
                final Poi poi = (Poi) value;
                final MapRouteCallbacks host = owner.host;
                if (host != null) {
                    // Same success test as the search branch.
                    if ((error == null ? 1000 : error.statusCode) != 1000) {
                        final MainActivity activity = host.activity;
                        activity.showServiceError(activity.poiSearch.lastError);
                    } else {
                        // The location is shown as latitude, then longitude.
                        new AlertDialog.Builder(host.activity).setTitle("POI \u8be6\u60c5")
                                .setMessage(poi.name + "\nID\uff1a" + poi.id + "\n\u7c7b\u578b\uff1a" + poi.type
                                + "\n\u53ef\u5bfc\u822a\uff1a" + poi.navigable + "\n" + poi.location.latitude + ", " + poi.location.longitude)
                                .setPositiveButton("\u5173\u95ed", null).show();
                    }
                }
                return;
            }
        }
    }
}
