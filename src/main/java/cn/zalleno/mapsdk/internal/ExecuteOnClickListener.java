/*
 * Click handler for a loaded photo: unless the owning collection view is closed, it hands the
 * image bytes, context, item index and extras to a MapBackgroundTask with tag 2 and runs it on the
 * owner's executor.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

public final class ExecuteOnClickListener implements View.OnClickListener {
    public final PhotoCollectionView2 owner;
    public final byte[] imageBytes;
    public final Context context;
    public final int index;
    public final JSONArray extras;

    public ExecuteOnClickListener(PhotoCollectionView2 owner, byte[] imageBytes, Context context, int index, JSONArray extras) {
        this.owner = owner;
        this.imageBytes = imageBytes;
        this.context = context;
        this.index = index;
        this.extras = extras;
    }

    @Override
    public final void onClick(View view) {
        PhotoCollectionView2 owner = this.owner;
        // Clicks after the owner has closed do nothing, so no task is queued for a closed view.
        if (owner.closed) {
            return;
        }
        app.navigation2.MapBackgroundTask task = new app.navigation2.MapBackgroundTask(owner, imageBytes, context, index, extras, 2);
        owner.executor.execute(task);
    }
}
