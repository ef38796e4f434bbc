// Stand-in for Google Play services' GooglePlayServicesUtil (not served): answers the availability a test sets, SUCCESS by default.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /** What isGooglePlayServicesAvailable answers; set another ConnectionResult code to make Play services absent. */
    public static volatile int status = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
