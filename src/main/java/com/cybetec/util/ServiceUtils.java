/*
 * Wraps foreground-mode changes and service start and stop calls. Each one catches any exception
 * and logs an error instead of throwing, so callers get no failure signal. Services are started
 * and stopped through the GaiaApp instance.
 */
package com.cybetec.util;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.cybetec.module.application.GaiaApp;

public class ServiceUtils {
    /**
     * A service started through startForegroundService is expected to call this promptly with its
     * notification.
     */
    public static void enableForegroundMode(Service service, int notificationId, Notification notification) {
        try {
            service.startForeground(notificationId, notification);
        } catch (Exception ex) {
            LogSystem.e("Failed to start service in foreground");
        }
    }

    public static void disableForegroundMode(Service service, boolean removeNotification) {
        try {
            service.stopForeground(removeNotification);
        } catch (Exception ex) {
            LogSystem.e("Failed to stop foreground service");
        }
    }

    public static void startService(Intent intent) {
        try {
            GaiaApp.getInstance().startService(intent);
        } catch (Exception ex) {
            LogSystem.e("Failed to start service");
        }
    }

    public static void startForegroundService(Intent intent) {
        // O and later require startForegroundService for this start path. Older versions fall back
        // to a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                GaiaApp.getInstance().startForegroundService(intent);
            } catch (Exception ex) {
                LogSystem.e("Failed to start service");
            }
        } else {
            startService(intent);
        }
    }

    public static void stopService(Intent intent) {
        try {
            GaiaApp.getInstance().stopService(intent);
        } catch (Exception ex) {
            LogSystem.e("Failed to stop service");
        }
    }
}
