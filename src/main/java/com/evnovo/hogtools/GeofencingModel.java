package com.evnovo.hogtools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Geofencing without a screen. Add and remove results go out as a local broadcast,
 * GEOFENCING_UPDATE_BROADCAST, whose "status" extra holds one of the two constants below.
 */
public class GeofencingModel implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    public static final String GEOFENCING_UPDATE_BROADCAST = "geofencingUpdate";
    public static final String GEOFENCING_UPDATE_FAILED = "geofencingFailed";
    public static final String GEOFENCING_UPDATE_SUCCESS = "geofencingSuccess";

    ArrayList<Geofence> mGeofenceList;
    /*
     * The desired radius for a geofence.
     */
    long GEOFENCE_RADIUS_IN_METERS = 100;
    /*
     * The PendingIntent sent to Location Services that lets the app know when
     * geofence transitions occur. This same PendingIntent is used when adding and
     * removing geofences.
     */
    private PendingIntent mGeofencePendingIntent;
    private GoogleApiClient mGoogleApiGeofenceClient;
    String geoId;
    Location lastLocation;
    public boolean isGeoFencingOn = false;
    // Whether the last request was a removal, whose success leaves geofencing off.
    private boolean isRemoving = false;

    /**
     * The client is built on the application context from ApplicationContextProvider. Connecting
     * starts only in connectToLocation.
     */
    public GeofencingModel(Context context) {
        buildGoogleApiGeofenceClient();
        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
    }

    public void connectToLocation(Location currentLocation) {
        lastLocation = currentLocation;
        // The fence list is filled before connect(). Only stopGeofencing clears the list, so each
        // call before that adds another fence.
        populateGeofenceList(currentLocation);
        mGoogleApiGeofenceClient.connect();
    }

    /**
     * False means not connected. True means only that a request was attempted; the real outcome
     * arrives later in onResult and the broadcast.
     */
    public boolean startGeofencing() {
        if (!mGoogleApiGeofenceClient.isConnected()) {
            return false;
        }
        isRemoving = false;
        try {
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiGeofenceClient,
                    // The GeofenceRequest object.
                    getGeofencingRequest(),
                    // A pending intent that that is reused when calling removeGeofences(). This
                    // pending intent is used to generate an intent when a matched geofence
                    // transition is observed.
                    getGeofencePendingIntent()
            ).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            // Without the ACCESS_FINE_LOCATION permission the request fails, as the broadcast tells.
            onResult(new Status(CommonStatusCodes.ERROR));
        }
        return true;
    }

    public void stopGeofencing() {
        // Does nothing while disconnected.
        if (mGoogleApiGeofenceClient.isConnected()) {
            isRemoving = true;
            try {
                // The same PendingIntent as in addGeofences removes every fence registered with
                // it.
                LocationServices.GeofencingApi.removeGeofences(
                        mGoogleApiGeofenceClient,
                        // This is the same pending intent that was used in addGeofences().
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
                isGeoFencingOn = false;
                // The removed fences are not added again by the next start.
                mGeofenceList.clear();
            } catch (SecurityException securityException) {
                // Without the ACCESS_FINE_LOCATION permission the request fails, as the broadcast tells.
                onResult(new Status(CommonStatusCodes.ERROR));
            }
        }
    }

    public void populateGeofenceList(Location currentLocation) {
        geoId = UUID.randomUUID().toString();
        if (mGeofenceList == null) {
            mGeofenceList = new ArrayList<Geofence>();
        }
        // Alerts on both entering and leaving a 100 m circle.
        mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(geoId) // Geofence ID

                                // Set the circular region of this geofence.
                        .setCircularRegion(
                                currentLocation.getLatitude(),
                                currentLocation.getLongitude(),
                                GEOFENCE_RADIUS_IN_METERS
                        )

                                // The geofence never expires.
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)

                                // Both enter and exit transitions generate alerts.
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build()
        );
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiGeofenceClient() {
        mGoogleApiGeofenceClient = new GoogleApiClient.Builder(ApplicationContextProvider.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);
        // Return a GeofencingRequest.
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Same service and request code 0 as when adding, so add and remove refer to the same
        // PendingIntent.
        Intent intent = new Intent(ApplicationContextProvider.getContext(), GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        return PendingIntent.getService(ApplicationContextProvider.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Results of both add and remove arrive here. The broadcast does not say which request
     * finished.
     */
    @Override
    public void onResult(Status status) {
        Intent intentUpdateBroadcast = new Intent(GEOFENCING_UPDATE_BROADCAST);
        if (status.isSuccess()) {
            Log.d("geofencing", GEOFENCING_UPDATE_SUCCESS);
            intentUpdateBroadcast.putExtra("status", GEOFENCING_UPDATE_SUCCESS);
            isGeoFencingOn = !isRemoving;
        } else {
            Log.d("geofencing", GEOFENCING_UPDATE_FAILED);
            intentUpdateBroadcast.putExtra("status", GEOFENCING_UPDATE_FAILED);
            isGeoFencingOn = false;
        }
        // The broadcast stays inside this app's process.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext());
        mgr.sendBroadcast(intentUpdateBroadcast);
    }

    public boolean isGeoFencingOn() {
        return isGeoFencingOn;
    }

    // Callback interface for GoogleApiClient
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("geo", "Connected to GoogleApiClient");
    }

    // Callback interface for GoogleApiClient
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("geo", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("geo", "Connection suspended");
        // Reconnects as soon as the connection is suspended.
        mGoogleApiGeofenceClient.connect();
    }
}
