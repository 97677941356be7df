/*
 * Stand-in for com.dorlebex.sdk.api.structure.InstallRecord, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.structure;

/**
 * An app install to report: the app id and its parameters as text. A record read back from the
 * table carries its parameters only.
 */
public class InstallRecord {

    private String appId;
    private final String params;

    public InstallRecord(String params) {
        this.params = params;
    }

    public String getAppId() {
        return appId;
    }

    public String getParams() {
        return params;
    }
}
