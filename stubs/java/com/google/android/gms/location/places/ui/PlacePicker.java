/* Stand-in for Google Places' PlacePicker (com.google.android.gms.location.places.ui). */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * The place picker. There is no places service in this build: the picker's intent names an action
 * that nothing in the build answers, and whoever answers it hands the picked place back in the
 * result data as the extras "address" (text), "latitude" and "longitude" (doubles).
 */
public class PlacePicker {
    /** Makes the intent that opens the picker. */
    public static class IntentBuilder {
        public Intent build(Activity activity) {
            // The Places SDK's build opens its own picker and declares exceptions for missing Play
            // services; here a bare action intent is returned and nothing is thrown.
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }

    /** Returns the place picked in the result data, or null when none was picked. */
    public static Place getPlace(Context context, Intent data) {
        if (data == null || !data.hasExtra("address")) {
            return null;
        }
        final CharSequence address = data.getCharSequenceExtra("address");
        final LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
