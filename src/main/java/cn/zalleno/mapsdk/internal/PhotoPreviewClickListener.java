/*
 * Opens a preview of one draft photo when clicked. The draft file is resolved from the owner's
 * basePath, the current pathSupplier value and the file name, then decoded, and the resulting
 * dialog is stored on the owner. The position is shown 1-based against the count of photoPaths.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Toast;

public final class PhotoPreviewClickListener implements View.OnClickListener {
    public final PhotoCollectionView owner;
    public final String fileName;
    public final int position;

    public PhotoPreviewClickListener(PhotoCollectionView owner, String fileName, int position) {
        this.owner = owner;
        this.fileName = fileName;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        String fileName = this.fileName;
        int index = this.position;
        PhotoCollectionView owner = this.owner;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(MapUtils.getPhotoDraftFile(owner.getContext(), owner.basePath, (String) owner.pathSupplier.get(), fileName).getPath());
            // A null decode, such as for a missing or unreadable file, does nothing. Only a thrown
            // exception shows the toast.
            if (bitmap != null) {
                owner.dialog = PhotoCollectionView.showPhotoPreview(
                        owner.getContext(),
                        bitmap,
                        index + 1,
                        owner.photoPaths.size()
                );
            }
        } catch (Exception ex) {
            Toast.makeText(owner.getContext(), owner.localize("无法读取照片，请重新选择"), Toast.LENGTH_SHORT).show();
        }

    }
}
