/*
 * Keeps delivery location reporting in the foreground with an ongoing notification that carries a
 * stop action, and shuts the service down once the shared pendingTasks set is empty. Each
 * onStartCommand first posts the notification and enters the foreground. It then runs stopAllTasks
 * for a null intent or the stop action, and stops itself if no tasks remain. onDestroy also runs
 * stopAllTasks before leaving the foreground.
 */
package cn.zalleno.mapsdk.delivery;

import app.data.ForegroundCompat;

import app.compat.AndroidCompatHelpers;

import app.navigation2.RouteMath;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class DeliveryLocationService extends android.app.Service {
    /**
     * Static, so one set is shared by every user of the class in the process; when it is empty,
     * onStartCommand stops the service.
     */
    public static final LinkedHashSet pendingTasks = new LinkedHashSet<>();
    // A non-empty set fails fast with a NullPointerException after checking its first element.
    public static void stopAllTasks() { Iterator iterator = new ArrayList<>(pendingTasks).iterator(); if (iterator.hasNext()) { RouteMath.requireNull(iterator.next()); throw null; } }
    /**
     * The value 4821 is both the PendingIntent request code and the foreground notification id. If
     * entering the foreground throws, the service stops and is not restarted.
     */
    @Override public int onStartCommand(Intent i, int flags, int id){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(AndroidCompatHelpers.createDeliveryChannel()); PendingIntent stop=PendingIntent.getService(this,4821,new Intent(this,DeliveryLocationService.class).setAction("zalleno.delivery.STOP_TRACKING"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?AndroidCompatHelpers.createDeliveryLocationBuilder(this):new Notification.Builder(this); b.setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("配送位置更新中").setContentText("正在为配送平台提供位置").setOngoing(true).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,"停止位置上报",stop).build()); try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) ForegroundCompat.startForegroundCompat(this,b.build()); else startForeground(4821,b.build()); }catch(RuntimeException securityFailure){ stopAllTasks(); stopSelf(); return START_NOT_STICKY; } if(i==null||"zalleno.delivery.STOP_TRACKING".equals(i.getAction())) stopAllTasks(); if(pendingTasks.isEmpty()){ stopForeground(true); stopSelf(); } return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { stopAllTasks(); stopForeground(true); super.onDestroy(); }
}
