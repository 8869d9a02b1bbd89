/*
 * Vertical view that shows photo thumbnails under a header with a count out of 9, with a remove
 * button on each cell and an add tile while fewer than nine photos are listed. refreshPhotos
 * rebuilds the whole row from photoPaths each time and recycles the previous thumbnails first. The
 * readOnly and loading flags disable and dim every button, and clicks go to helper listeners that
 * hold this view. close dismisses the current dialog and recycles the bitmaps. showPhotoPreview
 * displays a bitmap in a bottom dialog and recycles it on dismiss.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.examples.menu.ClickActionHandler;
import app.examples.menu.ValueSupplier;
import app.map.ViewClickHandler;
import app.navigation2.ViewAction;
import app.offline2.DispatchRunnable;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class PhotoCollectionView extends LinearLayout implements AutoCloseable {
    public final Runnable onAddPhoto;
    public final Runnable onSubmit;
    public final String basePath;
    public final LinearLayout photoContainer;
    public final TextView countText;
    public final ExecutorService executor;
    public final java.util.function.Supplier pathSupplier;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Names of the photo files, resolved through MapUtils.getPhotoDraftFile using basePath and the
     * value from pathSupplier.
     */
    public final ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Thumbnails decoded by this view. They are recycled on every refresh and on close.
     */
    public final ArrayList<Bitmap> thumbnails = new ArrayList<>();
    public boolean readOnly;
    /**
     * While loading is set, the count shows "…" and the buttons are disabled.
     */
    public boolean loading;
    public boolean closed;
    public AlertDialog dialog;

    public PhotoCollectionView(ScopedContext ctx, String basePath, ValueSupplier onAddPhoto,
            DispatchRunnable photoPaths, ViewAction onSubmit,
            ExecutorService executor) {
        super(ctx);
        this.basePath = basePath;
        // The parameter named onAddPhoto is stored as pathSupplier and the one named photoPaths is
        // stored as onAddPhoto. The field names, not the parameter names, match how the values are
        // read.
        this.pathSupplier = onAddPhoto;
        this.onAddPhoto = photoPaths;
        this.onSubmit = onSubmit;
        this.executor = executor;

        setOrientation(VERTICAL);
        setTag("collection-photos");

        // Section header
        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = MapUtils.createLabel(ctx,
                localize("照片（选填）"), 13, 0xFF748398, true);
        // Width 0 with weight 1 lets the title take the spare width, which pushes the count label
        // to the right.
        header.addView(title, new LayoutParams(
                0, dpToPx(24), 1));
        countText = MapUtils.createLabel(ctx, "0 / 9", 11, 0xFF748398, false);
        header.addView(countText);
        addView(header);

        // Scrollable photo row
        HorizontalScrollView hScroll = new HorizontalScrollView(ctx);
        hScroll.setHorizontalScrollBarEnabled(false);
        photoContainer = new LinearLayout(ctx);
        hScroll.addView(photoContainer);
        // -1 is MATCH_PARENT; the 74 dp height matches the height of each photo cell.
        addView(hScroll, new LayoutParams(-1, dpToPx(74)));

        // With no paths yet, this shows "0 / 9" and the add tile.
        refreshPhotos();
    }

    public final int dpToPx(int dp) {
        return MapUtils.dpToPx(getContext(), dp);
    }

    @Override
    public void close() {
        closed = true;
        Dialog cameraDialog = dialog;
        if (cameraDialog != null)
            cameraDialog.dismiss();
        // Views are detached before their bitmaps are recycled, so no ImageView is left drawing a
        // recycled bitmap.
        photoContainer.removeAllViews();
        for (Bitmap bitmap : thumbnails) {
            bitmap.recycle();
        }
        thumbnails.clear();
    }

    public final void refreshPhotos() {
        // Same order as in close: remove the cells, recycle the old bitmaps, then rebuild.
        photoContainer.removeAllViews();
        for (Bitmap thumbnail : thumbnails) {
            thumbnail.recycle();
        }
        thumbnails.clear();
        // For example, three photos show "3 / 9".
        String label = loading ? "…" : photoPaths.size() + " / 9";
        countText.setText(label);

        for (int i = 0; i < photoPaths.size(); i++) {
            // The index is copied for the listener to capture, and labels are 1-based, so the
            // first photo is numbered 1.
            final int photoIndex = i;
            String photo = photoPaths.get(i);
            FrameLayout cell = new FrameLayout(getContext());

            ImageView img = new ImageView(getContext());
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(MapUtils.roundedBackground(getContext(), 0xFFF3F6FA, 10, 0));
            img.setClipToOutline(true);
            img.setContentDescription(localize("现场照片") + " " + (photoIndex + 1));
            // Any decode exception, or a null bitmap, leaves the cell with only its rounded
            // background, and the remaining photos still load. Decoding targets 80 dp while the
            // cell shows 64 dp.
            try {
                Bitmap bmp = MapUtils.decodeScaledBitmap(MapUtils.getPhotoDraftFile(getContext(),
                        basePath, (String) pathSupplier.get(), photo), dpToPx(80));
                if (bmp != null) {
                    // Only bitmaps that were actually decoded are tracked, so the recycle list
                    // matches what is on screen.
                    thumbnails.add(bmp);
                    img.setImageBitmap(bmp);
                }
            } catch (Exception ignored) {
            }
            FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(dpToPx(64), dpToPx(64));
            imgLp.topMargin = dpToPx(5);
            cell.addView(img, imgLp);
            img.setOnClickListener(new PhotoPreviewClickListener(this, photo, photoIndex));

            // Delete button (top-right)
            ImageButton delBtn = MapUtils.createIconButton(getContext(), "close",
                    localize("移除照片") + " " + (photoIndex + 1));
            delBtn.setImageDrawable(MapUtils.createIcon(getContext(), "close", 0xFF24364B, 14));
            delBtn.setBackground(MapUtils.roundedBackground(getContext(), 0xFFFFFFFF, 14, 0xFFE5EBF3));
            delBtn.setTag("collection-photo-remove-" + photoIndex);
            // Remove is disabled and dimmed to 0.45 alpha while read-only or loading.
            delBtn.setEnabled(!readOnly && !loading);
            delBtn.setAlpha(readOnly || loading ? 0.45f : 1f);
            // Click code 11 hands the photo name to ClickActionHandler with this view.
            delBtn.setOnClickListener(new ClickActionHandler(this, 11, photo));
            FrameLayout.LayoutParams delLp = new FrameLayout.LayoutParams(dpToPx(28), dpToPx(28),
                    Gravity.TOP | Gravity.RIGHT);
            cell.addView(delBtn, delLp);

            LayoutParams cellLp = new LayoutParams(dpToPx(76), dpToPx(74));
            photoContainer.addView(cell, cellLp);
        }

        // Add photo button (only when below max)
        if (photoPaths.size() < 9) {
            LinearLayout addBtn = new LinearLayout(getContext());
            addBtn.setOrientation(VERTICAL);
            addBtn.setGravity(Gravity.CENTER);
            addBtn.setBackground(MapUtils.roundedBackground(getContext(), 0xFFF3F6FA, 10, 0));
            ImageView addIcon = new ImageView(getContext());
            addIcon.setImageDrawable(MapUtils.createIcon(getContext(), "camera", 0xFF748398, 24));
            addBtn.addView(addIcon, new LayoutParams(dpToPx(24), dpToPx(24)));
            TextView addLabel = MapUtils.createLabel(getContext(),
                    localize("添加照片"), 11, 0xFF748398, false);
            addLabel.setGravity(Gravity.CENTER);
            LayoutParams addLp = new LayoutParams(-1, -2);
            addLp.topMargin = dpToPx(5);
            addBtn.addView(addLabel, addLp);
            addBtn.setTag("collection-add-photos");
            addBtn.setContentDescription(localize("添加照片"));
            // Disabled and dimmed to 0.5 alpha under the same conditions as the remove buttons.
            addBtn.setEnabled(!readOnly && !loading);
            addBtn.setAlpha(readOnly || loading ? 0.5f : 1f);
            addBtn.setOnClickListener(new ViewClickHandler(1, this));
            LayoutParams addLpOuter = new LayoutParams(dpToPx(68), dpToPx(64));
            addLpOuter.topMargin = dpToPx(5);
            photoContainer.addView(addBtn, addLpOuter);
        }
    }

    /**
     * Passes the text to MapRouteUtils.localize with this view's context.
     */
    public final String localize(String english) {
        return MapRouteUtils.localize(getContext(), english);
    }

    /**
     * The counter shows index exactly as passed, so a caller passing index 2 and total 5 sees "2 /
     * 5".
     */
    public static AlertDialog showPhotoPreview(Context ctx, Bitmap photo, int index, int total) {
        FrameLayout container = new FrameLayout(ctx);
        container.setBackground(MapUtils.topRoundedBackground(ctx, 0xFF102033));
        container.setClipToOutline(true);
        ImageView preview = new ImageView(ctx);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(photo);
        container.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        TextView counter = MapUtils.createLabel(ctx, index + " / " + total, 13, 0xFFFFFFFF, true);
        FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                -2, MapUtils.dpToPx(ctx, 44), Gravity.TOP | Gravity.LEFT);
        counterParams.leftMargin = MapUtils.dpToPx(ctx, 16);
        container.addView(counter, counterParams);
        AlertDialog dialog = new AlertDialog.Builder(ctx).setView(container).create();
        ImageButton close = MapUtils.createIconButton(ctx, "close", MapRouteUtils.localize(ctx, "关闭"));
        close.setImageDrawable(MapUtils.createIcon(ctx, "close", 0xFFFFFFFF, 20));
        // The lambda captures dialog, which is why the dialog is created before the close button.
        close.setOnClickListener(v -> dialog.dismiss());
        container.addView(close, new FrameLayout.LayoutParams(
                MapUtils.dpToPx(ctx, 44), MapUtils.dpToPx(ctx, 44), Gravity.TOP | Gravity.RIGHT));
        // The image is cleared before the bitmap is recycled. After this call the bitmap belongs
        // to the dialog and must not be reused.
        dialog.setOnDismissListener(d -> {
            preview.setImageDrawable(null);
            photo.recycle();
        });
        dialog.show();
        // The window is set up after show(), and only if it is non-null. The height is 68% of the
        // screen, for example 1632 px on a 2400 px display.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            MapUtils.setupBottomDialog(dialog, (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.68f));
        }
        return dialog;
    }

}
