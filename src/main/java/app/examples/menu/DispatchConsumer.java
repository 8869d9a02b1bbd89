/*
 * Adapts a stored target to the Consumer interface, casting each accepted value by kind and
 * forwarding it. Depending on the kind, it shows a status, toasts, reports a load failure, posts
 * runnables to a Handler or view, saves a collection receipt, collects names into a joiner or
 * list, or activates a road tile. Target and value must have the types the kind expects, or a cast
 * throws.
 */
package app.examples.menu;

import app.map.ManagedMapView;
import app.map.ViewCallback;
import app.map3.RoadTileManager;
import app.map3.Tile;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import app.navigation2.BridgeCallback;
import app.navigation2.NavigationFragment;
import app.offline2.DispatchRunnable;
import app.storage.FileUtil;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.examples.general.OfflineMapActivity;
import cn.zalleno.mapsdk.internal.BitmapEntry;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.MarkerInterface;

import java.util.StringJoiner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

// One consumer class shared by several callers; kind selects the target type and action.
public final class DispatchConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0: {
                String message = (String) value;
                ((MainActivity) this.target).showStatus(message);
                break;
            }
            case 1: {
                OfflineMapActivity activity = (OfflineMapActivity) this.target;
                Boolean done = (Boolean) value;
                // Only true shows the toast; false skips it, and a null Boolean would throw on
                // unboxing.
                if (done) {
                    Toast.makeText(activity, 2131492907, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                ManagedMapView view = (ManagedMapView) this.target;
                Exception exception = (Exception) value;
                ViewCallback listener = view.mapLoadListener;
                // Without a listener the failure is dropped; otherwise it is wrapped as a
                // ServiceException with code 2005, the "INVALID_RESPONSE" label, the exception's
                // message and an empty last field.
                if (listener != null) {
                    listener.onResult(
                            new ServiceException(
                                    2005,
                                    "INVALID_RESPONSE",
                                    exception.getMessage(),
                                    ""
                            )
                    );
                }
                break;
            }
            case 3: {
                Handler handler = (Handler) this.target;
                Runnable command = (Runnable) value;
                // Handler.post queues the command on the handler's thread; the boolean it returns
                // is ignored.
                handler.post(command);
                break;
            }
            case 4: {
                ((MapView) this.target).postOnAnimation((Runnable) value);
                break;
            }
            case 5: {
                JSONObject receipt = (JSONObject) value;
                MarkerInterface owner = (MarkerInterface) this.target;
                // The target must be a BridgeCallback, since its owner field supplies the
                // fragment.
                NavigationFragment fragment = ((BridgeCallback) owner).owner;
                try {
                    // The saved item is updated, and then the whole store is exported and written
                    // to the file held in recentCollectionStore, using its target as the Context.
                    // Any exception in these steps is logged and does not stop the refresh below.
                    fragment.collectionStore.updateSavedItem(receipt);
                    NavigationHelper holder = fragment.recentCollectionStore;
                    String json = fragment.collectionStore.exportItems();
                    File file = (File) holder.data;
                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                    FileUtil.writeBytes((Context) holder.target, file, bytes);
                } catch (Exception exception) {
                    Log.w("MapCollection", "Cannot update local receipt", exception);
                }
                // Layers refresh even when saving failed, but only while the fragment holds a map.
                MapLibreMap map = fragment.mapLibreMap;
                if (map != null) {
                    fragment.refreshReceiptLayers(map.getStyle());
                }
                break;
            }
            case 6: {
                StringJoiner joiner = (StringJoiner) this.target;
                Map.Entry<String, BitmapEntry> entry = (Map.Entry<String, BitmapEntry>) value;
                // Each entry adds its BitmapEntry name to the joiner.
                String name = entry.getValue().name;
                joiner.add(name);
                break;
            }
            case 7: {
                CartographicLabelView view = (CartographicLabelView) this.target;
                Runnable command = (Runnable) value;
                // Views in delayed mode post after 16 ms instead of on the next animation frame.
                if (view.useDelayedFrames) {
                    // The delayed path wraps the command in a DispatchRunnable built with the view
                    // and 28.
                    view.postDelayed(new DispatchRunnable(view, 28, command), 16L);
                } else {
                    view.postOnAnimation(command);
                }
                break;
            }
            case 8: {
                List<String> output = (List<String>) this.target;
                String name = (String) value;
                output.add(name);
                break;
            }
            default: {
                // Default kind: each tile becomes active under the "details" key at the manager's
                // detailZoom.
                RoadTileManager manager = (RoadTileManager) this.target;
                Tile tile = (Tile) value;
                manager.addActiveTile(
                        tile,
                        "details",
                        manager.detailZoom
                );
                break;
            }
        }
    }

    @Override
    public final Consumer andThen(Consumer consumer) {
        int kind = this.kind;
        // Composition is the default Consumer.andThen: this consumer runs first, then the given
        // one.
        return Consumer.super.andThen(consumer);
    }
}
