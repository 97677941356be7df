/*
 * Stand-in for com.dorlebex.sdk.api.server_connect.ServerResponse, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.server_connect;

/**
 * A server reply: its status and its data.
 */
public class ServerResponse<T> {

    private Status status;
    private T data;

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public enum Status {
        SUCCESS, FAILURE;

        public boolean isSuccessful() {
            return this == SUCCESS;
        }
    }
}
