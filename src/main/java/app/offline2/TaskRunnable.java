/*
 * Runs one of several small jobs chosen by kind, and each job casts target and payload to the
 * types it expects, so a kind paired with the wrong target fails with ClassCastException. Most UI
 * jobs first compare index with a version or sequence counter on the target and do nothing when
 * they differ, which drops results from superseded requests. Kind 3 performs a region-language
 * lookup and posts its result back through the view's handler as kind 4. Kind 0 relays AssetLoader
 * results, and any kind outside 0 to 9 runs an offline route download that reports through
 * ProgressScheduleTask.
 */
package app.offline2;

import app.navigation2.NavigationFragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionPageView2;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.FileDraftStore;
import cn.zalleno.mapsdk.internal.LanguageNameInputView;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.OpusIOException;
import cn.zalleno.mapsdk.internal.RetryState;
import cn.zalleno.mapsdk.internal.VoiceGuidance;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.navigation4.ProgressScheduleTask;
import app.navigation4.RouteCacheEntry;

import app.data.DataSetting;
import app.examples.menu.ClickActionHandler;
import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;
import app.map3.RouteBand;
import app.map3.ViewportLoader;
import offline.OfflineRouteCache;

import java.time.Instant;
import java.util.Date;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch of run(): values 0 to 9 each have their own case, and every other value
     * runs the route download.
     */
    public final int kind;
    public final Object target;
    /**
     * Holds a request sequence number, a list position or a filter index, depending on kind.
     */
    public final int index;
    /**
     * Its type depends on kind: a Serializable result, an exception, a route band, coordinates, a
     * JSON response, a list of records or a scroll view.
     */
    public final Object payload;

    public TaskRunnable(Object target, int index, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Both constructors store the same four values; overload resolution by argument type (int then
     * Object, or Object then int) decides which one a call uses.
     */
    public TaskRunnable(Object target, Object payload, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AssetLoader assetLoader = (AssetLoader) this.target;
                LoadCallback loadCallback = assetLoader.listener;
                Serializable serializable = (Serializable) this.payload;
                int i3 = this.index;
                // This runs on the AssetLoader's executor, because postResult queues this task
                // there.
                loadCallback.onResult(i3, serializable);
                return;
            }
            case 1: {
                NavigationFragment mapFragment = (NavigationFragment)this.target;
                // cancelCount works as a generation number, so a failure reported for an older
                // generation, or after the layout is gone, is ignored.
                int n = mapFragment.cancelCount;
                int n2 = this.index;

                if (n2 == n && mapFragment.containerLayout != null) {
                    mapFragment.downloadPaused = false;

                    // The status line is the localized prefix followed by the exception message,
                    // or by a localized network-unavailable text when the exception has no
                    // message.
                    String message = mapFragment.localize("沿线地图未完成 · 点击检查并重试：");
                    String errorMsg;
                    Throwable throwable = (Exception)this.payload;

                    if (throwable.getMessage() != null) {
                        errorMsg = throwable.getMessage();
                    } else {
                        errorMsg = mapFragment.localize("网络不可用");
                    }
                    mapFragment.showCacheStatus(message + errorMsg);

                    // 可重试的错误按退避延迟再次调度
                    if (mapFragment.isSilentPreparation() && OfflineRouteCache.isRetryable(throwable)) {
                        // Pre-incrementing means the backoff delay is computed from the bumped
                        // dataVersion; delayedAction is then posted on the UI handler, and only
                        // for retryable failures during silent preparation.
                        int retryVersion = ++mapFragment.dataVersion;
                        mapFragment.uiHandler.postDelayed(mapFragment.delayedAction, RetryState.backoffDelay(retryVersion));
                    }

                    // 重置缓存标签
                    mapFragment.cacheLabel = "";

                    // 刷新界面
                    mapFragment.refreshCameraState();
                }
                break;
            }
            case 2: {
                NavigationFragment mapFragment = (NavigationFragment) this.target;
                int i3 = this.index;
                RouteBand routeBand = (RouteBand) this.payload;
                // A route band is applied only while navigation is active, the layout exists and
                // index still equals configVersion, so a band computed for an older configuration
                // is discarded.
                if (i3 == mapFragment.configVersion && mapFragment.isNavigating && mapFragment.containerLayout != null) {
                    mapFragment.mapTileProvider = routeBand;
                    // Both atomic counters advance, marking map state and outstanding requests as
                    // changed before overlays are redrawn and refresh restarts.
                    mapFragment.mapStateVersion.incrementAndGet();
                    mapFragment.requestCounter.incrementAndGet();
                    mapFragment.cacheLabel = "";
                    ViewportLoader viewportLoader = mapFragment.activeRouteSession;
                    if (viewportLoader != null) {
                        // When a viewport session is active it is filtered to the new band as
                        // well; without one, only the fragment's field changes.
                        viewportLoader.setFilter(routeBand);
                    }
                    mapFragment.refreshMapOverlays();
                    mapFragment.restartRefresh();
                    return;
                }
                return;
            }
            case 3: {
                CollectionPageView collectionPageView = (CollectionPageView) this.target;
                ZallenoLatLng zallenoLatLng = (ZallenoLatLng) this.payload;
                int i4 = this.index;
                collectionPageView.getClass();
                try {
                    // The coordinates go straight into the query string. The response is the
                    // call's return value, so this case waits for the request on whichever thread
                    // runs it.
                    JSONObject regionLanguageRequest = CollectionSession.request(collectionPageView.uploadServer, "/region-language?latitude=" + zallenoLatLng.getLatitude() + "&longitude=" + zallenoLatLng.getLongitude(), null, false);
                    Handler handler = collectionPageView.handler;
                    // The result goes to the view's handler as kind 4 with the same index, which
                    // that case checks against searchSeq. Any exception is swallowed and nothing
                    // is posted, so the language stays as it was.
                    handler.post(new TaskRunnable(collectionPageView, i4, regionLanguageRequest, 4));
                    return;
                } catch (Exception unused) {
                    return;
                }
            }
            case 4: {
                CollectionPageView collectionPageView = (CollectionPageView) this.target;
                // Responses that arrive after the view is destroyed, or after searchSeq has moved
                // on to a newer lookup, are ignored.
                if (!collectionPageView.destroyed && this.index == collectionPageView.searchSeq) {
                    LanguageNameInputView languageNameInputView = collectionPageView.nameField;
                    if (languageNameInputView.isNameEmpty()) {
                        // Only a still-empty name gets a region default, and a missing
                        // defaultLanguage falls back to zh-CN. E.g. {"defaultLanguage":"my-MM"}
                        // switches the input to my-MM when that code is in languageCodes, while a
                        // code not in that list changes nothing.
                        String optString = ((JSONObject) this.payload).optString("defaultLanguage", "zh-CN");
                        if (Arrays.asList(languageNameInputView.languageCodes).contains(optString) && languageNameInputView.isNameEmpty()) {
                            languageNameInputView.defaultLanguage = optString;
                            languageNameInputView.switchLanguage(optString);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                CollectionPageView collectionPageView = (CollectionPageView) this.target;
                List list = (List) this.payload;
                int i5 = this.index;
                // Any queued redraw is cancelled first, so a redraw scheduled for the previously
                // shown state does not fire.
                collectionPageView.handler.removeCallbacks(collectionPageView.redrawTask);
                collectionPageView.redrawScheduled = false;
                // Looks up a locally queued submission for the chosen record's requestId and
                // mirrors it onto the record: it is attached as pendingSubmission when found and
                // removed otherwise. A JSONException leaves the record as it was.
                JSONObject pendingSubmission = MapUtils.loadQueuedSubmission(collectionPageView.getContext(), ((JSONObject) list.get(i5)).optString("requestId"));
                try {
                    if (pendingSubmission != null) {
                        ((JSONObject) list.get(i5)).put("pendingSubmission", pendingSubmission);
                    } else {
                        ((JSONObject) list.get(i5)).remove("pendingSubmission");
                    }
                } catch (JSONException unused2) {
                }
                FileDraftStore draftStore = collectionPageView.draftStore;
                byte[] draftBytes = ((JSONObject) list.get(i5)).toString().getBytes(StandardCharsets.UTF_8);
                // The record is written to the draft store as UTF-8 JSON only when the store is
                // not dirty, so a draft with unsaved local changes is kept. A copy of the byte
                // array is passed.
                if (!draftStore.dirty) {
                    draftStore.writeBytes(draftBytes.clone());
                }
                // All in-memory collection state is reset before restoreDraft, so nothing from the
                // previously open record remains next to what gets restored.
                collectionPageView.outlinePoints.clear();
                collectionPageView.samples.clear();
                collectionPageView.fixes.clear();
                collectionPageView.pickedLatLng = null;
                collectionPageView.lastRecordedSample = null;
                collectionPageView.pendingSubmission = null;
                collectionPageView.recording = false;
                collectionPageView.review = false;
                collectionPageView.restoreDraft();
                collectionPageView.redrawOverlays();
                collectionPageView.updateControls();
                collectionPageView.fitRouteBounds();
                String str = "";
                Context context = collectionPageView.getContext();
                String str2 = collectionPageView.requestId;
                // Reads road-upload-queue/<requestId>.json in the app's files directory while
                // holding the MapUtils class monitor, the same lock any static synchronized
                // MapUtils method takes. A missing or unreadable file leaves the error text empty.
                synchronized (MapUtils.class) {
                    try {
                        str = MapUtils.readJsonFile(new File(new File(context.getFilesDir(), "road-upload-queue"), str2 + ".json")).optString("error");
                    } catch (Exception unused3) {
                    }
                }
                // A non-empty stored error is appended to the upload status text after a " · "
                // separator.
                if (!str.isEmpty()) {
                    collectionPageView.statusText.setText(MapUtils.getUploadStatusText(collectionPageView.getContext(), collectionPageView.requestId) + " · " + str);
                }
                // Categories are loaded only when the upload server has auth.
                if (CollectionSession.hasAuth(collectionPageView.uploadServer)) {
                    collectionPageView.loadCategories();
                    return;
                }
                return;
            }
            case 6: {
                CollectionPageView2 collectionPageView2 = (CollectionPageView2) this.target;
                // Selects the tapped filter, runs the search, then scrolls the chip strip so the
                // chip's left edge sits 8 dp in from the start, clamped at 0. E.g. a chip at 100
                // px with dp(8) = 24 scrolls to 76, and a chip at 10 px scrolls to 0.
                collectionPageView2.filterSpinner.setSelection(this.index);
                collectionPageView2.onSearch();
                ((HorizontalScrollView) this.payload).smoothScrollTo(Math.max(0, collectionPageView2.filterButtons[this.index].getLeft() - collectionPageView2.dp(8)), 0);
                return;
            }
            case 7: {
                CollectionPageView2 collectionPageView2 = (CollectionPageView2) this.target;
                // A response is rendered only if the page is still open and index equals the
                // latest requestId, so an older search's response is dropped.
                if (!collectionPageView2.closed && this.index == collectionPageView2.requestId) {
                    collectionPageView2.loading = false;
                    collectionPageView2.searchButton.setEnabled(true);
                    JSONObject jSONObject = (JSONObject) this.payload;
                    JSONArray optJSONArray = jSONObject.optJSONArray("items");
                    int optInt = jSONObject.optInt("total");
                    collectionPageView2.statusText.setText(collectionPageView2.localize("共 {count} 条").replace("{count}", String.valueOf(optInt)));
                    // Pages hold 10 items, and the label shows page+1 over ceil(total/10), at
                    // least 1. With total 23 on page 0 it reads 1 / 3 and next is enabled since 10
                    // < 23. On page 2 the check 30 < 23 fails and next is disabled. With total 0
                    // the label is 1 / 1.
                    collectionPageView2.pageLabel.setText((collectionPageView2.page + 1) + " / " + Math.max(1, (optInt + 9) / 10));
                    collectionPageView2.prevButton.setEnabled(collectionPageView2.page > 0);
                    collectionPageView2.nextButton.setEnabled((collectionPageView2.page + 1) * 10 < optInt);
                    // Disabled paging buttons are also dimmed to 0.35 alpha.
                    collectionPageView2.prevButton.setAlpha(collectionPageView2.page > 0 ? 1.0f : 0.35f);
                    collectionPageView2.nextButton.setAlpha((collectionPageView2.page + 1) * 10 < optInt ? 1.0f : 0.35f);
                    // A missing or empty items array shows the empty-state message instead of
                    // cards.
                    if (optJSONArray == null || optJSONArray.length() == 0) {
                        collectionPageView2.showEmptyState(collectionPageView2.localize("还没有匹配的采集记录"));
                        return;
                    }
                    int i6 = 0;
                    while (i6 < optJSONArray.length()) {
                        JSONObject optJSONObject = optJSONArray.optJSONObject(i6);
                        // Entries that are not JSON objects are skipped; each remaining item
                        // becomes one card appended to listContainer.
                        if (optJSONObject != null) {
                            Context context2 = collectionPageView2.getContext();
                            String optString2 = optJSONObject.optString("requestId");
                            String optString3 = optJSONObject.optString("kind");
                            // Kind building or road gets its own label and icon; any other kind,
                            // including a missing one, is shown as a place with the pin icon.
                            String str3 = collectionPageView2.localize(optString3.equals("building") ? "建筑" : optString3.equals("road") ? "线路" : "地点");
                            boolean optBoolean = optJSONObject.optBoolean("editable");
                            LinearLayout linearLayout = new LinearLayout(context2);
                            // Orientation 1 is LinearLayout.VERTICAL, and the -1 and -2 layout
                            // sizes used below are MATCH_PARENT and WRAP_CONTENT.
                            linearLayout.setOrientation(1);
                            linearLayout.setPadding(collectionPageView2.dp(14), collectionPageView2.dp(14), collectionPageView2.dp(14), collectionPageView2.dp(8));
                            linearLayout.setTag("collection-record-card");
                            // The ripple wraps a rounded background, and clipping to the outline
                            // keeps the ripple inside the rounded corners.
                            linearLayout.setBackground(new RippleDrawable(ColorStateList.valueOf(270823397), MapUtils.roundedBackground(context2, -1, 15, 0), null));
                            linearLayout.setClipToOutline(true);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                            layoutParams.bottomMargin = collectionPageView2.dp(10);
                            collectionPageView2.listContainer.addView(linearLayout, layoutParams);
                            LinearLayout linearLayout2 = new LinearLayout(context2);
                            // Gravity 48 is Gravity.TOP, which aligns the icon with the top of a
                            // title that may wrap to two lines.
                            linearLayout2.setGravity(48);
                            ImageView imageView = new ImageView(context2);
                            imageView.setImageDrawable(MapUtils.createIcon(context2, optString3.equals("building") ? "building" : optString3.equals("road") ? "route" : "pin", -14389275, 22));
                            imageView.setPadding(collectionPageView2.dp(9), collectionPageView2.dp(9), collectionPageView2.dp(9), collectionPageView2.dp(9));
                            imageView.setBackground(MapUtils.roundedBackground(context2, -1182465, 12, 0));
                            linearLayout2.addView(imageView, new LinearLayout.LayoutParams(collectionPageView2.dp(40), collectionPageView2.dp(40)));
                            LinearLayout linearLayout3 = new LinearLayout(context2);
                            linearLayout3.setOrientation(1);
                            TextView createLabel = MapUtils.createLabel(context2, optJSONObject.optString("name"), 16, -14404021, true);
                            createLabel.setMaxLines(2);
                            createLabel.setEllipsize(TextUtils.TruncateAt.END);
                            linearLayout3.addView(createLabel);
                            StringBuilder sb = new StringBuilder();
                            sb.append(str3);
                            sb.append(" · ");
                            String optString4 = optJSONObject.optString("createdAt");
                            String str4;
                            try {
                                // createdAt is parsed as an ISO-8601 instant and formatted in the
                                // app's language. If parsing fails, the raw text is shown with T
                                // replaced by a space and Z removed.
                                str4 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.forLanguageTag(MapRouteUtils.getLanguageTag(collectionPageView2.getContext()))).format(Date.from(Instant.parse(optString4)));
                            } catch (Exception unused4) {
                                str4 = optString4.replace('T', ' ').replace("Z", "");
                            }
                            sb.append(str4);
                            TextView createLabel2 = MapUtils.createLabel(context2, sb.toString(), 11, -9141352, false);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                            layoutParams2.topMargin = collectionPageView2.dp(5);
                            linearLayout3.addView(createLabel2, layoutParams2);
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                            layoutParams3.leftMargin = collectionPageView2.dp(12);
                            linearLayout2.addView(linearLayout3, layoutParams3);
                            linearLayout.addView(linearLayout2);
                            LinearLayout linearLayout4 = new LinearLayout(context2);
                            // Gravity 16 is CENTER_VERTICAL for the row of badges and the edit
                            // button.
                            linearLayout4.setGravity(16);
                            JSONObject optJSONObject2 = optJSONObject.optJSONObject("names");
                            String[] strArr = {"zh-CN", "en-US", "my-MM"};
                            String[] strArr2 = {"中文", "EN", "မြန်မာ"};
                            for (int i7 = 0; i7 < 3; i7++) {
                                // A badge appears for each of the three codes present in names.
                                // When names is absent, only the defaultLanguage (zh-CN if
                                // missing) gets one. E.g. names holding only en-US shows EN, and
                                // no names with defaultLanguage my-MM shows only the Burmese
                                // badge.
                                if ((optJSONObject2 != null && optJSONObject2.has(strArr[i7])) || (optJSONObject2 == null && strArr[i7].equals(optJSONObject.optString("defaultLanguage", "zh-CN")))) {
                                    TextView createLabel3 = MapUtils.createLabel(context2, strArr2[i7], 10, -8614493, false);
                                    createLabel3.setGravity(17);
                                    createLabel3.setPadding(collectionPageView2.dp(7), collectionPageView2.dp(3), collectionPageView2.dp(7), collectionPageView2.dp(3));
                                    createLabel3.setBackground(MapUtils.roundedBackground(context2, -788742, 5, 0));
                                    LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
                                    layoutParams4.rightMargin = collectionPageView2.dp(5);
                                    linearLayout4.addView(createLabel3, layoutParams4);
                                }
                            }
                            // A zero-width view with weight 1 takes the free space, so the edit
                            // button sits at the end of the row.
                            linearLayout4.addView(new View(context2), new LinearLayout.LayoutParams(0, 1, 1.0f));
                            // The edit button dispatches action 20 with the record's requestId. It
                            // is disabled and dimmed to 0.4 alpha when the record is not editable.
                            Button createButton = collectionPageView2.createButton("编辑", new DispatchRunnable(collectionPageView2, 20, optString2), false);
                            createButton.setTag("collection-record-edit-" + optString2);
                            createButton.setTextColor(-14389275);
                            BaseSingleton.applyButtonStyle(createButton);
                            createButton.setTextSize(12.0f);
                            createButton.setMinWidth(collectionPageView2.dp(72));
                            createButton.setBackgroundColor(0);
                            createButton.setEnabled(optBoolean);
                            createButton.setAlpha(optBoolean ? 1.0f : 0.4f);
                            createButton.setContentDescription(collectionPageView2.localize("编辑") + " " + optJSONObject.optString("name"));
                            Drawable createIcon = MapUtils.createIcon(context2, "edit", -14389275, 14);
                            createIcon.setBounds(0, 0, collectionPageView2.dp(14), collectionPageView2.dp(14));
                            createButton.setCompoundDrawables(createIcon, null, null, null);
                            createButton.setCompoundDrawablePadding(collectionPageView2.dp(5));
                            linearLayout4.addView(createButton, new LinearLayout.LayoutParams(-2, collectionPageView2.dp(40)));
                            LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
                            layoutParams5.topMargin = collectionPageView2.dp(9);
                            linearLayout.addView(linearLayout4, layoutParams5);
                            // The whole card is clickable only for editable records.
                            if (optBoolean) {
                                linearLayout.setOnClickListener(new ClickActionHandler(collectionPageView2, 12, optString2));
                            }
                        }
                        i6++;
                    }
                    return;
                }
                return;
            }
            case 8: {
                CollectionPageView2 collectionPageView2 = (CollectionPageView2) this.target;
                // Uses the same staleness guard as the success case. On failure only the previous
                // button is updated; next keeps its state.
                if (!collectionPageView2.closed && this.index == collectionPageView2.requestId) {
                    collectionPageView2.loading = false;
                    collectionPageView2.searchButton.setEnabled(true);
                    collectionPageView2.prevButton.setEnabled(collectionPageView2.page > 0);
                    collectionPageView2.statusText.setText(collectionPageView2.localize("加载失败，请重试"));
                    // An OpusIOException shows a sign-in prompt in the empty state; any other
                    // exception repeats the generic retry message.
                    collectionPageView2.showEmptyState((Exception) this.payload instanceof OpusIOException ? collectionPageView2.localize("请登录Lumora 账号") : collectionPageView2.localize("加载失败，请重试"));
                    return;
                }
                return;
            }
            case 9: {
                VoiceGuidance voiceGuidance = (VoiceGuidance) this.target;
                Exception exception = (Exception) this.payload;
                int i8 = this.index;
                // A playback failure is handled only for the current request while guidance is
                // running and enabled. In that case the error text goes to lastError and playback
                // falls back to startFilePlayback.
                if (!voiceGuidance.stopped && voiceGuidance.enabled && i8 == voiceGuidance.sequence) {
                    voiceGuidance.lastError = exception.toString();
                    voiceGuidance.startFilePlayback();
                    return;
                }
                return;
            }
            default: {
                NavigationForegroundService service = (NavigationForegroundService) this.target;
                RouteCacheEntry routeInfo = (RouteCacheEntry) this.payload;
                int i2 = this.index;
                NavigationForegroundService current = NavigationForegroundService.currentInstance;
                service.getClass();
                // session starts as null, so the finally block can tell whether a client was ever
                // created; if the task returns before creation, there is nothing to close.
                MapServiceClient session = null;
                try {
                    // 检查线程中断
                    if (Thread.currentThread().isInterrupted()) {
                        // An interrupt before any work returns without posting a result, so the
                        // service is told neither success nor failure.
                        return;
                    }

                    // 创建缓存
                    OfflineRouteCache cache = new OfflineRouteCache(
                            service.getApplicationContext(),
                            routeInfo.path,
                            routeInfo.profile,
                            routeInfo.language,
                            routeInfo.route,
                            2
                    );

                    // Any Exception from cache creation onward posts ProgressScheduleTask with
                    // code 1 for index i2. Otherwise download runs before buildRoutingGraph, and
                    // code 0 is posted to the main handler once both finish.
                    Context appContext = service.getApplicationContext();
                    // The client gets a token provider for the same path and profile, and is
                    // stored on service.routeSaveSession during the download so it can be reached
                    // through the service.
                    session = new MapServiceClient(routeInfo.path, routeInfo.profile, BaseSingleton.createTokenProvider(appContext, routeInfo.path, routeInfo.profile), null);

                    // 关联会话
                    service.routeSaveSession = session;

                    // 设置出版
                    session.setPublication(routeInfo.language);

                    // 再次检查中断
                    if (Thread.currentThread().isInterrupted()) {
                        // A second interrupt check after session setup; returning here still runs
                        // the finally block, which closes the client.
                        return;
                    }

                    // 开始下载
                    cache.download(session, new DataSetting(3));

                    // 构建路由图
                    cache.buildRoutingGraph();

                    // 通知主线程完成
                    service.mainHandler.post(new ProgressScheduleTask(service, i2, 0));

                } catch (Exception e) {
                    // 通知主线程失败
                    service.mainHandler.post(new ProgressScheduleTask(service, i2, 1));
                } finally {
                    // 关闭会话
                    if (session != null) {
                        // The client is closed whether the download succeeded, failed or returned
                        // early after the client was created.
                        session.close();
                    }

                    // 清除会话引用
                    if (service.routeSaveSession == session) {
                        // The field is cleared only if it still holds this task's client, so a
                        // client installed by a newer download stays in place.
                        service.routeSaveSession = null;
                    }
                }
                break;
            }
        }
    }

}
