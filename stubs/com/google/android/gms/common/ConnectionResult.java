// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (an AAR off
// the plain JVM): only the status code the plug-in compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
