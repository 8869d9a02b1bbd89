/*
 * Static one-line wrappers around Android calls from newer platform levels. They cover
 * notification builders and channels, an audio-focus request builder, audio-focus release, text
 * auto-size settings and foreground-service starts for two services. A builder's channel id must
 * match a channel that was created with the same id. The fixed ids appear as repeated string
 * literals, so renaming one means changing every method that uses it.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.TypedValue;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public abstract class AndroidCompatHelpers {
    /**
     * The id "road-recording" must match the one used in createRoadRecordingChannel. A builder
     * whose channel was never created shows no notification on platform levels that need channels.
     */
    public static Notification.Builder createRoadRecordingBuilder(Context context) {
        return new Notification.Builder(context, "road-recording");
    }

    public static Notification.Builder createLiveNavigationBuilder(Context context) {
        return new Notification.Builder(context, "zalleno-navigation-live");
    }

    public static Notification.Builder createDeliveryLocationBuilder(Context context) {
        return new Notification.Builder(context, "zalleno-delivery-location");
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Importance 2 is the platform's IMPORTANCE_LOW, which shows the notification without sound.
     * The id matches createDeliveryLocationBuilder.
     */
    public static NotificationChannel createDeliveryChannel() {
        return new NotificationChannel("zalleno-delivery-location", "配送位置", 2);
    }

    /**
     * Arguments are reordered: importance comes first here but last in the NotificationChannel
     * constructor.
     */
    public static NotificationChannel createNotificationChannel(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel createRoadRecordingChannel(String name) {
        return new NotificationChannel("road-recording", name, 2);
    }

    /**
     * Focus gain 3 is AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, which asks for short-lived focus while
     * other audio may keep playing at lower volume.
     */
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(3);
    }

    public static void noOp() {
    }

    /**
     * Null for both the sound and its audio attributes leaves the channel silent. Channel sound
     * only takes effect if set before the channel is created with the notification manager.
     */
    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void abandonAudioFocus(AudioManager manager, AudioFocusRequest request) {
        manager.abandonAudioFocusRequest(request);
    }

    /**
     * Type 0 is AUTO_SIZE_TEXT_TYPE_NONE, so this call turns auto-sizing off.
     */
    public static void setAutoSizeTextTypeDefault(TextView view) {
        view.setAutoSizeTextTypeWithDefaults(0);
    }

    /**
     * Sizes step by 1 and are read as sp. For example, minSize 12 and maxSize 20 allow 12, 13, …
     * 20 sp.
     */
    public static void setAutoSizeTextTypeUniform(TextView view, int minSize, int maxSize) {
        view.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * The service is used as a Context here. Per platform rules, the service started this way must
     * call startForeground soon after it starts, or the system stops it.
     */
    public static void startRoadRecordingForeground(RoadRecordingService service, Intent intent) {
        service.startForegroundService(intent);
    }

    public static void startNavigationForeground(NavigationForegroundService service, Intent intent) {
        service.startForegroundService(intent);
    }
}
