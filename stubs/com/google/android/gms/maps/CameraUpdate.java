// Stand-in for Google Play services maps (a renderer on the device), written for HogTools: only the members the app calls.
// The map records what is drawn on it and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Where the camera goes; a negative zoom keeps the map's zoom. */
public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
