/*
 * Delivers fused location fixes from a Google Play services client to the app's activities through
 * local broadcasts, in either a one-shot mode or a continuous mode. onStart and onLocation both
 * connect the client, and onConnected then requests high-accuracy updates on a background
 * HandlerThread looper. onLocationChanged uses the isOn flag to choose between delivering one fix
 * and disconnecting, or broadcasting only moves of over 100 metres. A receiver for geofencing
 * status broadcasts turns continuous tracking back on when the geofencing model reports it is off.
 * Static helpers reverse-geocode coordinates into an address or a district name.
 */
package com.evnovo.hogtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;

public class LocationModel implements GoogleApiClient.ConnectionCallbacks,
                                      GoogleApiClient.OnConnectionFailedListener,
                                      LocationListener {

    public static long geofenceTime = 10000;
    public static long geofenceConnectionDelay = 5000;

    /**
     * Last fix handed to listeners; it is null until the first fix and is reset to null whenever
     * tracking starts, so the next fix is always broadcast.
     */
    private Location mLastLocation = null;
    private int mPriority, mLocationCount;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Selects the mode in onLocationChanged: true means continuous tracking started by onStart,
     * false means a single fix requested by onLocation.
     */
    public boolean isOn = false;
    public boolean isGeoFencingConnecting = false;
    public boolean isGeoFencingStarting = false;
    public boolean isGeoFencingOn = false;
    boolean isListeningForGeofenceUpdates = false;
    private GeofencingModel geofencingModel;
    /**
     * Background thread whose looper receives the location callbacks; it is started in the
     * constructor so that onConnected can use its looper.
     */
    private HandlerThread thread;

    public static final String LOCATION_UPDATE_BROADCAST = "locationUpdate";

    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    // broadcast receiver for the geofencing status updates
    private BroadcastReceiver mGeofencingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusMessage = intent.getStringExtra("status");
            Log.d("receiver", "geofencing status: " + statusMessage);
            // Only the geofencing model's own state decides the branch, and the status extra is
            // just logged. When geofencing is off, every geofencing flag is cleared and continuous
            // tracking is switched on with a fresh last location.
            if (geofencingModel.isGeoFencingOn()) {
                isGeoFencingOn = true;
            } else {
                isGeoFencingOn = isGeoFencingStarting = isGeoFencingConnecting = false;
                mLastLocation = null;
                mGoogleApiClient.connect();
                isOn = true;
            }
        }
    };

    public LocationModel() {
        mGoogleApiClient = new GoogleApiClient.Builder(ApplicationContextProvider.getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        thread = new HandlerThread("Location Pipeline");
        thread.start();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mGoogleApiClient.isConnected()) {

            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a fix every 1000 ms at high accuracy; the callbacks run on the
            // HandlerThread rather than the main thread.
            mLocationRequest.setInterval(1000);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, thread.getLooper());
            LocationAvailability las = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
            if (las.isLocationAvailable()) {
                Log.d("GPS", "GPS connected");
            } else {
                Toast.makeText(ApplicationContextProvider.getContext(), "Location is disabled.  Please enable it and restart.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clears isOn only when tracking was on, so a later onStart can connect again.
        if (isOn) {
            Log.d("GPS", "GPS failed");
            isOn = false;
        }
    }

    public void onLocation() {
        // Connects without setting isOn, so the first fix is handled as a one-shot in
        // onLocationChanged; does nothing while continuous tracking is on.
        if (!isOn) {
            mGoogleApiClient.connect();
            Log.d("tracking", "single location requested");
        }
    }

    public void onStart() {
        // Guarded so that a second call while tracking does not reconnect; clearing mLastLocation
        // makes the first fix after connecting pass the distance threshold.
        if (!isOn) {
            mLastLocation = null;
            mGoogleApiClient.connect();
            isOn = true;
            Log.d("tracking", "tracking on");
        }
    }

    public void onStop() {
        if (isOn) {
            mGoogleApiClient.disconnect();
            isOn = false;
            Log.d("tracking", "tracking off");
        }
    }

    public boolean isOn() {
        return isOn;
    }

    public boolean isGeoFencingOn() {
        return isGeoFencingOn;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isOn) {
            // In one-shot mode the fix is stored and broadcast with only a message extra, so
            // receivers must read it through getLastLocation before the client disconnects.
            mLastLocation = location;

            // notify activities
            Intent intent = new Intent(LOCATION_UPDATE_BROADCAST);
            intent.putExtra("message", "Single location requested");
            LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);

            mGoogleApiClient.disconnect(); // only a single location was requested
        } else if (mPriority == LocationRequest.PRIORITY_LOW_POWER) {
            if (mLocationCount <= 0) {
                mLocationCount++;
            }
        } else {
            // Without a previous fix the distance is Float.MAX_VALUE, so that fix is always
            // broadcast. A fix 80 m from the stored one is dropped and mLastLocation stays put, so
            // several 80 m steps add up until the distance from the stored fix exceeds 100.
            float dist = (mLastLocation != null) ? mLastLocation.distanceTo(location) : Float.MAX_VALUE;
            if (dist > 100) {
                mLastLocation = location;

                // notify activities
                Intent intent = new Intent(LOCATION_UPDATE_BROADCAST);
                intent.putExtra("location", location);
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }
        }
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    private void startGeofencingListeners() {
        // The flag ensures the receiver is registered at most once.
        if (!isListeningForGeofenceUpdates) {
            isListeningForGeofenceUpdates = true;
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext());
            bm.registerReceiver(mGeofencingReceiver, new IntentFilter("geofencingUpdate"));
        }
    }

    public static Address getAddressFromLocation(double latitude, double longitude) {
        Geocoder coder = new Geocoder(ApplicationContextProvider.getContext());
        Address address = null;

        try {
            // Asks for at most one result; the method returns null when there is no address or
            // when an IOException occurs.
            List<Address> addresses = coder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    public static String getCityFromLocation(double latitude, double longitude) {
        Geocoder coder = new Geocoder(ApplicationContextProvider.getContext());
        // Returns an empty string when geocoding finds nothing or fails. It prefers the
        // sub-locality and falls back to the locality, which may itself be null, when the
        // sub-locality is null or empty.
        String city = "";

        try {
            List<Address> addresses = coder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                city = addresses.get(0).getSubLocality();
                if (TextUtils.isEmpty(city)) {
                    city = addresses.get(0).getLocality();
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return city;
    }
}
