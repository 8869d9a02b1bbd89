/*
 * Runs one of five deferred jobs chosen by mode, and each constructor decides what the four Object
 * fields hold for that mode. Mode 0 downloads an offline route package and builds its routing
 * graph, scheduling a retry on failure. Mode 1 builds and shows a collection record editor dialog,
 * but only if the page is still open and the request is still current. Mode 2 decodes photo bytes
 * and posts a mode 3 copy of this task to the photo row's main handler, which then shows or
 * recycles the bitmap. Any other mode starts a prepared voice guidance audio track if it is still
 * the current prompt, and otherwise releases it.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.DataSetting;
import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;
import app.navigation4.RouteCacheEntry;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CollectionCategorySpinner;
import cn.zalleno.mapsdk.internal.DialogDismissListener;
import cn.zalleno.mapsdk.internal.LanguageNameInputView;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.MaxHeightScrollView;
import cn.zalleno.mapsdk.internal.PhotoCollectionView;
import cn.zalleno.mapsdk.internal.PhotoCollectionView2;
import cn.zalleno.mapsdk.internal.PlaybackStallWatchdog;
import cn.zalleno.mapsdk.internal.ResetTask;
import cn.zalleno.mapsdk.internal.SubmitClickListener;
import cn.zalleno.mapsdk.internal.ViewDialogBuilder;
import cn.zalleno.mapsdk.internal.VoiceGuidance;
import cn.zalleno.mapsdk.internal.WavLruCache;
import cn.zalleno.mapsdk.internal.CollectionPageView2;
import offline.OfflineRouteCache;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable dispatched by `mode`: 0 downloads an offline route, 1 opens the collection record editor,
 * 2 decodes a photo, 3 shows the decoded photo, anything else starts a prepared audio track.
 */
public final class MapBackgroundTask implements Runnable {
    /**
     * Selects the branch of run. Three constructors fix it at 0, 1 or 4, and the photo constructor
     * takes it from the caller (2 or 3 as used here).
     */
    public final int mode;
    /**
     * The object the job reports to: the navigation fragment, the collection page, the photo row
     * or the voice guidance. run casts it back according to mode.
     */
    public final Object owner;
    /**
     * Holds an Android Context in modes 0, 2 and 3, the owner id String in mode 1, or the
     * AudioTrack to play in the audio mode.
     */
    public final Object context;
    /**
     * Holds the route cache entry, the record JSON, the photo bytes, the decoded Bitmap, or the
     * speech File that is compared by identity with the guidance's current file.
     */
    public final Object data;
    /**
     * Holds the route, the JSON that carries the option lists and category catalog, the photo
     * array, or the WAV cache.
     */
    public final Object route;
    /**
     * Holds the route index handed to the retry, the request id compared with the page's current
     * one, the photo position, or the prompt sequence number.
     */
    public final int index;

    /**
     * Offline route download job; the index and entry are passed on to the retry task if the
     * download fails.
     */
    public MapBackgroundTask(NavigationFragment owner, Context context, RouteCacheEntry data, ZallenoRoute route, int index) {
        this.mode = 0;
        this.owner = owner;
        this.context = context;
        this.data = data;
        this.route = route;
        this.index = index;
    }

    /**
     * Editor job; index is the request id this response belongs to.
     */
    public MapBackgroundTask(CollectionPageView2 owner, int index, String context, JSONObject data, JSONObject route) {
        this.mode = 1;
        this.owner = owner;
        this.index = index;
        this.context = context;
        this.data = data;
        this.route = route;
    }

    /**
     * Photo job: mode 2 takes raw bytes in data, mode 3 takes a decoded Bitmap.
     */
    public MapBackgroundTask(PhotoCollectionView2 owner, Object data, Context context, int index, JSONArray route, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.context = context;
        this.index = index;
        this.route = route;
    }

