/*
 * Handles a dialog button with two text fields in one of two ways, chosen by kind. Kind 0 parses
 * the fields as coordinates in the system picked on a spinner, converts them to WGS84 and only
 * reports the result. Any other kind saves a named, categorized point from the payload into the
 * "pois" table. It then reloads all POIs to refresh labels, building layers and the "pois" source,
 * notifies the step listener and reports the saved name.
 */
package app.examples.menu;

import app.compat2.MapUtils;
import app.maps.core.CoordSystem;
import app.maps.core.GeoPoint;
import app.navigation2.NavigationFragment;
import app.route.NavigationHub;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import java.util.ArrayList;
import java.util.Locale;

public final class PoiDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final EditText firstField;
    public final EditText secondField;
    public final Object payload;

    public PoiDialogListener(Object owner, EditText firstField, EditText secondField, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstField = firstField;
        this.secondField = secondField;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object payload = this.payload;
        EditText secondField = this.secondField;
        EditText firstField = this.firstField;
        Object owner = this.owner;
        switch (this.kind) {
            case 0: {
                // The spinner position selects the input system: 0 is GCJ02, 1 is WGS84 and any
                // other position is BD09.
                AdapterView<?> spinner = (Spinner) payload;
                MainActivity activity = (MainActivity) owner;
                try {
                    // Each field becomes the first or second GeoPoint argument in turn;
                    // non-numeric text throws NumberFormatException, which is caught below.
                    double first = Double.parseDouble(firstField.getText().toString());
                    double second = Double.parseDouble(secondField.getText().toString());
                    CoordSystem system;
                    GeoPoint point;
                    if (spinner.getSelectedItemPosition() == 0) {
                        point = new GeoPoint(
                                first,
                                second,
                                CoordSystem.GCJ02
                        );
                        point = MapUtils.toWgs84(point);
                    } else if (spinner.getSelectedItemPosition() == 1) {
                        point = MapUtils.newWgs84Point(
                                first,
                                second
                        );
                        // The WGS84 point still passes through toWgs84, so each branch ends with
                        // the same conversion call.
                        point = MapUtils.toWgs84(point);
                    } else {
                        system = CoordSystem.BD09;
                        point = new GeoPoint(
                                first,
                                second,
                                system
                        );
                        point = MapUtils.toWgs84(point);
                    }
                    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale;
                    // the map selection is not changed.
                    activity.showStatus(
                            String.format(
                                    Locale.ROOT,
                                    "WGS84：%.8f, %.8f；未修改地图选点",
                                    point.latitude,
                                    point.longitude
                            )
                    );
                } catch (Exception exception) {
                    // Any exception here, from parsing or conversion, only becomes a status
                    // message.
                    activity.showStatus(exception.getMessage());
                }
                break;
            }
            default: {
                NavigationFragment fragment = (NavigationFragment) owner;
                String name = firstField.getText().toString().trim();
                // Blank fields fall back to localized defaults before saving.
                if (name.isEmpty()) {
                    name = fragment.localize("未命名地点");
                }
                String category = secondField.getText().toString().trim();
                if (category.isEmpty()) {
                    category = fragment.localize("采集点");
                }
                // checkMapReady runs before mapDatabase is read.
                fragment.checkMapReady();
                SQLiteOpenHelper manager = fragment.mapDatabase;
                // The already trimmed values pass through trimOrDefault again, with the category
                // defaulting to the fixed "其他" text.
                String title = NavigationFragment.trimOrDefault(
                        name,
                        fragment.localize("未命名地点")
                );
                String group = NavigationFragment.trimOrDefault(
                        category,
                        "其他"
                );
                ContentValues values = new ContentValues();
                values.put("name", title);
                values.put("category", group);
                ZallenoLatLng point = (ZallenoLatLng) payload;
                Double latitude = point.getLatitude();
                values.put("latitude", latitude);
                Double longitude = point.getLongitude();
                values.put("longitude", longitude);
                // updated_at stores wall-clock milliseconds since the epoch.
                long now = System.currentTimeMillis();
                Long timestamp = now;
                values.put("updated_at", timestamp);
                // insertOrThrow throws on failure, which is not caught here, so nothing after it
                // runs; the returned row id becomes the ZallenoPoi id.
                long id = manager.getWritableDatabase().insertOrThrow("pois", null, values);
                ZallenoPoi poi = new ZallenoPoi(
                        id,
                        NavigationFragment.trimOrDefault(
                                name,
                                fragment.localize("未命名地点")
                        ),
                        NavigationFragment.trimOrDefault(
                                category,
                                "其他"
                        ),
                        point
                );
                // All POIs are queried again so that labels and the source include the new row
                // together with the existing ones.
                ArrayList records = fragment.mapDatabase.queryPois();
                // Labels and building layers update only when the map and its style exist; the
                // source update below runs regardless.
                if (fragment.mapLibreMap != null && fragment.mapLibreMap.getStyle() != null) {
                    fragment.updatePoiLabels(
                            fragment.mapLibreMap.getStyle(),
                            records
                    );
                    fragment.updateBuildingLayers(
                            fragment.mapLibreMap.getStyle(),
                            fragment.mapDatabase.queryBuildings()
                    );
                }
                fragment.updateSource(
                        "pois",
                        fragment.buildPoiFeatures(records).features()
                );
                // onStepListener is used without a null check, so it must be set.
                NavigationHub hub = fragment.onStepListener;
                hub.onPoiSaved(
                        poi
                );
                // The message uses the name as entered or its localized default, not title.
                String message = fragment.localize("已保存地点：“") + name + "”";
                fragment.showStatusMessage(
                        message,
                        false
                );
                break;
            }
        }
    }
}
