/*
 * Holds four Object slots whose meaning depends on kind, and run casts them per case. Kind 0
 * refreshes a diagnostics label from a VoiceGuidance and re-posts itself on the handler every 300
 * ms while the dialog shows. Kind 1 drains a bitmap iterator into a MapLibre style in batches,
 * handing itself back to a consumer between batches. When no bitmaps remain, it adds the towns
 * GeoJSON source and symbol layer. Any other kind closes an open popup menu and forwards an
 * enabled submenu item to a MenuHandler.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;

import menu.CallbackEntry;
import menu.CallbackQueue;
import menu.MenuHandler;

/** Runnable whose action is chosen by kind: refreshing a diagnostics label, adding overview images in batches, or opening a submenu. */
public final class DispatchTask implements Runnable {
    /**
     * Kind 0 comes from the four-argument constructor; any other value comes from the
     * five-argument one.
     */
    public final int kind;
    public final Object subject;
    public final Object input;
    public final Object output;
    public final Object holder;

    public DispatchTask(AlertDialog dialog, VoiceGuidance voiceGuidance, TextView textView, Handler handler) {
        this.kind = 0;
        this.subject = dialog;
        this.input = voiceGuidance;
        this.output = textView;
        this.holder = handler;
    }

    @Override
    public final void run() {
        // The local names follow kind 1's use of the slots. The other cases cast the same slots to
        // different types.
        Object callback = this.output;
        Object images = this.input;
        Object outer = this.holder;
        Object style = this.subject;
        switch (this.kind) {
            case 0:
                // Once the dialog is hidden no further post is made, which ends the refresh loop.
                if (((AlertDialog) style).isShowing()) {
                    String diagnostics = ((VoiceGuidance) images).buildDiagnosticsText();
                    TextView label = (TextView) callback;
                    // setText is skipped when the text is unchanged.
                    if (!diagnostics.contentEquals(label.getText())) {
                        label.setText(diagnostics);
                    }
                    ((Handler) outer).postDelayed(this, 300L);
                }
                return;
            case 1: {
                Consumer consumer = (Consumer) callback;
                Style mapLibreStyle = (Style) images;
                Iterator<Map.Entry<String, Bitmap>> itr = (Iterator<Map.Entry<String, Bitmap>>) style;
                LinkedHashMap<String, Bitmap> batch = new LinkedHashMap<>();
                // Images are added at most 8 at a time; the rest are scheduled through the consumer
                while (itr.hasNext() && batch.size() < 8) {
                    Map.Entry<String, Bitmap> entry = itr.next();
                    batch.put(entry.getKey(), entry.getValue());
                    // remove deletes each taken entry from the backing map, so the iterator must
                    // support removal. Example: 20 images are added as 8, 8 and 4 over three runs,
                    // and then the layer is built.
                    itr.remove();
                }
                if (!batch.isEmpty()) {
                    mapLibreStyle.addImages(batch);
                }
                if (itr.hasNext()) {
                    // The consumer receives this same task so it can run it again for the next
                    // batch.
                    consumer.accept(this);
                } else {
                    OverviewManifest overviewManifest = (OverviewManifest) outer;
                    mapLibreStyle.addSource(new GeoJsonSource("shan-overview-towns", overviewManifest.towns));
                    SymbolLayer townLayer = new SymbolLayer("shan-overview-towns", "shan-overview-towns")
                            .withProperties(
                                    PropertyFactory.iconImage(Expression.get("image")),
                                    PropertyFactory.iconPadding(Float.valueOf(9.0f)),
                                    PropertyFactory.symbolSortKey(Expression.get("priority"))
                            );
                    // For manifests with minZoom below 5, each town shows only from its own
                    // fromZoom upward.
                    if (overviewManifest.minZoom < 5) {
                        townLayer.setFilter(Expression.gte(Expression.zoom(), Expression.get("fromZoom")));
                    }
                    overviewManifest.addOverviewLayer(mapLibreStyle, townLayer, "road-name", 15.0f);
                }
                return;
            }
            default: {
                CallbackEntry popupController = (CallbackEntry) style;
                if (popupController != null) {
                    LocalRecordStore localRecordStore = (LocalRecordStore) outer;
                    ((CallbackQueue) localRecordStore.target).suppressed = true;
                    // The queue's suppressed flag is true only while this close call runs.
                    popupController.menu.close(false);
                    ((CallbackQueue) localRecordStore.target).suppressed = false;
                }
                MenuItem menuItem = (MenuItem) images;
                // Only enabled items that have a submenu are passed to the handler.
                if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
                    ((MenuHandler) callback).onMenuItem(menuItem, null, 4);
                }
                return;
            }
        }
    }

    /**
     * Arguments map to fields by position: outer to holder, style to subject, images to input, and
     * callback to output.
     */
    public DispatchTask(Object outer, Object style, Object images, Object callback, int kind) {
        this.kind = kind;
        this.holder = outer;
        this.subject = style;
        this.input = images;
        this.output = callback;
    }
}
