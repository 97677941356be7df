/* Stand-in for Sinch's Call (com.sinch.android.rtc.calling); the call never connects. */
package com.sinch.android.rtc.calling;

import java.util.ArrayList;
import java.util.List;

/**
 * A placed call. With no call service it never progresses or connects; it ends when hung up.
 */
public class Call {
    private final List<CallListener> mListeners = new ArrayList<>();
    private boolean mEnded;

    public void addCallListener(CallListener listener) {
        mListeners.add(listener);
    }

    /** Ends the call once and tells the listeners. */
    public void hangup() {
        if (mEnded) {
            return;
        }
        mEnded = true;
        for (CallListener listener : new ArrayList<>(mListeners)) {
            listener.onCallEnded(this);
        }
    }
}
