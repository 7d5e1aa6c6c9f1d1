// Stand-in for Google Play services (a host app on the device), written for HogTools: only the members the app calls.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int ERROR = 13;
}
