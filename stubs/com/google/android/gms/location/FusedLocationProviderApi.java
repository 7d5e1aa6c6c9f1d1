// Stand-in for Google Play services (a host app on the device), written for HogTools: only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/** Fixes come from Android's own LocationManager, GPS provider, on the looper the caller gives. */
public class FusedLocationProviderApi {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener, Looper looper) {
        android.location.LocationListener forward = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), 0, forward, looper);
        client.addLocationListener(forward);
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(client.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
    }
}
