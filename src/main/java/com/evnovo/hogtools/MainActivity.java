/*
 * Main screen of a ride recorder: it shows a map, records rides from location broadcasts and
 * attaches camera photos to the ride in progress. Each fix arrives as a local broadcast and
 * reaches updateLocation, which extends the red route line and, while currentRide is set, saves a
 * track point and the ride through Synchronize. Recording state lives in currentRide and
 * currentRoute: onRecord creates and clears them, and onCreate can restore them from the database.
 * Photos go from onCamera through createImageFile to the camera app and back to onActivityResult,
 * which stores a photo event and hands the file to the media scanner. The options menu opens the
 * other screens and handles logout.
 */
package com.evnovo.hogtools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideEvent;
import com.evnovo.hogtools.Data.RideTrack;
import com.evnovo.hogtools.Data.RideTracks;
import com.evnovo.hogtools.Data.Synchronize;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * onRecord, onRideList and onCamera take a View, the signature used for click handlers set in a
 * layout.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Stays null until the map fragment hands out a map, and setUpMapIfNeeded tries again on each
     * onResume.
     */
    private GoogleMap mMap;
    /**
     * Created only inside setUpMap, so it exists once a map has been obtained.
     */
    private LocationModel loc;
    private LinearLayout mapLayoutSection;
    /**
     * Red line for the ride being recorded. updateLocation appends to it, and stopping a ride
     * removes it from the map.
     */
    private Polyline currentRoute = null;
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Guards registration, so repeated setUpMap calls from onResume register the receiver once and
     * stopListener unregisters only what was registered.
     */
    private boolean isListeningForLocationUpdates = false;
    /**
     * Ties the camera launch in onCamera to the result check in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Set by createImageFile and read by galleryAddPic. It is saved across recreation together
     * with photoFile.
     */
    String mCurrentPhotoPath;
    MediaScannerConnection mScanner = null;
    /**
     * Non-null while a ride is being recorded. This decides whether onRecord starts or stops a
     * ride and whether updateLocation saves track points.
     */
    private Ride currentRide = null;
    /**
     * File handed to the camera app as its output; onActivityResult stores its path in the photo
     * event.
     */
    private File photoFile = null;


    /**
     * Registered for "locationUpdate" local broadcasts in startListener. The fix travels in the
     * "location" extra, and a missing extra yields null, which updateLocation ignores.
     */
    private BroadcastReceiver locationMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            updateLocation(location);
        }
    };


    /*
        Events
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Hidden until updateLocation receives the first fix, which centers the map and then makes
        // this section visible.
        mapLayoutSection = (LinearLayout) findViewById(R.id.MiddleSection);
        mapLayoutSection.setVisibility(View.INVISIBLE);

        View cameraButton = findViewById(R.id.buttonCamera);
        // Photos attach to the current ride, so the camera stays disabled until recording starts
        // or a ride is resumed below.
        cameraButton.setEnabled(false);

        // loc is only created inside setUpMap, which runs from here when a map is available.
        setUpMapIfNeeded();

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

        // With Play Services present the location model starts. Otherwise the library's error
        // dialog is shown and nothing is started here.
        if(status == ConnectionResult.SUCCESS)
            loc.onStart();
        else
        {
            // Google Play Services are not available
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
        }

        FacebookSdk.sdkInitialize(getApplicationContext());

        // If there is a ride in progress, update the UI as though we are still recording
        String rideIdToExclude = "";
        ContentResolver resolver = getContentResolver();
        // Looks up this profile's rides, filtered on deviceId, newest start first. Only the first
        // row is considered for resuming.
        Cursor rideCursor = resolver.query(Ride.CONTENT_URI,
                new String[]{"_id"},
                "(profileId = ? COLLATE NOCASE) AND (deviceId <> ?)",
                new String[]{Synchronize.getProfileId(), ""},
                "dateStarted DESC");
        if (rideCursor.moveToNext()) {
            // We have a ride, now see if it is too old (24 hours) to continue
            Ride ride = Synchronize.getRideFromDatabase(rideCursor.getString(rideCursor.getColumnIndex("_id")));
            String rideStatus = ride.getStatus();
            // A ride can be resumed only if it is still marked Tracking and less than 24 hours
            // have passed since its start. Example: a ride started 09:00 yesterday gives a limit
            // of 09:00 today. At 08:00 that limit is after now, so the ride resumes. At 10:00 it
            // does not, and the clean-up query below closes the ride.
            if (rideStatus.equals("Tracking")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(ride.getDateStarted());
                cal.add(Calendar.HOUR, 24);
                if (cal.getTime().after(new Date())) {
                    // Start where we left off
                    this.currentRide = ride;
                    // Logs a system event so the ride's history shows the restart.
                    RideEvent event = new RideEvent();
                    event.setRideId(this.currentRide.getRecordId());
                    event.setKind("system");
                    event.setStatus("");
                    event.setName("Resumed tracking");
                    event.setComment("Resumed tracking when the app restarted");
                    event.setTimeStamp(new Date());
                    event.setDateLastUpdated(new Date());
                    event.setDateLastSynchronizedUp(new Date(0));
                    Synchronize.saveRideEventToDatabase(event);

                    // Redraws the saved track points, so the route line continues from where it
                    // stopped.
                    PolylineOptions routeOpts = new PolylineOptions().width(5).color(Color.RED);
                    RideTracks tracks = this.currentRide.getTracks();
                    for (RideTrack track : tracks) {
                        routeOpts.getPoints().add(new LatLng(track.getLatitude(), track.getLongitude()));
                    }
                    this.currentRoute = this.mMap.addPolyline(routeOpts);

                    ImageButton ibRecord = (ImageButton) findViewById(R.id.recordButton);
                    ImageButton ibCamera = (ImageButton) findViewById(R.id.buttonCamera);
                    // Same stop-then-start sequence and button changes as starting a new ride in
                    // onRecord.
                    this.loc.onStop();
                    this.loc.onStart();
                    ibRecord.setImageResource(R.drawable.navstop);
                    ibCamera.setEnabled(true);
                    // Remembered so the clean-up query below leaves the resumed ride open.
                    rideIdToExclude = rideCursor.getString(rideCursor.getColumnIndex("_id"));
                }
            }
        }
        rideCursor.close();

        // Fix any rides that were incompletely stopped
        rideCursor = resolver.query(Ride.CONTENT_URI,
                new String[]{"_id"},
                "(profileId = ? COLLATE NOCASE) AND (deviceId <> ?) AND (status = ?) AND (_id <> ? COLLATE NOCASE)",
                new String[]{Synchronize.getProfileId(), "", "Tracking", rideIdToExclude},
                "dateStarted DESC");
        // Every other ride of this profile still marked Tracking is closed here.
        while (rideCursor.moveToNext()) {
            Ride ride = Synchronize.getRideFromDatabase(rideCursor.getString(rideCursor.getColumnIndex("_id")));

            // No tracks, use the start date as the end date
            Date endDate = ride.getDateStarted();
            // The end time is the last track point's date, or the start date when there are no
            // points. Example: a ride started 10:00 whose last point is 11:30 ends at 11:30.
            RideTracks tracks = ride.getTracks();
            if (tracks.size() > 0) {
                // We have a ride.  Lets set it so the Ride End is the same as the last Point of interest.
                RideTrack track = tracks.get(tracks.size()-1);
                endDate = track.getDate();
            }

            ride.setStatus("Completed");
            ride.setDateEnded(endDate);
            ride.setDateLastUpdated(new Date());
            // The ride is saved, then a log event is written carrying the same end time as its
            // timestamp.
            Synchronize.saveRideToDatabase(ride);

            RideEvent event = new RideEvent();
            event.setRideId(ride.getRecordId());
            event.setKind("log");
            event.setStatus("");
            event.setName("Tracking off");
            event.setComment("The ride was automatically stopped");
            event.setTimeStamp(endDate);
            event.setDateLastUpdated(new Date());
            event.setDateLastSynchronizedUp(new Date(0));
            Synchronize.saveRideEventToDatabase(event);
        }
        rideCursor.close();
    }

    @Override
    protected void onDestroy() {
        // A later MainActivity registers its own receiver; this one must not go on saving fixes.
        stopListener();
        // loc is null when no map was ever obtained, because setUpMap never ran.
        if (loc != null) {
            loc.onStop();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be writing the photo when the system recreates this screen.
        outState.putSerializable("photoFile", photoFile);
        outState.putString("photoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the photo destination, so onActivityResult can still read its path after the
        // screen was recreated while the camera app was open.
        photoFile = (File) savedInstanceState.getSerializable("photoFile");
        mCurrentPhotoPath = savedInstanceState.getString("photoPath");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a map already exists, setUpMap runs again; the listener flag keeps the receiver
        // from being registered twice.
        if (mMap != null) {
            setUpMap();
        }
        // Obtains the map if onCreate could not.
        setUpMapIfNeeded();

        // Opens sign-in unless a username is stored or the account step was skipped. Logout clears
        // both, so this runs again afterwards.
        if (TextUtils.isEmpty(Synchronize.getUsername()) && !Synchronize.getSkipAccount()) {
            // You aren't logged in, so start the login activity
            Intent intent = new Intent(this, AccountSignInActivity.class);
            startActivity(intent);
        }

        // Start database synchronization
        Synchronize.start(15);
    }

    /*
        Methods
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Does nothing without a map. On the first call it creates loc; each call then registers the
     * broadcast receiver before calling loc.onLocation.
     */
    private void setUpMap() {
        if (mMap != null) {
            if (loc == null) {
                loc = new LocationModel();
            }
            startListener();
            loc.onLocation();
        }
    }

    /**
     * Toggles recording based on currentRide. A ride in progress is stopped only after Yes in a
     * confirmation dialog, while a new ride starts at once with no prompt.
     */
    public void onRecord(View view) {
        final ImageButton ibRecord = (ImageButton) findViewById(R.id.recordButton);
        final ImageButton ibCamera = (ImageButton) findViewById(R.id.buttonCamera);

        if (this.currentRide != null) {
            // Stop the current ride
            new AlertDialog.Builder(this)
                    .setTitle("Tracking")
                    .setMessage("Turn Recording Off?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The camera is disabled first because photos need a current ride.
                            ibCamera.setEnabled(false);
                            currentRide.setStatus("Completed");
                            currentRide.setDateEnded(new Date());
                            currentRide.setDateLastUpdated(new Date());
                            Synchronize.saveRideToDatabase(currentRide);

                            RideEvent event = new RideEvent();
                            event.setRideId(currentRide.getRecordId());
                            event.setKind("log");
                            event.setStatus("");
                            event.setName("Tracking off");
                            event.setTimeStamp(new Date());
                            event.setDateLastUpdated(new Date());
                            event.setDateLastSynchronizedUp(new Date(0));
                            Synchronize.saveRideEventToDatabase(event);

                            // Once this is cleared, later location fixes no longer add track
                            // points.
                            currentRide = null;

                            Synchronize.synchronizeAll(null);

                            // Removes the finished route line from the map, so the next ride
                            // starts with a fresh one.
                            if (currentRoute != null) {
                                currentRoute.remove();
                                currentRoute = null;
                            }
                            ibRecord.setImageResource(R.drawable.navrec);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            // Create a ride and start tracking
            PolylineOptions routeOptions = new PolylineOptions().width(5).color(Color.RED);
            // A new empty line that updateLocation fills point by point.
            currentRoute = mMap.addPolyline(routeOptions);

            currentRide = new Ride();
            currentRide.setDeviceId("DEVICEID");
            currentRide.setDateStarted(new Date());
            // The synchronized-up date is the epoch, earlier than the update date. Every new ride
            // and event in this file is set up the same way.
            currentRide.setDateLastSynchronizedUp(new Date(0));
            currentRide.setDateLastUpdated(new Date());
            currentRide.setKind("Ride");
            currentRide.setStatus("Tracking");
            currentRide.setName("In Progress");
            currentRide.setProfileId(Synchronize.getProfileId());
            // The notes record the platform release and API level alongside the app's own label.
            String notes = "Android: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ") HogTools: 1.20(20)";
            currentRide.setNotes(notes);

            Synchronize.saveRideToDatabase(currentRide);
            RideEvent event = new RideEvent();
            event.setRideId(currentRide.getRecordId());
            event.setKind("log");
            event.setStatus("");
            event.setName("Tracking on");
            event.setTimeStamp(new Date());
            event.setDateLastUpdated(new Date());
            event.setDateLastSynchronizedUp(new Date(0));
            Synchronize.saveRideEventToDatabase(event);

            Toast toast = Toast.makeText(this, "Tracking On" + System.getProperty("line.separator") + "(take lots of photos)", Toast.LENGTH_SHORT);
            // Centers both the message text and the toast itself. The message is two lines joined
            // by line.separator.
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setGravity(Gravity.CENTER);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            Synchronize.synchronizeAll(null);

            this.loc.onStop();
            this.loc.onStart();
            ibRecord.setImageResource(R.drawable.navstop);
            ibCamera.setEnabled(true);
        }
    }

    /**
     * Null fixes are dropped. While recording, each fix goes onto the route line and into the
     * ride's tracks, and both the tracks and the ride are saved on every fix. Afterwards the
     * camera follows the fix.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if (this.currentRide != null) {
            if (this.currentRoute != null) {
                // The point list is read, appended and set back, because the line changes only
                // through setPoints.
                List<LatLng> points = currentRoute.getPoints();
                points.add(new LatLng(latitude, longitude));
                currentRoute.setPoints(points);
            }

            RideTracks tracks = this.currentRide.getTracks();

            RideTrack newTrack = new RideTrack();
            newTrack.setLatitude(latitude);
            newTrack.setLongitude(longitude);
            newTrack.setAltitude(location.getAltitude());
            // The track date is the fix's own time, not its arrival time. So the clean-up in
            // onCreate ends an abandoned ride at the moment its last point was taken.
            newTrack.setDate(new Date(location.getTime()));
            tracks.add(newTrack);
            Synchronize.saveRideTracksToDatabase(tracks);

            this.currentRide.setDateLastUpdated(new Date());
            Synchronize.saveRideToDatabase(this.currentRide);
        }

        // On the first fix the map turns on the my-location layer, zooms to level 12 at the fix
        // and then shows the map section. Later fixes follow the rider at whatever zoom the user
        // has set.
        if (mapLayoutSection.getVisibility() != View.VISIBLE) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 12.0f));
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mapLayoutSection.setVisibility(View.VISIBLE);
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), mMap.getCameraPosition().zoom));
        }
    }

    private void startListener() {
        if (!this.isListeningForLocationUpdates) {
            this.isListeningForLocationUpdates = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(locationMessageReceiver,
                    new IntentFilter("locationUpdate"));
        }
    }

    private void stopListener() {
        if (this.isListeningForLocationUpdates) {
            this.isListeningForLocationUpdates = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationMessageReceiver);
        }
    }

    /*
        Ride List Button
     */
    public void onRideList(View view) {
        // The ride list screen receives the current profile id under the "profileId" extra.
        Intent intent = new Intent(this, RideListActivity.class);
        intent.putExtra("profileId", Synchronize.getProfileId());
        startActivity(intent);
    }


    /*
        Taking pictures
    */

    private boolean hasCamera() {
        // FEATURE_CAMERA_ANY accepts a front, back or external camera.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Launches only when a camera exists and some app handles the capture intent. EXTRA_OUTPUT
     * makes that app write the full image to photoFile. If the file cannot be created, nothing is
     * launched and no message is shown.
     */
    public void onCamera(View view) {
        if(hasCamera()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    //create a temporary file to hold the image
                    this.photoFile = createImageFile();
                } catch (IOException ex) {
                    //error occured creating the file
                    this.photoFile = null;
                }
                //if the file was created
                if (this.photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            Toast.makeText(this, "This device doesn't have a camera available to this app", Toast.LENGTH_SHORT).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Other request codes, and any result other than RESULT_OK, do nothing.
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
            RideEvent event = new RideEvent();
            event.setRideId(this.currentRide.getRecordId());
            event.setKind("photo");
            event.setTimeStamp(new Date());
            event.setDateLastSynchronizedUp(new Date(0));
            event.setDateLastUpdated(new Date());
            event.setStatus("statusPhotoNew");
            event.setLocalUrl(this.photoFile.getAbsolutePath());
            event.setName("Pic");

            // The position is loc's last fix; without one the event is saved with no coordinates.
            Location location = loc.getLastLocation();
            if (location != null) {
                event.setLatitude(location.getLatitude());
                event.setLongitude(location.getLongitude());
                event.setAltitude(location.getAltitude());
                event.setHorizontalAccuracy(location.getAccuracy());
                event.setVerticalAccuracy(location.getAccuracy());
            }

            Synchronize.saveRideEventToDatabase(event);
            Synchronize.synchronizeAll(null);

            // Runs last, once the event has been saved and synchronization requested.
            galleryAddPic();
        }
    }

    /**
     * The name is JPEG_ plus the current time as yyyyMMdd_HHmmss and an underscore. createTempFile
     * adds a unique suffix and .jpg, so two photos taken in the same second still get different
     * files. Files go to the app's external Pictures folder, and the path is kept in
     * mCurrentPhotoPath for galleryAddPic.
     */
    private File createImageFile() throws IOException{
        //create the file name for the image
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    //before the gallery application can see the image must be added
    private void galleryAddPic(){
        // Scans mCurrentPhotoPath, so it must run after createImageFile has set it. Here that is
        // guaranteed because it only follows a successful capture.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    /*
        Action Bar
    */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the superclass returns false the menu is not shown, so visibility is set only when
        // the menu will appear.
        if (super.onPrepareOptionsMenu(menu)) {

            // Login and logout visibility depend on the stored username, while the bros item
            // depends on the profile id.
            Boolean loggedIn = !TextUtils.isEmpty(Synchronize.getUsername());

            // Only show the bros button if there is a profile
            MenuItem item = menu.findItem(R.id.action_bros);
            item.setVisible(!TextUtils.isEmpty(Synchronize.getProfileId()));

            // Only show the login button if the user is not logged in
            item = menu.findItem(R.id.action_login);
            item.setVisible(!loggedIn);

            // Only show the logout button if the user is logged in
            item = menu.findItem(R.id.action_logout);
            item.setVisible(loggedIn);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for unrecognized items, which then go to the superclass.
        boolean result = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_bros:
                intent = new Intent(this, BroListActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_login:
                intent = new Intent(this, AccountSignInActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_logout:
                // Clears the stored profile, credentials and skip flag, then opens sign-in.
                // Because the flag is cleared, onResume will also demand sign-in again.
                Synchronize.setProfileId("");
                Synchronize.setUsername("");
                Synchronize.setPassword("");
                Synchronize.setSkipAccount(false);
                intent = new Intent(this, AccountSignInActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.action_geofencing:
                intent = new Intent(this, GeofencingActivity.class);
                // The last fix may be null; it is passed unchanged under the "lastLocation" extra.
                Location location = this.loc.getLastLocation();
                intent.putExtra("lastLocation", location);
                startActivity(intent);
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
