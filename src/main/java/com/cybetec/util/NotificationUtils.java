/*
 * Builds notifications and schedules them. createBuilder is the single entry point for builders.
 * On Android O and later it lazily creates both app channels before returning a channel-bound
 * builder. Scheduled notifications are AlarmManager broadcasts to AlarmReceiver, carrying title,
 * text and an optional url. Repeating alarms are keyed by a caller-supplied id, and the same id is
 * used to replace or cancel them.
 */
package com.cybetec.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.cybetec.AlarmReceiver;
import com.cybetec.MagazineActivity;
import com.cybetec.R;

import java.util.Calendar;

public class NotificationUtils {
    public static final String GENERAL_CHANNEL_ID = "general";
    public static final String BACKGROUND_CHANNEL_ID = "background";

    /**
     * Posts under the fixed id 0, so each call replaces the previous test notification. The
     * content and both actions share one PendingIntent that reopens MagazineActivity with
     * CLEAR_TOP.
     */
    public static void sendTestNotification(Context ctx) {
        Intent activityIntent = new Intent(ctx, MagazineActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = createBuilder(ctx, GENERAL_CHANNEL_ID);

        NotificationCompat.Action button1 = new NotificationCompat.Action(R.drawable.icon, "Button 1", pendingIntent);
        NotificationCompat.Action button2 = new NotificationCompat.Action(0, "Button 2", pendingIntent);

        Notification notification = builder
                .setSmallIcon(R.drawable.pw_notification)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon))
                .setContentTitle("test")
                .setContentText("test")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(-1)
                .addAction(button1)
                .addAction(button2)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notification);
    }

    public static void showNotification(Context ctx, String title, String text, int delayInSec) {
        LogSystem.d("showNotification " + title);

        Intent receiverIntent = AlarmReceiver.createIntent(ctx, title, text, null);

        // A time-based request code gives each call its own PendingIntent, so earlier alarms
        // and their extras are kept separately.
        int requestCode = (int) java.lang.System.currentTimeMillis();
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        long triggerAt = java.lang.System.currentTimeMillis() + delayInSec * 1000;
        // RTC fires at wall-clock time without waking the device. Example: delayInSec = 30 fires
        // 30000 ms after now.
        am.set(AlarmManager.RTC, triggerAt, pi);
    }

    public static void showEveryDayNotification(Context ctx, int id, String title, String text, String url, int hours, int min) {
        // A null title falls back to the app name string.
        if (title == null) {
            title = ctx.getString(R.string.app_name);
        }
        LogSystem.d("showNotificationEveryDay " + id + ", " + hours + ":" + min);

        Intent receiverIntent = AlarmReceiver.createIntent(ctx, title, text, url);

        // Using id as the request code ties the alarm to it, so scheduling the same id again
        // replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm registered for this PendingIntent before it is scheduled again.
        am.cancel(pi);

        Calendar calendar = Calendar.getInstance();
        long now = java.lang.System.currentTimeMillis();
        calendar.setTimeInMillis(now);

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        // Once today's slot has passed, the first trigger moves to tomorrow. Example: at 18:00
        // with hours = 9, it fires tomorrow at 09:00:00, then every day after.
        if (calendar.getTimeInMillis() < now) {
            calendar.add(Calendar.DATE, 1);
        }

        // RTC_WAKEUP wakes the device for each daily firing.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public static void cancelEveryDayNotification(Context ctx, int id) {
        LogSystem.d("cancelEveryDayNotification " + id);
        // Rebuilds a PendingIntent under the same request code id that showEveryDayNotification
        // used, and hands it to AlarmManager.cancel.
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id, intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Applies the app's small icon, large icon and accent color, auto-cancel and all default
     * effects on the requested channel.
     */
    public static Notification buildNotification(Context ctx, String channelId, String title, String message, PendingIntent intent) {
        Notification notification = createBuilder(ctx, channelId)
                .setSmallIcon(NotificationUtils.getNotificationSmallIcon())
                .setLargeIcon(NotificationUtils.getNotificationLargeIcon(ctx))
                .setColor(NotificationUtils.getNotificationColor())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setDefaults(-1)
                .build();

        // FLAG_AUTO_CANCEL is also set directly on the built flags, alongside setAutoCancel.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Before O, the channel-less builder is used and channelId is ignored.
     */
    public static NotificationCompat.Builder createBuilder(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createBuilderWithChannel(context, channelId);
        }
        return new NotificationCompat.Builder(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationCompat.Builder createBuilderWithChannel(Context context, String channelId) {
        createChannels(context);
        return new NotificationCompat.Builder(context, channelId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(GENERAL_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(GENERAL_CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }
        if (nm.getNotificationChannel(BACKGROUND_CHANNEL_ID) == null) {
            // Low importance, no sound and no lights keep background-work notifications quiet.
            NotificationChannel channel = new NotificationChannel(BACKGROUND_CHANNEL_ID, "Background operations", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }
    }

    public static int getNotificationColor() {
        return Color.parseColor("#305f56");
    }

    public static Bitmap getNotificationLargeIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
    }

    public static int getNotificationSmallIcon() {
        return R.drawable.pw_notification;
    }
}
