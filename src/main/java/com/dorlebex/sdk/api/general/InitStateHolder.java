/*
 * Holds one immutable initialization step: SDK initialization or feed button initialization.
 */
package com.dorlebex.sdk.api.general;

@SuppressWarnings("all")
public class InitStateHolder {
    private InitStep initStep;

    public InitStateHolder(InitStep initStep) {
        this.initStep = initStep;
    }

    public InitStep getInitStep() {
        return initStep;
    }

    public enum InitStep {
        INIT_SDK, INIT_FEED_BUTTON
    }
}
