/*
 * Keeps a foreground service running while media is playing, so the app shows an ongoing "playing
 * now" notification. The static update() asks MediaManager whether playback is active, then sends
 * a start or stop request through an intent built on the application instance. Each start command
 * puts the service into foreground mode with a freshly built notification. onDestroy takes it out
 * of foreground mode again.
 */
package com.cybetec.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cybetec.R;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.media.MediaManager;
import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.ServiceUtils;
import com.cybetec.util.Utils;

public class BackgroundService extends Service {

    /**
     * Derived from the class name's hash, so the same id is passed to foreground mode on every
     * start.
     */
    private static final int NOTIFICATION_ID = BackgroundService.class.getName().hashCode();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started and stopped, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ServiceUtils.disableForegroundMode(this, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including repeated ones from update(), so the notification
        // is rebuilt each time.
        ServiceUtils.enableForegroundMode(this, NOTIFICATION_ID, createNotification());

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * May be called repeatedly: an active MediaManager always sends a start request and anything
     * else sends a stop request, even if the service is already in that state.
     */
    public static void update() {
        if (MediaManager.getInstance().isActive()) {
            start();
        } else {
            stop();
        }
    }

    private static void start() {
        ServiceUtils.startService(getLaunchIntent());
        LogSystem.d("BackgroundService start");
    }

    private static void stop() {
        ServiceUtils.stopService(getLaunchIntent());
        LogSystem.d("BackgroundService stop");
    }

    private static Intent getLaunchIntent() {
        // Built on the application instance rather than a caller's context, so the static start
        // and stop paths need no context argument.
        return new Intent(GaiaApp.getInstance(), BackgroundService.class);
    }

    private Notification createNotification() {
        String title = getString(R.string.app_name);
        String message = getString(R.string.playing_now);
        Intent launcherIntent = Utils.createLauncherIntent(this);

        // Uses the "background" channel. A random request code together with FLAG_CANCEL_CURRENT
        // gives each notification its own PendingIntent, and tapping it opens the app's launcher
        // intent.
        return NotificationUtils.createBuilder(this, "background")
                .setSmallIcon(NotificationUtils.getNotificationSmallIcon())
                .setLargeIcon(NotificationUtils.getNotificationLargeIcon(this))
                .setColor(NotificationUtils.getNotificationColor())
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, Utils.getRandomInt(), launcherIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setOngoing(true)
                .build();
    }
}
