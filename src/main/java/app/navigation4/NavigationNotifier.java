/*
 * Shows navigation progress for a foreground service through a notification channel, two kinds of
 * ongoing notification and a floating card managed through OverlayWindow. The liveSurfaces flag is
 * read once from the app's manifest metadata and selects every branch. When it is off, only the
 * plain background notification is used and the card is dismissed. On API 26+, createChannel must
 * run before either builder so that the channel ID they use exists. Maneuver icons and the
 * app-icon badge are rendered lazily and cached in this instance.
 */
package app.navigation4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.compat.AndroidCompatHelpers;
import app.compat.StyleFactory;
import app.data.ContentInfoHelper;
import app.examples.menu.ReleaseTask;
import app.map.ViewClickHandler;
import app.storage.NavInstructions;

import java.util.HashMap;
import java.util.Locale;

public final class NavigationNotifier {
    public final Service service;
    public final int requestCode;
    /**
     * Fixed at construction. It chooses the channel, the lock-screen visibility and which
     * notification builder is used.
     */
    public final boolean liveSurfaces;
    /**
     * Notification maneuver bitmaps keyed by notice id, never evicted. The overlay keeps its own
     * cache at a larger size.
     */
    public final HashMap iconCache;
    public final OverlayWindow overlay;
    /**
     * App icon at 28dp for the notification badge. It stays null after a failed render and is
     * tried again on the next build.
     */
    public Bitmap cachedIcon;
    public String lastRouteKey;
    /**
     * Set on the first live updateOverlay call, so the device capability summary is logged once
     * per instance.
     */
    public boolean capabilityLogged;

    public NavigationNotifier(Service service) {
        this.iconCache = new HashMap();
        this.lastRouteKey = "";
        this.service = service;
        // Shared by the launch and stop PendingIntents. They stay distinct because one targets an
        // activity and the other a service.
        requestCode = 4817;
        boolean live = false;
        try {
            ApplicationInfo appInfo = service.getPackageManager().getApplicationInfo(service.getPackageName(), PackageManager.GET_META_DATA);
            BaseBundle meta = appInfo.metaData;
            // Missing metadata or a missing key means enabled; only an explicit false turns live
            // surfaces off.
            live = meta == null || meta.getBoolean("cn.zalleno.mapsdk.navigation.LIVE_SURFACES_ENABLED", true);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // If the package info can't be read, live stays false and the notifier falls back to
            // background mode.
            Log.w("TarvoNavigation", "Could not read navigation surface configuration", e);
        }
        liveSurfaces = live;
        overlay = new OverlayWindow(service, new ReleaseTask(29, this));
    }

