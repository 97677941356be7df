/*
 * Abstract started, progress and finished callbacks, tagged with a public key set at construction.
 */
package com.cybetec.network.download;

public abstract class ProgressListener {

    public String key;

    public ProgressListener(String key) {
        this.key = key;
    }

    public abstract void started();

    public abstract void progress(int value);

    public abstract void finished();
}
