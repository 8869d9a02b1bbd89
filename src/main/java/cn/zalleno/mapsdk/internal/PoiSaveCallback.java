/*
 * Applies the result of saving or deleting the place with poiId to its controller. Unless the
 * controller is closed, it bumps version, drops the place from pois and updates the source. It
 * then passes the item to onChange, shows a localized saved or deleted notice through onSelect,
 * and schedules a refresh.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Applies a saved or deleted place result to the PoiEditorController.
 */
public final class PoiSaveCallback implements Consumer<JSONObject> {
    public final PoiEditorController owner;
    public final long poiId;

    public PoiSaveCallback(PoiEditorController owner, long poiId) {
        this.owner = owner;
        this.poiId = poiId;
    }

    @Override
    public final void accept(JSONObject item) {
        PoiEditorController payload = owner;
        long payloadValue = poiId;
        JSONObject itemValue = item;
        // A result that arrives after the controller has closed is ignored entirely.
        if (payload.closed) {
            return;
        }
        payload.version++;
        payload.pois.remove(payloadValue);
        payload.updateSource();
        payload.onChange.accept(itemValue);
        payload.onSelect.accept(MapRouteUtils.localize(payload.context, itemValue.optBoolean("deleted")
                ? "地点已删除，将随下一次地图发布同步"
                : "地点已保存，将随下一次地图发布同步"));
        payload.scheduleRefresh();
    }
}