    /**
     * Draws the app's launcher icon onto a canvas over a square ARGB bitmap of sizePx pixels. It
     * returns null instead of throwing when the icon can't be loaded or the bitmap can't be
     * created, for example when sizePx is zero, so callers must check for null.
     */
    public static Bitmap createAppIcon(Context context, int sizePx) {
        try {
            PackageManager pm = context.getPackageManager();
            Drawable icon = pm.getApplicationIcon(context.getPackageName());
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds cover the whole bitmap, so the drawable is scaled to fill it whatever its
            // intrinsic size.
            icon.setBounds(0, 0, sizePx, sizePx);
            icon.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Registers the channel that both notification builders post to. Channels don't exist below
     * API 26, so the method returns at once there.
     */
    public final void createChannel(String language) {
        if (Build.VERSION.SDK_INT < 26) return;
        AndroidCompatHelpers.noOp();
        // Live mode gets default importance and background mode gets low. Each mode has its own
        // channel ID, so switching modes never reuses a channel registered with the other
        // importance.
        int priority = liveSurfaces ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;
        String channelId = liveSurfaces ? "zalleno-navigation-live" : "zalleno-navigation-background";
        String channelName = NavInstructions.lookupTranslation(language, "道路导航");
        NotificationChannel channel = AndroidCompatHelpers.createNotificationChannel(priority, channelId, channelName);
        if (liveSurfaces) {
            channel.setDescription(NavInstructions.lookupTranslation(language, "导航进行时在锁屏和状态栏显示转向与距离"));
        }
        // Live mode shows full content on the lock screen; background mode hides the notification
        // there entirely.
        channel.setLockscreenVisibility(liveSurfaces
                ? android.app.Notification.VISIBILITY_PUBLIC
                : android.app.Notification.VISIBILITY_SECRET);
        // Together with silenceChannel, vibration, lights and the badge are switched off, so
        // frequent progress updates stay quiet.
        AndroidCompatHelpers.silenceChannel(channel);
        NotificationUtils.disableVibration(channel);
        NotificationUtils.disableLights(channel);
        NotificationUtils.hideBadge(channel);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds the plain ongoing notification with a fixed title, an optional summary line, a tap
     * action that opens the app and a stop action that sends STOP_NAVIGATION to this service. It
     * is used directly in background mode and as the fallback of buildRemoteNotification.
     */
    public final Notification buildNotification(String language, RouteNotice notice) {
        Notification.Builder builder;
        // On API 26+ the builder carries the channel ID that createChannel registered for the
        // current mode.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = liveSurfaces
                    ? "zalleno-navigation-live"
                    : "zalleno-navigation-background";
            builder = AndroidCompatHelpers.createNotificationBuilder(service, channelId);
        } else {
            builder = new Notification.Builder(service);
        }
        // setOnlyAlertOnce keeps later rebuilds of this ongoing notification from alerting again.
        builder.setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(NavInstructions.lookupTranslation(language, "Zalleno 出行 · 导航中"))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(liveSurfaces
                        ? android.app.Notification.VISIBILITY_PUBLIC
                        : android.app.Notification.VISIBILITY_SECRET)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // The route summary is shown only in live mode; background mode shows the title alone.
        if (liveSurfaces) {
            builder.setContentText(notice.summary);
        }
        PackageManager pm = service.getPackageManager();
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and the
        // notification is then built without a tap action.
        Intent intent = pm.getLaunchIntentForPackage(service.getPackageName());
        PendingIntent pending = null;
        if (intent != null) {
            // SINGLE_TOP with CLEAR_TOP brings the existing app activity to the front instead of
            // stacking a new one.
            intent = intent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (intent != null) {
            pending = PendingIntent.getActivity(
                    service, requestCode, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (pending != null) {
            builder.setContentIntent(pending);
        }
        Class serviceClass = service.getClass();
        // Targets the running service's own class, so the stop action arrives in that service's
        // onStartCommand with this action string.
        Intent stopIntent = new Intent(service, serviceClass)
                .setAction("cn.zalleno.maps.STOP_NAVIGATION");
        // An explicit mutability flag is required when targeting API 31 or later.
        // FLAG_UPDATE_CURRENT makes each rebuild update the existing PendingIntent for this
        // request code.
        PendingIntent stopAction = PendingIntent.getService(
                service, requestCode, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action action = new Notification.Action.Builder(
                android.R.drawable.ic_media_pause, NavInstructions.lookupTranslation(language, "结束导航"), stopAction).build();
        builder.addAction(action);
        return builder.build();
    }

    /**
     * Builds the live notification: a custom RemoteViews layout with street, direction, maneuver
     * icon and app badge, the navigation category and promoted-ongoing extras. In background mode
     * it just returns the result of buildNotification.
     */
    public final Notification buildRemoteNotification(String language, RouteNotice notice) {
        if (!liveSurfaces) return buildNotification(language, notice);
        // The stop and launch PendingIntents are built exactly as in buildNotification, so both
        // kinds of notification resolve to the same intents.
        Intent stopIntent = new Intent(service, service.getClass())
                .setAction("cn.zalleno.maps.STOP_NAVIGATION");
        PendingIntent stopAction = PendingIntent.getService(
                service, requestCode, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PackageManager pm = service.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(service.getPackageName());
        PendingIntent content = null;
        if (launchIntent != null) {
            launchIntent = launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (launchIntent != null) {
            content = PendingIntent.getActivity(
                    service, requestCode, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // One RemoteViews instance serves as both the collapsed and the expanded content view.
        RemoteViews content_views = new RemoteViews(
                service.getPackageName(), R.layout.notification);
        content_views.setTextViewText(R.id.notification_street, notice.name);
        content_views.setTextViewText(R.id.notification_direction, notice.label);
        // Icons are cached by notice id. At density 2.75, the first notice with an id renders a
        // 176-pixel square (64 × 2.75), and later notices with that id reuse it.
        Bitmap icon = (Bitmap) iconCache.get(notice.id);
        if (icon == null) {
            float density = service.getResources().getDisplayMetrics().density;
            int iconSize = Math.round(64 * density);
            icon = RouteCache.createManeuverIcon(iconSize, notice.id);
            iconCache.put(notice.id, icon);
        }
        content_views.setImageViewBitmap(R.id.notification_icon, icon);
        // The badge is rendered once at 28dp, which is 77 px at density 2.75. If createAppIcon
        // fails, the badge slot is left unset and the render is tried again on the next build.
        if (cachedIcon == null) {
            float density = service.getResources().getDisplayMetrics().density;
            cachedIcon = createAppIcon(service, Math.round(28 * density));
        }
        if (cachedIcon != null) {
            content_views.setImageViewBitmap(R.id.notification_app_badge, cachedIcon);
        }
        content_views.setContentDescription(R.id.notification_action_area, notice.detail);
        // A notice without entries hides both the arrow column and the maneuver group, leaving
        // only the text.
        int groupVisibility = notice.hasEntries
                ? android.view.View.VISIBLE
                : android.view.View.GONE;
        content_views.setViewVisibility(R.id.notification_arrow_column, groupVisibility);
        content_views.setViewVisibility(R.id.notification_maneuver_group, groupVisibility);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? AndroidCompatHelpers.createLiveNavigationBuilder(service)
                : new Notification.Builder(service);
        // Visibility is always public here because this path runs only in live mode.
        builder.setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(NavInstructions.lookupTranslation(language, "Zalleno 出行 · 导航中"))
                .setContentText(notice.summary)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(-15592420)
                .setCustomContentView(content_views)
                .setCustomBigContentView(content_views)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, NavInstructions.lookupTranslation(language, "结束导航"), stopAction).build());
        // Newer features are applied only on newer API levels: the style from 24, colorization
        // from 26 and the ContentInfoHelper call from 31.
        if (Build.VERSION.SDK_INT >= 24) {
            Notification.Style style = StyleFactory.create();
            builder.setStyle(style);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationUtils.colorize(builder);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            ContentInfoHelper.applyApi31(builder);
        }
        if (content != null) {
            builder.setContentIntent(content);
        }
        Notification result = builder.build();
        // These two extras are written into the built notification's bundle directly rather than
        // through the builder. The street name serves as the short critical text.
        result.extras.putBoolean("android.requestPromotedOngoing", true);
        result.extras.putCharSequence("android.shortCriticalText", notice.name);
        return result;
    }

    /**
     * Shows, refreshes or removes the floating card. The card is dismissed when live surfaces are
     * off, when the app itself is in front (inApp) or when overlay permission is missing.
     * Otherwise the window is created once, and its views are rewritten only when the notice hint
     * differs from the last one shown.
     */
    public final void updateOverlay(RouteNotice notice, boolean inApp) {
        if (!liveSurfaces) {
            overlay.dismiss();
            return;
        }
        // Log once which live surfaces this device can use.
        if (!capabilityLogged) {
            capabilityLogged = true;
            String brand = Build.MANUFACTURER;
            int sdk = Build.VERSION.SDK_INT;
            boolean overlayOk = false;
            try {
                overlayOk = Settings.canDrawOverlays(overlay.appContext);
            } catch (RuntimeException ignored) {
            }
            // The manufacturer is lower-cased with Locale.ROOT, so substring matching doesn't
            // depend on the device locale. A null value becomes empty and falls through to the
            // generic message.
            String lower = brand == null ? "" : brand.toLowerCase(Locale.ROOT);
            // The log line is assembled from the API level band (36+, 34+ or older), the overlay
            // permission and manufacturer substring matches, then joined into one info entry.
            String live = sdk >= 36 ? "Android 16+ 已请求 promoted ongoing"
                    : sdk >= 34 ? "Android 14+ 自定义 ongoing，锁屏公开"
                    : "自定义 ongoing 通知";
            String overlayMsg = overlayOk ? "已允许悬浮窗时在桌面显示导航卡"
                    : "未授权悬浮窗，桌面靠通知栏/锁屏卡片";
            String vendorMsg;
            if (lower.contains("huawei") || lower.contains("honor")) vendorMsg = "华为/荣耀实况窗未接（仓库无实况窗凭据，不引入闭源 SDK）";
            else if (lower.contains("xiaomi") || lower.contains("redmi")) vendorMsg = "小米焦点通知未接（无厂商授权）";
            else if (lower.contains("oppo") || lower.contains("realme") || lower.contains("oneplus")) vendorMsg = "OPPO/realme 流体云未接";
            else if (lower.contains("vivo") || lower.contains("iqoo")) vendorMsg = "vivo 原子通知未接";
            else vendorMsg = "无厂商胶囊接口";
            Log.i("TarvoNavigation", live + "；" + overlayMsg + "；" + vendorMsg);
        }
        // Capability logging comes before this check, so it still runs when the first call arrives
        // while the app is in front.
        if (inApp) {
            overlay.dismiss();
            return;
        }
        Context ctx = overlay.appContext;
        boolean canOverlay = false;
        try {
            // Permission can be revoked at any time. It is checked again on every update, and a
            // showing card is removed once the permission is gone.
            canOverlay = Settings.canDrawOverlays(ctx);
        } catch (RuntimeException ignored) {
        }
        if (!canOverlay) {
            overlay.dismiss();
            return;
        }
        // The window is built once; later calls reuse the cached views until dismiss clears them.
        if (overlay.overlayView == null) {
            try {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                // The card inflates the same layout as the notification, so the same view IDs
                // apply.
                overlay.overlayView = inflater.inflate(R.layout.notification, null);
                overlay.titleView = overlay.overlayView.findViewById(R.id.notification_street);
                overlay.subtitleView = overlay.overlayView.findViewById(R.id.notification_direction);
                overlay.iconView = overlay.overlayView.findViewById(R.id.notification_icon);
                overlay.badgeView = overlay.overlayView.findViewById(R.id.notification_app_badge);
                // The title is enlarged to 32sp on the card only; the notification's RemoteViews
                // copy keeps the layout's size.
                overlay.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                overlay.overlayView.setOnClickListener(new ViewClickHandler(3, overlay));
                float d = ctx.getResources().getDisplayMetrics().density;
                int iconSize = Math.round(28 * d);
                // May be null; the badge update below checks before using it.
                overlay.defaultIcon = createAppIcon(ctx, iconSize);
                Object wmObj = ctx.getSystemService(WindowManager.class);
                WindowManager wm = (WindowManager) wmObj;
                // The card spans the screen width minus a 16dp margin on each side, at least 1
                // pixel. For example, 1080 px at density 3 gives 1080 − 2 × 48 = 984 px. A height
                // of -2 means wrap content.
                int inset = Math.round(16 * d);
                int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
                int overlayW = Math.max(1, screenW - inset * 2);
                int overlayH = -2;
                // TYPE_APPLICATION_OVERLAY is the overlay type allowed from API 26; older releases
                // use TYPE_PHONE.
                int overlayType = Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                // The card never takes focus, and touches outside it pass to the windows below.
                // FLAG_LAYOUT_IN_SCREEN positions it against the whole screen.
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                        overlayW, overlayH, overlayType, flags, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
                // Anchored top centre and pushed 36dp down, which is 108 px at density 3.
                int topMargin = Math.round(36 * d);
                layoutParams.y = topMargin;
                wm.addView(overlay.overlayView, layoutParams);
            } catch (RuntimeException e) {
                Log.w("TarvoNavigation", "Navigation overlay unavailable", e);
                // Any failure clears overlayView, so the next update runs the whole setup again;
                // the error is logged rather than thrown.
                overlay.overlayView = null;
                return;
            }
        }
        String key = notice.hint;
        // An unchanged hint returns early, so text and icons are rewritten only when the hint
        // changes.
        if (key.equals(overlay.lastKey)) return;
        overlay.lastKey = key;
        overlay.titleView.setText(notice.name);
        overlay.subtitleView.setText(notice.label);
        // Card icons are cached separately at 72dp, for example 216 px at density 3, larger than
        // the notification's 64dp icons.
        Bitmap bitmap = (Bitmap) overlay.iconCache.get(notice.id);
        if (bitmap == null) {
            float d = ctx.getResources().getDisplayMetrics().density;
            int iconSize = Math.round(72 * d);
            bitmap = RouteCache.createManeuverIcon(iconSize, notice.id);
            overlay.iconCache.put(notice.id, bitmap);
        }
        overlay.iconView.setImageBitmap(bitmap);
        overlay.iconView.setContentDescription(notice.label);
        // The whole card's description carries the detail text, while the icon describes only the
        // label.
        overlay.overlayView.setContentDescription(notice.detail);
        ImageView badge = overlay.badgeView;
        if (badge != null && overlay.defaultIcon != null) {
            badge.setImageBitmap(overlay.defaultIcon);
        }
    }
}
