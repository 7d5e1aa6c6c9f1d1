/*
 * Shows one ride, whose id arrives as the "rideId" intent extra: a map of its tracked route, its
 * name as the title, and actions to open its event list, play it back or share it. A CursorLoader
 * on the ride's track URI is used only as a signal. Each time it delivers, a background thread
 * rereads the tracks through Synchronize and builds a red polyline, then hands it to the UI thread
 * to draw and frame. The first onResume reads the ride record for the title and starts a
 * background sync of the ride and then its tracks. The map section stays invisible until a route
 * with at least one point has been drawn.
 */
package com.evnovo.hogtools;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideTrack;
import com.evnovo.hogtools.Data.RideTracks;
import com.evnovo.hogtools.Data.Synchronize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RideDetailActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The only loader id; onCreateLoader and onLoadFinished both switch on it.
     */
    private static final int LOADER_ID = 1;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    private GoogleMap mMap;
    LinearLayout mapLayoutSection;
    String rideId;
    /**
     * Maps each mail-app item added to the share sheet to the activity that handles it; onShare
     * fills it and the click listener clears it after any pick.
     */
    private Map<MenuItem, ResolveInfo> shareItems = new HashMap<MenuItem, ResolveInfo>();
    Ride ride = null;
    RideTracks rideTracks = null;
    /**
     * Makes onResume read the ride and start the sync only on the first resume of this instance,
     * not on every return to the foreground.
     */
    private boolean loaded = false;
    Polyline polyline = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_detail);

        mapLayoutSection = (LinearLayout)this.findViewById(R.id.MiddleSection);
        // INVISIBLE rather than GONE keeps the section's space in the layout while it waits for
        // drawRoute to reveal it.
        mapLayoutSection.setVisibility(View.INVISIBLE);

        // Done before the loader starts so that mMap is usually set by the time drawRoute runs; if
        // getMap gives null here, onResume tries again.
        setUpMapIfNeeded();

        // Must be read before initLoader below, because onCreateLoader builds the track URI from
        // it.
        rideId = getIntent().getStringExtra("rideId");

        mCallbacks = this;
        LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_ID, null, mCallbacks);
    }

    /**
     * Runs two syncs in sequence on a new thread: the tracks sync starts only from the ride sync's
     * success callback, so a failed ride sync skips the tracks. All four callbacks are empty, so
     * this method itself never changes the screen.
     */
    private void synchronizeRideAndTracks() {
        (new Thread(new Runnable() {
            public void run() {
                Synchronize.synchronizeRide(rideId, new Callback<Void>() {
                    public void success(Void result) {
                        Synchronize.synchronizeRideTracks(rideId, new Callback<Void>() {
                            public void success(Void result) {
                            }

                            public void failure(Object errorInfo) {
                            }
                        });
                    }

                    public void failure(Object errorInfo) {
                    }
                });
            }
        })).start();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only _id is projected because the cursor's rows are never read; onLoadFinished rebuilds
        // the tracks from the database itself.
        final String PROJECTION[] = { "_id", // 0
        };

        switch (id) {
            // The default label falls through to LOADER_ID, so any id gets the track loader.
            default:
            case LOADER_ID:
                return new CursorLoader(this, RideTrack.getUri(rideId), PROJECTION, null, null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID:
                (new Thread(new Runnable() {
                    public void run() {
                        rideTracks = Synchronize.getRideTracksFromDatabase(rideId);
                        final PolylineOptions route = createRoute(rideTracks);
                        RideDetailActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                drawRoute(route);
                            }
                        });
                    }
                })).start();
                break;
            default:
                break;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the cached tracks are dropped; a polyline already on the map stays.
        rideTracks = null;
    }

    /**
     * Adds one vertex per track, in the order RideTracks returns them, to a 5-pixel red line. An
     * empty RideTracks gives options with no points, which drawRoute treats as still loading.
     */
    private PolylineOptions createRoute(final RideTracks rideTracks) {
        PolylineOptions route = new PolylineOptions().width(5).color(Color.RED);
        for (int i = 0; i < rideTracks.size(); i++) {
            RideTrack track = rideTracks.get(i);
            route.add(new LatLng(track.getLatitude(), track.getLongitude()));
        }
        return route;
    }

    /**
     * With zero points it only shows a toast; this also avoids LatLngBounds.Builder.build, which
     * throws when nothing was included. Otherwise it adds the line, fits the camera to the box
     * around every point with 50 pixels of padding and reveals the map section. For example,
     * points (10, 20) and (12, 25) give a box from south-west (10, 20) to north-east (12, 25).
     */
    private void drawRoute(final PolylineOptions route) {
        List<LatLng> points = route.getPoints();
        if (points.size() == 0) {
            Toast.makeText(this, "Loading Ride Details", Toast.LENGTH_SHORT).show();
        } else {
            polyline = mMap.addPolyline(route);
            LatLngBounds.Builder bc = new LatLngBounds.Builder();
            for(LatLng item : points)
            {
                bc.include(item);
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
            mapLayoutSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retries map setup on the first resume, since getMap in onCreate may have given null. It then
     * reads the ride on the UI thread for the title and starts the background sync. The ride is
     * kept for the share dialog and the mail subject.
     */
    protected void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            if (mMap != null) {
                setUpMap();
            }
            setUpMapIfNeeded();
            ride = Synchronize.getRideFromDatabase(rideId);
            setTitle(ride.getName());
            synchronizeRideAndTracks();
        }
    }

    /**
     * Called from both onCreate and onResume; once mMap is set, later calls do nothing.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Configures the map; here it only sets the map type.
     */
    private void setUpMap() {
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Passes rideId on under the same "rideId" key this activity reads from its own intent.
     */
    public void onRideEventList(View view) {
        Intent intent = new Intent(this, RideEventListActivity.class);
        intent.putExtra("rideId", rideId);
        startActivity(intent);
    }

    /**
     * A user counts as logged in only when Synchronize.getUsername is non-empty. Otherwise a
     * cancelable alert is shown and playback does not start.
     */
    public void onPlayRide(View view) {
        Boolean loggedIn = !TextUtils.isEmpty(Synchronize.getUsername());
        if (!loggedIn) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage("Please Login at Main Screen Menu for this to work");
            dlgAlert.setTitle("App Title");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        } else {
            Intent intent = new Intent(this, RidePlayerActivity.class);
            intent.putExtra("rideId", rideId);
            startActivity(intent);
        }
    }

    /**
     * Builds a grid bottom sheet listing every app that handles mailto, plus any Facebook app
     * found, then shows it. The listener tells items apart by title. A title containing "facebook"
     * in any case opens the Facebook share dialog with links to the ride's web page and map image.
     * Any other item is looked up in shareItems and sends a mail with the downloaded map image
     * attached.
     */
    public void onShare(View view) {
        Boolean loggedIn = !TextUtils.isEmpty(Synchronize.getUsername());
        if (!loggedIn) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage("Please Login at Main Screen Menu for this to work");
            dlgAlert.setTitle("Login Required");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        } else {

            BottomSheet bottomSheet = new BottomSheet.Builder(this).title("Share").grid() // <-- make bottomsheet as a grid menu
                    .listener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getTitle().toString().toLowerCase().contains("facebook")) {
                                ShareLinkContent content = new ShareLinkContent.Builder()
                                        .setContentTitle(ride.getName())
                                        .setContentUrl(Uri.parse("http://www.rides.example/web/?rideid=" + rideId))
                                        .setImageUrl(Uri.parse("https://www.rides.example/service/1_1/rides/" + rideId + "/tracks/googlemap"))
                                        .build();
                                ShareDialog.show(RideDetailActivity.this, content);
                            } else {
                                // Looked up now, on the UI thread, because shareItems.clear below
                                // runs before the posted download does.
                                final ResolveInfo resolveInfo = shareItems.get(item);
                                // The map image is downloaded on a new background looper, which
                                // ends after it, because network I/O is not allowed on the main
                                // thread. On a failure nothing is sent and a toast tells why.
                                final HandlerThread imageDownloaderThread = new HandlerThread("imageDownloaderThread");
                                imageDownloaderThread.start();
                                Handler imageDownloaderHandler = new Handler(imageDownloaderThread.getLooper());
                                imageDownloaderHandler.post(new Runnable() {
                                    public void run() {
                                        URL url = null;
                                        try {
                                            url = new URL("http://www.rides.example/service/1_1/rides/" + rideId + "/tracks/googlemap");
                                            InputStream in = url.openConnection().getInputStream();
                                            Bitmap bmp = BitmapFactory.decodeStream(in);
                                            in.close();
                                            // decodeStream gives null for data it cannot decode;
                                            // throwing sends that case to the same toast as a
                                            // network error.
                                            if (bmp == null) {
                                                throw new IOException("No image at " + url);
                                            }
                                            // The bitmap is re-encoded as JPEG at quality 100 into
                                            // a new .jpg file in the external cache directory, and
                                            // the mail attaches that file's URI.
                                            File file = File.createTempFile("image", ".jpg", getExternalCacheDir());
                                            FileOutputStream fOut = new FileOutputStream(file);
                                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                            fOut.close();

                                            // setClassName sends the intent to exactly the mail
                                            // activity the user picked; a send carries the image.
                                            Intent intent = new Intent(Intent.ACTION_SEND)
                                                    .setType("message/rfc822")
                                                    .setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name)
                                                    .putExtra(Intent.EXTRA_SUBJECT, ride.getName() + " ride")
                                                    .putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<strong>Tracked with HogTools: " + ride.getName() + "</strong><br><br>Click to play back the ride: http://www.rides.example/web?rideid=" + rideId))
                                                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                            // Called from the download thread, not the UI thread.
                                            startActivity(intent);
                                        } catch (final Exception e) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(RideDetailActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        imageDownloaderThread.quit();
                                    }
                                });
                            }
                            // Runs after every pick, the Facebook path included; the next onShare
                            // fills the map again from a fresh query.
                            shareItems.clear();
                            return true;
                        }
                    }).build();

            // Querying ACTION_SENDTO with a mailto: URI lists the apps that handle mail. Each
            // becomes a sheet item with its label and icon and is remembered in shareItems.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:"));
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(email, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                MenuItem menuItem = bottomSheet.getMenu().add(resolveInfo.loadLabel(getPackageManager())).setIcon(resolveInfo.loadIcon(getPackageManager()));
                shareItems.put(menuItem, resolveInfo);
            }

            // A plain-text send is queried only to find an installed Facebook app. Its item is not
            // put in shareItems, so the listener handles it by the title check alone.
            Intent facebookIntent = new Intent(Intent.ACTION_SEND);
            facebookIntent.setType("text/plain");
            facebookIntent.putExtra(Intent.EXTRA_TEXT, "http://www.blogspot.com");
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(facebookIntent, 0);
            for (ResolveInfo info : matches) {
                if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                    bottomSheet.getMenu().add(info.loadLabel(getPackageManager())).setIcon(info.loadIcon(getPackageManager()));
                }
            }
            bottomSheet.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action opens SettingsActivity; any other item goes to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
