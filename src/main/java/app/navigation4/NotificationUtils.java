/*
 * Static one-call wrappers around notification channel setters, a builder setter and file copy and
 * move. NavigationNotifier uses the channel and builder ones to switch off vibration, lights and
 * badges and to colorize the live notification.
 */
package app.navigation4;

import android.app.Notification;
import android.app.NotificationChannel;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class NotificationUtils {
    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void colorize(Notification.Builder builder) {
        builder.setColorized(true);
    }

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    /**
     * IOException and other failures from Files.copy and Files.move reach the caller unchanged.
     */
    public static void copyFile(Path source, Path target, CopyOption[] options) throws IOException {
        Files.copy(source, target, options);
    }

    public static void moveFile(Path source, Path target, CopyOption[] options) throws IOException {
        Files.move(source, target, options);
    }
}
