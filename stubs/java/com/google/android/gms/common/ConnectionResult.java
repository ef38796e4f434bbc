// Stand-in for Google Play services' ConnectionResult (not served): the status codes GooglePlayServicesUtil answers with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    /** Play services not installed: a test sets GooglePlayServicesUtil.status to this. */
    public static final int SERVICE_MISSING = 1;
    /** Play services too old: a test sets GooglePlayServicesUtil.status to this (repairable). */
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
