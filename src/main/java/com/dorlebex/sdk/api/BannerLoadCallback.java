/*
 * Handles the server answer for a banner load. A successful response whose data is true shows the
 * banner. Null data returns silently, while false data or a failed response go to onError, which
 * does nothing.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.server_connect.ServerCallback;
import com.dorlebex.sdk.api.server_connect.ServerResponse;

class BannerLoadCallback implements ServerCallback<Boolean> {

    final DorlebexBanner banner;

    BannerLoadCallback(DorlebexBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onDataReady(ServerResponse<?> response) {
        //Process data.
        if (response != null && response.getStatus() != null && response.getStatus().isSuccessful()) {
            if (response.getData() == null) return;
            if ((Boolean) response.getData()) {
                banner.showBanner();
            } else
                onError();
        } else
            onError();
    }

    @Override
    public void onError() {
    }
}
