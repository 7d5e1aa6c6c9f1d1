// Stand-in for Google Play services maps (a renderer on the device), written for HogTools: only the members the app calls.
// The map records what is drawn on it and draws nothing.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
