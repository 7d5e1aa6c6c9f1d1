package com.evnovo.hogtools;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Adds a geofence around the location passed in the "lastLocation" extra. Monitoring starts only
 * when the user taps start.
 */
public class GeofencingActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    ArrayList<Geofence> mGeofenceList;
    /*
     * The desired radius for a geofence.
     */
    long GEOFENCE_RADIUS_IN_METERS = 100;
    /*
     * The PendingIntent sent to Location Services that lets the app know when
     * geofence transitions occur.
     */
    private PendingIntent mGeofencePendingIntent;
    private GoogleApiClient mGoogleApiGeofenceClient;
    String geoId;
    Location lastLocation;
    LocationModel locationModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofencing);

        // Get arguments
        Intent intent = getIntent();
        // A missing extra gives null here, and populateGeofenceList then fails on getLatitude().
        Location location = intent.getParcelableExtra("lastLocation");

        mGeofenceList = new ArrayList<Geofence>();
        mGeofencePendingIntent = null;
        Log.d("geofencing", "triggered");
        // The list is built before connecting. connect() returns at once, so a tap can arrive
        // while still unconnected.
        populateGeofenceList(location);
        buildGoogleApiGeofenceClient();
        mGoogleApiGeofenceClient.connect();
    }

    @Override
    protected void onDestroy() {
        // Registered fences stay with Location Services; only the client is released.
        mGoogleApiGeofenceClient.disconnect();
        super.onDestroy();
    }

    public void populateGeofenceList(Location location) {
        // Every call adds another fence with a fresh random id. Earlier entries stay in the list,
        // so repeated calls register several fences.
        geoId = UUID.randomUUID().toString();
        if (mGeofenceList == null) {
            mGeofenceList = new ArrayList<Geofence>();
        }
        mGeofenceList.add(new Geofence.Builder()
                .setRequestId(geoId) // Geofence ID

                        // Set the circular region of this geofence.
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        GEOFENCE_RADIUS_IN_METERS
                )

                        // The geofence never expires.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                        // Only exit transitions generate alerts.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        );
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiGeofenceClient() {
        // The activity is both the client's context and its callback target.
        mGoogleApiGeofenceClient = new GoogleApiClient.Builder(this)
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
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only logs the outcome; nothing on screen reports it.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.d("geofencing", "successful");
        } else {
            Log.d("geofencing", "unsuccessful");
        }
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

    public void onLocationChanged(Location location) {
        Log.d("Location Changed", location.toString());
    }

    /**
     * While connect() from onCreate is still pending or has failed, this only shows a toast.
     */
    public void onStartGeofencing(View view){
        if (!mGoogleApiGeofenceClient.isConnected()) {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiGeofenceClient,
                    // The GeofenceRequest object.
                    getGeofencingRequest(),
                    // A pending intent that is used to generate an intent when a matched geofence
                    // transition is observed.
                    getGeofencePendingIntent()
            ).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            // Without the ACCESS_FINE_LOCATION permission no fence is registered.
            Toast.makeText(this, securityException.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ImageLoader must already be initialised with a configuration. The image is cached in memory
     * and on disc and fades in over 300 ms.
     */
    public void onLoadImage(View view){
        String IMAGE_URL="http://javatechig.com/wp-content/uploads/2014/05/UniversalImageLoader-620x405.png";
        // Get singleton instance of ImageLoader
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Create display options
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        // Initialize ImageView
        ImageView imageView=(ImageView) findViewById(R.id.imageView);
        // Load and display image asynchronously
        imageLoader.displayImage(IMAGE_URL, imageView, options);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geofencing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed but opens nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
