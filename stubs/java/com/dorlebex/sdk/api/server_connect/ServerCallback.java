/*
 * Stand-in for com.dorlebex.sdk.api.server_connect.ServerCallback, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.server_connect;

/**
 * Told of a server reply, or of a failed request.
 */
public interface ServerCallback<T> {

    void onDataReady(ServerResponse<?> response);

    void onError();
}
