// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (an AAR
// off the plain JVM): Play services are always reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS here, unlike Play services, which reports missing, disabled or outdated
     * services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
