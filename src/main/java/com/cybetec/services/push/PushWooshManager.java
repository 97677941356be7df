/*
 * Registers with Pushwoosh at construction, keeps the push token in Preferences and tells a
 * PushTokenListener when registration yields a different token. checkMessage turns a notification
 * intent into a command URL, trying "ll" inside the PUSH_RECEIVE_EVENT JSON extra first, then a
 * plain "l" extra. Static helpers read and toggle push enablement and the stored token; alertToken
 * shows the in-memory token in a dialog.
 */
package com.cybetec.services.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.cybetec.BuildFlavor;
import com.cybetec.module.application.Preferences;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.notification.PushwooshNotificationSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class PushWooshManager {
    private String mPushToken;
    private PushTokenListener mListener;

    public PushWooshManager(Context context, PushTokenListener listener) {
        mListener = listener;
        // Seeding from Preferences lets setPushToken skip the listener when registration returns
        // the token already stored.
        mPushToken = Preferences.getInstance().getPushToken();
        LogSystem.d("PushWooshManager onStartup " + mPushToken);

        try {
            // The callback runs later; exceptions raised while starting registration or applying
            // settings are printed and do not escape the constructor.
            Pushwoosh.getInstance().registerForPushNotifications(new Callback<String, RegisterForPushNotificationsException>() {
                @Override
                public void process(@NonNull Result<String, RegisterForPushNotificationsException> result) {
                    if (result.isSuccess()) {
                        // Logs the previous token, since setPushToken has not run yet.
                        LogSystem.d("PushWooshManager register success " + mPushToken);
                        setPushToken(result.getData());
                    } else {
                        LogSystem.d("PushWooshManager register failed");
                    }
                }
            });

            PushwooshNotificationSettings.setNotificationIconBackgroundColor(Color.parseColor("#305f56"));
            PushwooshNotificationSettings.setMultiNotificationMode(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String checkMessage(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                String extra = intent.getStringExtra("PUSH_RECEIVE_EVENT");
                try {
                    // getString throws when "ll" is missing, so such events fall through to the
                    // "l" extra check.
                    String link = new JSONObject(extra).getString("ll");
                    if (link != null)
                        return handlePushUrl(link);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (intent.hasExtra("l"))
                return handlePushUrl(intent.getStringExtra("l"));
        }
        return null;
    }

    private String handlePushUrl(String pushUrl) {
        if (BuildFlavor.SPORT_1.isCurrent() && pushUrl.startsWith("http"))
            return Utils.buildUrl("cmd", "gmplugincharltonlink/" + pushUrl.substring(pushUrl.lastIndexOf("http")));
        else
            return Utils.replaceScheme(pushUrl, "cmd");
    }

    public void alertToken(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        EditText editText = new EditText(context);
        editText.setText(mPushToken);

        // Not cancelable, so only Ok, whose null listener just dismisses, closes it; the EditText
        // makes the token selectable.
        builder.setTitle("Your push token")
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }

    private void setPushToken(String pushToken) {
        // TextUtils.equals handles nulls; only a differing token is saved and reported, and the
        // listener may be null.
        if (!TextUtils.equals(mPushToken, pushToken)) {
            mPushToken = pushToken;
            LogSystem.d("PushWooshManager token " + mPushToken);

            Preferences.getInstance().setPushToken(mPushToken);
            if (mListener != null)
                mListener.onPushTokenChanged(mPushToken);
        }
    }

    public static void enablePushes(boolean enable) {
        // Stores the choice and applies it to Pushwoosh; arePushesEnabled reads only the stored
        // preference.
        Preferences.getInstance().enablePushes(enable);
        PushwooshNotificationSettings.enableNotifications(enable);
    }

    public static boolean arePushesEnabled() {
        return Preferences.getInstance().arePushesEnabled();
    }

    public static String getPushToken() {
        return Preferences.getInstance().getPushToken();
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
