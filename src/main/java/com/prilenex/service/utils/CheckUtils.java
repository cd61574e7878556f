/*
 * Holds a static check of the system location setting, read through LocationManagerCompat.
 */
package com.prilenex.service.utils;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class CheckUtils {
    /** True when the device's location setting is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as off, so the check returns false rather than
        // failing.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
