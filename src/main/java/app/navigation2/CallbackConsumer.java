/*
 * Acts as a Consumer whose behavior is chosen by kind, and field and extra change meaning with it.
 * Kind 0 takes a Runnable and schedules it on the map view's next animation frame, with field as
 * the fragment and extra as the expected Style. Any other kind takes label text and appends a bold
 * TextView, with field as the Context and extra as the target LinearLayout.
 */
package app.navigation2;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.MapUtils;


import java.util.function.Consumer;

import org.maplibre.android.maps.Style;

public final class CallbackConsumer implements Consumer {
    public final int kind;
    public final Object field;
    public final Object extra;

    public CallbackConsumer(Object field, int kind, Object extra) {
        this.kind = kind;
        this.field = field;
        this.extra = extra;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                // Runs the task on the next animation frame while the style is still current
                Object expectedStyle = this.extra;
                Runnable runnable = (Runnable) value;
                NavigationFragment mapController = (NavigationFragment) this.field;
                // If the view or map is gone, or the style has been replaced, the runnable is
                // silently dropped.
                if (mapController.mapView != null && mapController.mapLibreMap != null && mapController.mapLibreMap.getStyle() == ((Style) expectedStyle)) {
                    // The runnable is wrapped with the style so that TaskRunnable receives both.
                    mapController.mapView.postOnAnimation(new TaskRunnable(mapController, (Style) expectedStyle, runnable, 4));
                }
                return;
            }
            default: {
                String text = (String) value;
                Context context = (Context) this.field;
                int color = -9929579;
                TextView labelView = MapUtils.createLabelView(context, text, 13, color);
                // Style 1 is Typeface.BOLD.
                labelView.setTypeface(Typeface.DEFAULT, 1);
                // Padding order is left, top, right, bottom: 4dp, 14dp, 0 and 4dp.
                labelView.setPadding(MapUtils.dpToPx(context, 4), MapUtils.dpToPx(context, 14), 0, MapUtils.dpToPx(context, 4));
                ((LinearLayout) this.extra).addView(labelView);
                return;
            }
        }
    }

    @Override // java.util.function.Consumer
    public final Consumer andThen(Consumer consumer) {
        // Delegates to the interface default.
        return Consumer.super.andThen(consumer);
    }
}
