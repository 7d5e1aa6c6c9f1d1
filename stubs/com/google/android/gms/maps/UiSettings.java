// Stand-in for Google Play services maps (a renderer on the device), written for HogTools: only the members the app calls.
// The map records what is drawn on it and draws nothing.
package com.google.android.gms.maps;

public class UiSettings {
    boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
