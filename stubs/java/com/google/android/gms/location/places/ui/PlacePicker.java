/* Stand-in for Google Places' PlacePicker (com.google.android.gms.location.places.ui). */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

/**
 * The place picker. There is no places service in this build: no picker can be opened and no
 * place is ever picked.
 */
public class PlacePicker {
    /**
     * Makes the intent that opens the picker; here it fails, as no activity picks places.
     */
    public static class IntentBuilder {
        public Intent build(Activity activity) {
            throw new ActivityNotFoundException("no place picker in this build");
        }
    }

    /** Returns the place picked in the result data, or null when none was picked. */
    public static Place getPlace(Context context, Intent data) {
        return null;
    }
}
