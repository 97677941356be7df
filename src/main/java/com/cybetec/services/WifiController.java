/*
 * Reports whether the device is online through either Wi-Fi or mobile data, using a single
 * callback. init() registers this object as a receiver for Wi-Fi network-state and connectivity
 * broadcasts. Every broadcast re-queries both network types. The callback fires on the first
 * broadcast, and after that only when the combined online state flips. destroy() unregisters the
 * receiver and drops the callback.
 */
package com.cybetec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiController extends BroadcastReceiver {

    public interface Callbacks {
        void connectionStateChanged(boolean isOnLine);
    }

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private Callbacks mCallbaks;
    /**
     * Forces a report on the first broadcast, even when the device is offline and so matches
     * mIsConnected's default of false.
     */
    private boolean mIsFirstCall = true;
    private boolean mIsConnected;
    private boolean mIsRegistred;

    public WifiController(Context context, Callbacks callbaks) {
        mCallbaks = callbaks;
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void init() {
        // The flag stops a second registration, which would deliver each broadcast twice.
        // destroy() checks the same flag, so it never unregisters a receiver that was not
        // registered.
        if (!mIsRegistred) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, filter);
            mIsRegistred = true;
        }
    }

    public void destroy() {
        if (mIsRegistred) {
            mContext.unregisterReceiver(this);
            mIsRegistred = false;
        }

        // After this, any pending onReceive computes the state but calls nothing.
        mCallbaks = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean isConnected = isWiFiConnected() || is3GConnected();

        // For example, if Wi-Fi drops while mobile data stays connected, isConnected remains true
        // and no callback is made.
        if (mIsConnected != isConnected || mIsFirstCall) {
            if (mCallbaks != null) {
                mCallbaks.connectionStateChanged(isConnected);
            }
        }

        mIsConnected = isConnected;
        mIsFirstCall = false;
    }

    public boolean is3GConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null NetworkInfo, meaning the device has no such network, counts as disconnected.
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public boolean isWiFiConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }
}
