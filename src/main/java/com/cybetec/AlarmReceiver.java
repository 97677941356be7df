/*
 * Turns an alarm broadcast into a user notification. createIntent packs a title, content and an
 * optional command into an intent aimed at this receiver. onReceive unpacks them, builds a
 * launcher intent carrying the command, wraps it in a pending intent and posts the notification. A
 * static deadline set by ignoreFor drops every alarm that arrives before it passes.
 */
package com.cybetec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.Utils;

public class AlarmReceiver extends BroadcastReceiver {
    public static final int DEFAULT = 0;
    public static final int TOOTHBRUSH_START = 1;
    public static final int TOOTHBRUSH_END = 2;
    public static final int BEACON = 3;
    /**
     * Wall-clock milliseconds before which onReceive drops alarms; at 0 nothing is dropped.
     */
    public static long sIgnoreTime = 0;

    public static Intent createIntent(Context context, String title, String message, String command) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("content", message);
        intent.putExtra("command", command);
        return intent;
    }

    /**
     * Example: calling ignoreFor(5000) at time T drops alarms until T+5000. A later call replaces
     * the deadline rather than extending it.
     */
    public static final void ignoreFor(int milliseconds) {
        sIgnoreTime = System.currentTimeMillis() + milliseconds;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (System.currentTimeMillis() < sIgnoreTime) {
            return;
        }
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("content");
        String command = intent.getStringExtra("command");

        LogSystem.d("on alarm receive: " + title + ", " + body + ", command");

        Intent launcherIntent = Utils.createLauncherIntent(context);
        // Only a non-null command is forwarded, under the key that MagazineActivity.checkIntent
        // falls back to when no URI command is found.
        if (command != null) {
            launcherIntent.putExtra(MagazineActivity.EXTRA_COMMAND, command);
        }
        PendingIntent pending = Utils.createLauncherPendingIntent(context, launcherIntent);
        Notification notification = NotificationUtils.buildNotification(context, "general", title, body, pending);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One fixed id is used, so each new alarm notification replaces the previous one instead
        // of stacking.
        manager.notify(Constants.NOTIFICATION_ALARM, notification);

        LogSystem.d("create notification " + body);
    }
}
