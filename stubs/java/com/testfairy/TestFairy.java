/* Stand-in for the TestFairy SDK (com.testfairy.TestFairy); no session is recorded or sent. */
package com.testfairy;

import android.content.Context;
import android.view.View;

/**
 * Test session recording. Nothing is recorded in this build, so there is nothing to start or to
 * hide.
 */
public class TestFairy {
    /**
     * appToken is ignored here, while TestFairy starts recording a session under it.
     */
    public static void begin(Context context, String appToken) {
    }

    public static void hideView(View view) {
    }
}
