/*
 * Receives picked photos and adds them to the photo collection that was waiting for them, provided
 * that collection is still the current, editable page. Duplicate picks are removed, the total is
 * capped at nine, and the import runs on the collection's executor. String results are posted to
 * the UI thread as a mode 1 MapActionRunnable.
 */
package app.navigation2;

import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.PhotoCollectionView;
import cn.zalleno.mapsdk.internal.ImageImportTask;
import cn.zalleno.mapsdk.internal.StringCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class PhotoPickCallback implements ActivityResultCallback, StringCallback {
    public final NavigationFragment owner;

    public PhotoPickCallback(NavigationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String value) {
        owner.uiHandler.post(new MapActionRunnable(owner, value, 1));
    }

    @Override
    public void onActivityResult(Object value) {
        List list = (List) value;
        CollectionPageView pending = owner.photoCollection;
        // The pending page is cleared before any check, so each pick result is used at most once,
        // even when it is rejected.
        owner.photoCollection = null;
        // The result is ignored if the user has moved to another page or the page was destroyed
        // while the picker was open.
        if (pending != null && pending == owner.collectionPage && !pending.destroyed) {
            PhotoCollectionView collectionView = pending.photoView;
            // A read-only view, an import already in progress, a save in progress or an empty
            // selection all make the result be dropped.
            if (collectionView != null && !collectionView.readOnly && !collectionView.loading && !pending.saving
                    && list != null && !list.isEmpty()) {
                // Drop duplicate picks while keeping their order
                ArrayList uniquePhotos = new ArrayList<>(new LinkedHashSet(list));
                int size = uniquePhotos.size();
                // Existing and new unique photos are counted together, so 7 existing plus 3 picked
                // gives 10, which shows the limit message and imports nothing.
                if (collectionView.photoPaths.size() + size > 9) {
                    Toast.makeText(collectionView.getContext(), collectionView.localize("最多选择9张照片"), 1).show();
                } else {
                    // `loading` is set before the import starts, so another pick arriving in the
                    // meantime fails the check at 233.
                    collectionView.loading = true;
                    collectionView.refreshPhotos();
                    collectionView.onSubmit.run();
                    // The base path is read once here and passed to the import task.
                    String baseUrl = (String) collectionView.pathSupplier.get();
                    collectionView.executor.execute(new ImageImportTask(collectionView, uniquePhotos, baseUrl, 0));
                }
            }
        }
    }
}
