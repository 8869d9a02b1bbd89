package tasks;

import android.widget.Toast;

import app.delivery.ui.JourneySessionFactory;
import app.storage.NavInstructions;

import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.Debouncer;
import cn.zalleno.mapsdk.internal.FileCacheEntry;
import cn.zalleno.mapsdk.internal.PhotoCollectionView;
import cn.zalleno.mapsdk.internal.PoiEditorController;
import cn.zalleno.mapsdk.internal.RoadRecordingService;

import java.io.FileOutputStream;
import java.io.IOException;

import org.maplibre.android.geometry.LatLngBounds;

/**
 * Small tasks, picked by kind. 16 commits a draft's latest bytes to its file on the writer thread
 * (no bytes delete the file); 17 ends a failed photo import; 21 loads the POIs in view for the POI
 * editor; 23 reports a failed save of the road recording; 24 lays the cartographic labels out
 * again; 25 fires a Debouncer's scheduled run.
 */
public final class DraftCommitTask implements Runnable {
    public final int kind;
    public final Object target;

    public DraftCommitTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 16: {
                FileCacheEntry draft = (FileCacheEntry) target;
                // Held while writing, so a write made meanwhile waits and queues the next commit.
                synchronized (draft) {
                    draft.pinned = false;
                    if (draft.data == null) {
                        draft.file.delete();
                        return;
                    }
                    FileOutputStream out = null;
                    try {
                        out = draft.file.startWrite();
                        out.write(draft.data);
                        draft.file.finishWrite(out);
                    } catch (IOException error) {
                        if (out != null) draft.file.failWrite(out);
                    }
                }
                break;
            }
            case 17: {
                PhotoCollectionView view = (PhotoCollectionView) target;
                if (view.closed) return;
                view.loading = false;
                view.refreshPhotos();
                view.onSubmit.run();
                Toast.makeText(view.getContext(), view.localize("照片导入失败，请重试"), Toast.LENGTH_SHORT).show();
                break;
            }
            case 21: {
                PoiEditorController controller = (PoiEditorController) target;
                if (controller.closed) return;
                LatLngBounds region = controller.map.getProjection().getVisibleRegion().latLngBounds;
                // west,south,east,north, as the building inspection layer sends it.
                String bbox = region.getLonWest() + "," + region.getLatSouth() + "," + region.getLonEast() + "," + region.getLatNorth();
                controller.refreshTask = controller.executor.submit(new JourneySessionFactory(controller, controller.version, bbox, 8));
                break;
            }
            case 23: {
                RoadRecordingService service = (RoadRecordingService) target;
                if (service.destroyed) return;
                service.detailText = NavInstructions.lookupTranslation(service.languageTag, "本机保存失败");
                service.notifyListeners();
                break;
            }
            case 24: {
                CartographicLabelView view = (CartographicLabelView) target;
                view.updateScheduled = false;
                CacheSnapshot features = view.currentFeatures;
                if (features != null) view.scheduleLabelLayout(features);
                break;
            }
            default:
                ((Debouncer) target).runNow();
                break;
        }
    }
}
