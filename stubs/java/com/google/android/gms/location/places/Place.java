/* Stand-in for Google Places' Place (com.google.android.gms.location.places). */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place the user picked.
 */
public interface Place {
    CharSequence getAddress();

    LatLng getLatLng();
}