    /**
     * Audio job; index is the prompt sequence number and data is the speech file the track was
     * prepared from.
     */
    public MapBackgroundTask(VoiceGuidance owner, AudioTrack context, int index, File data, WavLruCache route) {
        this.mode = 4;
        this.owner = owner;
        this.context = context;
        this.index = index;
        this.data = data;
        this.route = route;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = (Context) this.context;
                RouteCacheEntry data = (RouteCacheEntry) this.data;
                ZallenoRoute route = (ZallenoRoute) this.route;
                int index = this.index;
                NavigationFragment owner = (NavigationFragment) this.owner;
                // Declared outside the try so that finally can close it. It stays null if the
                // cache or client constructor throws, and then nothing is closed.
                MapServiceClient client = null;
                try {
                    OfflineRouteCache cache = new OfflineRouteCache(context, data.path, data.profile, data.language, route, 2);
                    client = new MapServiceClient(data.path, data.profile, BaseSingleton.createTokenProvider(context, data.path, data.profile), null);
                    client.setPublication(data.language);
                    // The download and the graph build run in order. An exception in either of
                    // them, or in the setup above, skips the rest and schedules a RouteTask on the
                    // UI handler.
                    cache.download(client, new DataSetting(2));
                    cache.buildRoutingGraph();
                } catch (Exception e) {
                    // Retry the download after 30 seconds
                    owner.uiHandler.postDelayed(new RouteTask(owner, route, index, data), 30000L);
                } finally {
                    // Runs on both success and failure, so the client never stays open after this
                    // task.
                    if (client != null) {
                        client.close();
                    }
                }
                break;
            }
            case 1:
                CollectionPageView2 page = (CollectionPageView2) this.owner;
                // The editor is built only if the page is open and this task's index still equals
                // the page's requestId. A response to an earlier request is dropped without
                // clearing loading.
                if (!page.closed) {
                    int requestId = page.requestId;
                    if (this.index == requestId) {
                        page.loading = false;

                        Context context2 = page.getContext();
                        LinearLayout root = new LinearLayout(context2);
                        // 1 is LinearLayout.VERTICAL; the header's gravity 16 below is
                        // CENTER_VERTICAL.
                        root.setOrientation(1);
                        root.setTag("collection-record-editor");
                        root.setBackground(MapUtils.topRoundedBackground(context2, -1));
                        root.setFocusableInTouchMode(true);

                        LinearLayout header = new LinearLayout(context2);
                        header.setGravity(16);
                        header.setPadding(page.dp(16), 0, page.dp(8), 0);
                        TextView title = MapUtils.createLabel(context2, page.localize("编辑采集记录"), 17, -14404021, true);
                        int titleHeight = page.dp(44);
                        header.addView(title, new LinearLayout.LayoutParams(0, titleHeight, 1.0f));
                        ImageButton topCloseBtn = MapUtils.createIconButton(context2, "close", page.localize("关闭"));
                        int closeWidth = page.dp(44);
                        int closeHeight = page.dp(44);
                        header.addView(topCloseBtn, new LinearLayout.LayoutParams(closeWidth, closeHeight));
                        root.addView(header);

                        LinearLayout body = new LinearLayout(context2);
                        body.setOrientation(1);
                        body.setPadding(page.dp(16), page.dp(4), page.dp(16), page.dp(8));

                        EditText nameField = new EditText(context2);
                        nameField.setSingleLine(true);
                        LanguageNameInputView nameInput = new LanguageNameInputView(context2, nameField);
                        JSONObject data = (JSONObject) this.data;
                        JSONObject backgroundNames = data.optJSONObject("names");
                        nameInput.load(data.optString("defaultLanguage", "zh-CN"), data.optString("defaultLanguage", "zh-CN"), data.optString("name"), backgroundNames);
                        int nameHeight = page.dp(80);
                        body.addView(nameInput, new LinearLayout.LayoutParams(-1, nameHeight));

                        // kind decides the extra fields: building gets a type spinner and a levels
                        // field, poi gets a category spinner, and any other kind gets neither.
                        boolean hasBuilding = data.optString("kind").equals("building");
                        boolean hasPoi = data.optString("kind").equals("poi");
                        // values and labels are parallel lists, so label i is the display text for
                        // value i. values also goes to the save listener, which lets a spinner
                        // position be mapped back to a value.
                        ArrayList values = new ArrayList();
                        ArrayList labels = new ArrayList();
                        String defaultValue = hasBuilding ? "BUILDING" : "POI";
                        CollectionCategorySpinner categorySpinner = new CollectionCategorySpinner(context2, defaultValue, values);

                        EditText levelsInput = new EditText(context2);
                        levelsInput.setSingleLine(true);
                        MapUtils.styleEditText(levelsInput);
                        // Input type 2 is TYPE_CLASS_NUMBER, and the length filter allows at most
                        // three characters.
                        levelsInput.setInputType(2);
                        levelsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

                        if (hasBuilding || hasPoi) {
                            // POI options are plain strings used as both value and label. Building
                            // options are objects with value and label fields. Each label is
                            // localized using the matching entry in the categoryCatalog list for
                            // the kind, and that list may be null.
                            String optionsField = hasPoi ? "poiCategories" : "buildingTypes";
                            JSONObject backgroundRoute = (JSONObject) this.route;
                            JSONArray options = backgroundRoute.optJSONArray(optionsField);
                            JSONObject catalog = backgroundRoute.optJSONObject("categoryCatalog");
                            JSONArray catalogOptions = catalog == null ? null : catalog.optJSONArray(hasPoi ? "poi" : "building");
                            if (options != null) {
                                for (int i = 0; i < options.length(); ++i) {
                                    String value;
                                    if (hasPoi) {
                                        value = options.optString(i);
                                    } else {
                                        value = options.optJSONObject(i).optString("value");
                                    }
                                    values.add(value);

                                    String label;
                                    if (hasPoi) {
                                        label = value;
                                    } else {
                                        label = options.optJSONObject(i).optString("label");
                                    }
                                    labels.add(MapUtils.localizedTitle(context2, label, MapUtils.findOptionByValue(value, catalogOptions)));
                                }
                            }

                            String category = data.optString("category");
                            // A saved category that is not among the options is appended as its
                            // own value and label, so indexOf below always finds it. Example:
                            // options [A, B] and category C give values [A, B, C] and selection 2.
                            if (!values.contains(category)) {
                                values.add(category);
                                labels.add(category);
                            }
                            categorySpinner.setItems(catalogOptions, labels);
                            categorySpinner.setSelection(values.indexOf(category));
                            categorySpinner.setContentDescription(page.localize("类型"));
                            int spinnerHeight = page.dp(44);
                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(-1, spinnerHeight);
                            spinnerParams.topMargin = page.dp(8);
                            body.addView(MapUtils.createFilterRow(context2, page.localize(hasBuilding ? "建筑类型" : "地点类型"), categorySpinner), spinnerParams);
                        }

                        if (hasBuilding) {
                            TextView levelsLabel = MapUtils.createLabel(page.getContext(), page.localize("建筑楼层"), 13, -9141352, true);
                            int labelHeight = page.dp(26);
                            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, labelHeight);
                            labelParams.topMargin = page.dp(12);
                            body.addView(levelsLabel, labelParams);
                            levelsInput.setHint(page.localize("选填"));
                            // A JSON null for levels shows an empty field instead of the text that
                            // optString would return for it.
                            levelsInput.setText(data.isNull("levels") ? "" : data.optString("levels"));
                            int levelsHeight = page.dp(48);
                            body.addView(levelsInput, new LinearLayout.LayoutParams(-1, levelsHeight));
                        }

                        JSONArray photos = data.optJSONArray("photos");
                        // The photo row is created only for a non-empty photos array, and only
                        // then does the dialog get a dismiss handler for it.
                        PhotoCollectionView2 photoRow = photos != null && photos.length() > 0 ? new PhotoCollectionView2(context2, page.title, photos) : null;
                        if (photoRow != null) {
                            body.addView(photoRow);
                        }

                        TextView statusLabel = MapUtils.createLabel(context2, "", 12, -9141352, false);
                        // 8 is View.GONE, so the status label starts hidden.
                        statusLabel.setVisibility(8);
                        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
                        statusParams.topMargin = page.dp(12);
                        body.addView(statusLabel, statusParams);

                        MaxHeightScrollView scroll = new MaxHeightScrollView(page, context2);
                        scroll.addView(body);
                        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

                        LinearLayout buttons = new LinearLayout(context2);
                        buttons.setPadding(page.dp(16), page.dp(8), page.dp(16), page.dp(12));
                        Button cancelBtn = page.createButton("取消", new ResetTask(0), false);
                        Button saveBtn = page.createButton("保存", new ResetTask(0), true);
                        saveBtn.setTag("collection-editor-save");
                        int cancelHeight = page.dp(44);
                        buttons.addView(cancelBtn, new LinearLayout.LayoutParams(0, cancelHeight, 1.0f));
                        int saveHeight = page.dp(44);
                        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, saveHeight, 1.6f);
                        saveParams.leftMargin = page.dp(8);
                        buttons.addView(saveBtn, saveParams);
                        root.addView(buttons);

