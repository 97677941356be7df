/*
 * When a broadcast arrives and the active network is connected, hands each request from
 * storage.a() to the request manager; each send's callback then calls storage.a(request.a())
 * unless the send failed with a b exception.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.network.RequestManager;

import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the network state cannot be read, so nothing is sent.
        if (cm == null)
            return;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() may return null when no network is active, which counts as
        // disconnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected == false)
            return;

        com.pushwoosh.internal.network.h storage = com.pushwoosh.a.y.d();

        List<com.pushwoosh.internal.network.a_2> requests = storage.a();

        if (requests.isEmpty())
            return;

        RequestManager manager = NetworkModule.getRequestManager();
        // With no RequestManager, nothing is sent and storage is left as it was.
        if (manager == null)
            return;

        for (com.pushwoosh.internal.network.a_2 request : requests) {
            manager.sendRequest(request, result -> {
                // A request that failed with b stays stored and is sent again on the next connection
                if (!result.isSuccess() && result.getException() instanceof com.pushwoosh.internal.network.b) {
                    return;
                }
                storage.a(request.a());
            });
        }
    }
}
