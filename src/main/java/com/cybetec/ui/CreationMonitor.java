/*
 * Counts pending completions: each listener from createNewListener adds one, its complete()
 * subtracts one, and when the count returns to zero the registered listener is called.
 */
package com.cybetec.ui;

import com.cybetec.util.CompleteListener;

public class CreationMonitor {

    private CompleteListener mCreationCallback;
    private int mInnerCretaionsCount = 0;

    public void setCompleteListener(CompleteListener creationCallback) {
        mCreationCallback = creationCallback;
    }

    public synchronized void increment() {
        mInnerCretaionsCount++;
    }

    public synchronized void decrement() {
        mInnerCretaionsCount--;
        // The callback runs inside the monitor lock, on whichever thread made the final decrement.
        if (mInnerCretaionsCount == 0 && mCreationCallback != null) {
            mCreationCallback.complete();
        }
    }

    public CompleteListener createNewListener() {
        increment();
        return new CompleteListener() {
            @Override
            public void complete() {
                decrement();
            }
        };                      
    }

}