                        ViewDialogBuilder builder = new ViewDialogBuilder(context2, context2);
                        builder.setView(root);
                        AlertDialog dialog = builder.create();
                        // The dialog is stored on the page before it is shown.
                        page.dialog = dialog;
                        if (photoRow != null) {
                            dialog.setOnDismissListener(new DismissHandler(3, photoRow));
                        }
                        // Both the header close button and cancel only dismiss the dialog.
                        topCloseBtn.setOnClickListener(new DialogDismissListener(dialog, 1));
                        cancelBtn.setOnClickListener(new DialogDismissListener(dialog, 2));
                        dialog.show();
                        root.requestFocus();

                        String ownerId = (String) this.context;
                        // Save is wired after show and receives every input, the value list, the
                        // spinner, the buttons and the dialog, so it can read the fields and act
                        // on the controls.
                        saveBtn.setOnClickListener(new SubmitClickListener(page, nameInput, statusLabel, data, hasPoi, hasBuilding, values, categorySpinner, levelsInput, dialog, saveBtn, cancelBtn, topCloseBtn, ownerId, context2));
                    }
                }
                break;
            case 2:
                PhotoCollectionView2 photoRow2 = (PhotoCollectionView2) this.owner;
                byte[] data2 = (byte[]) this.data;
                // decodeByteArray returns null for bytes it cannot decode. The null is still
                // posted, and mode 3 then neither shows nor recycles anything.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length);
                Handler mapHandler2 = photoRow2.mainHandler;
                Context context3 = (Context) this.context;
                int index2 = this.index;
                JSONArray photos2 = (JSONArray) this.route;
                // Display is posted to the row's main handler as a new mode 3 task that carries
                // the same context, index and photo array.
                mapHandler2.post(new MapBackgroundTask(photoRow2, bitmap, context3, index2, photos2, 3));
                break;
            case 3:
                PhotoCollectionView2 photoRowContext3 = (PhotoCollectionView2) this.owner;
                // If the row has closed in the meantime, the bitmap is recycled instead of shown.
                if (photoRowContext3.closed) {
                    if (((Bitmap) this.data) != null) {
                        ((Bitmap) this.data).recycle();
                    }
                } else if (((Bitmap) this.data) != null) {
                    // The preview gets a 1-based position and the total count. Example: index 0 in
                    // a 4-photo array passes 1 and 4.
                    int i2 = this.index + 1;
                    JSONArray photosCtx3 = (JSONArray) this.route;
                    int photoCount = photosCtx3.length();
                    Bitmap mapBitmap = (Bitmap) this.data;
                    photoRowContext3.dialog = PhotoCollectionView.showPhotoPreview((Context) this.context, mapBitmap, i2, photoCount);
                }
                break;
            default:
                VoiceGuidance guidance = (VoiceGuidance) this.owner;
                AudioTrack track = (AudioTrack) this.context;
                int seqNum = this.index;
                File activeTracks = (File) this.data;
                WavLruCache wavCache = (WavLruCache) this.route;
                Object _lock = guidance.lock;

                // The track is removed from activeTracks under the guidance lock. If it was
                // already gone, this task returns without playing or releasing it.
                synchronized (_lock) {
                    if (!guidance.activeTracks.remove(track)) {
                        return;
                    }
                }
                // Playback requires that guidance is not stopped and is enabled, that its sequence
                // equals this task's number, and that speechFile is the same File object. If any
                // check fails, control falls through to the release at the end.
                if (!guidance.stopped
                        && guidance.enabled
                        && seqNum == guidance.sequence
                        && activeTracks == guidance.speechFile) {
                    if (guidance.checkPromptStillValid()) {
                        // If audio focus is denied, the track is released and the denial handler
                        // runs.
                        if (!guidance.requestAudioFocus()) {
                            VoiceGuidance.releaseTrack(track);
                            guidance.onAudioFocusDenied();
                            return;
                        }
                        // Validity is checked again after the focus request; if it no longer
                        // holds, the track is released below.
                        if (guidance.checkPromptStillValid()) {
                            // Any current track is stopped before this one becomes audioTrack.
                            guidance.stopAudioTrack();
                            guidance.peakSignal = wavCache.missCount;
                            try {
                                guidance.audioTrack = track;
                                track.setVolume(1.0f);
                                track.play();
                                guidance.onPlaybackStarted();
                                guidance.statusText = "\u517c\u5bb9\u64ad\u653e\u5df2\u5f00\u59cb";
                                // A PlaybackStallWatchdog stamped with the start time is kept as
                                // playbackTimeout and first runs 100 ms later.
                                Object playbackTimeout = guidance.playbackTimeout = new PlaybackStallWatchdog(guidance, track, wavCache, SystemClock.elapsedRealtime());
                                guidance.handler.postDelayed((Runnable) playbackTimeout, 100L);
                            } catch (RuntimeException error) {
                                guidance.lastError = error.toString();
                                guidance.stopAudioTrack();
                                guidance.startFilePlayback();
                            }
                            return;
                        }
                    }
                }
                // Reached only when a validity check failed, so the track is released without
                // playing.
                VoiceGuidance.releaseTrack(track);
                break;
        }
    }
}
