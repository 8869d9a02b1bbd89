/*
 * Runnable for a PhotoCollectionView's photo files, with the action chosen by mode. Mode 0 imports
 * each Uri into the view's basePath under subfolder through MapUtils.importPhoto, then posts a
 * task with the returned strings to the view's main handler. Any other mode deletes the listed
 * files from that folder.
 */
package cn.zalleno.mapsdk.internal;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ImageImportTask implements Runnable {
    public final int mode;
    public final PhotoCollectionView owner;
    /**
     * Holds Uris in mode 0, and strings naming cached files in other modes.
     */
    public final List items;
    public final String subfolder;

    public ImageImportTask(PhotoCollectionView owner, ArrayList items, String subfolder, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.items = items;
        this.subfolder = subfolder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                List items = this.items;
                String subfolder = this.subfolder;
                PhotoCollectionView photoCollectionView = this.owner;
                Handler handler = photoCollectionView.mainHandler;
                String basePath = photoCollectionView.basePath;
                ArrayList<String> imported = new ArrayList<>();
                // The batch is all-or-nothing. For example, with three Uris where the third import
                // throws, the two files already imported are deleted and a failure task is posted
                // instead of the success task.
                try {
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        imported.add(MapUtils.importPhoto(photoCollectionView.getContext(), basePath, subfolder, (Uri) it.next()));
                    }
                    handler.post(new app.navigation2.TaskRunnable(photoCollectionView, subfolder, imported, 13));
                    return;
                } catch (Exception e) {
                    // Remove the files imported before the failure
                    Iterator it2 = imported.iterator();
                    while (it2.hasNext()) {
                        MapUtils.deleteCachedFile(photoCollectionView.getContext(), basePath, subfolder, (String) it2.next());
                    }
                    handler.post(new tasks.DraftCommitTask(17, photoCollectionView));
                    return;
                }
            // Only deletes files; nothing is posted back.
            default:
                PhotoCollectionView photoCollectionView2 = this.owner;
                Iterator it3 = this.items.iterator();
                while (it3.hasNext()) {
                    MapUtils.deleteCachedFile(photoCollectionView2.getContext(), photoCollectionView2.basePath, this.subfolder, (String) it3.next());
                }
                return;
        }
    }
}
