/*
 * Lists a ride's events newest first: the log, geocode, parked, comment and photo kinds, skipping
 * any marked Deleted, loaded by a CursorLoader on the RideEvent URI. A custom view binder hides
 * names equal to "Pic" and shows photo events as thumbnails of their local file. When that file is
 * missing, it queues a download on one long-lived background thread, which saves the image to the
 * cache and writes its path back as localUrl. Swiping a row away marks it Deleted. Pulling down,
 * or any resume, syncs the ride's events through Synchronize, and tapping a row with a visible
 * thumbnail opens the photo viewer.
 */
package com.evnovo.hogtools;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.RideEvent;
import com.evnovo.hogtools.Data.Synchronize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class RideEventListActivity extends ActionBarActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
    private static final int LOADER_ID = 1;
    private SimpleCursorAdapter mAdapter;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * One looper thread serves the whole activity, started in onCreate and quit in onDestroy, so
     * downloads run one at a time in the order they were posted.
     */
    private HandlerThread imageDownloaderThread;
    private Handler imageDownloaderHandler;

    String rideId;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Posting puts both steps on the UI thread's queue, so the spinner is shown before the sync
     * starts; onRefresh's callbacks turn it off.
     */
    private void doRefresh() {
        swipeRefreshLayout.post(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    /**
     * Decodes the file and reads its EXIF orientation, then returns a copy turned to display
     * upright and recycles the decoded original. Normal or unlisted orientations, and a failed
     * EXIF read, return the decoded bitmap unchanged, while running out of memory during the
     * transform returns null. For example, ORIENTATION_ROTATE_90 on a 400x300 image gives a
     * 300x400 bitmap turned 90 degrees clockwise.
     */
    public static Bitmap loadBitmap(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix m = new Matrix();

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return bitmap;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.setRotate(180);
                    break;
                // The flip cases pair a rotation with a horizontal mirror; postScale applies the
                // mirror after the rotation.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.setRotate(180);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    m.setRotate(90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    m.setRotate(-90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(-90);
                    break;
                default:
                    return bitmap;
            }

            try {
                // filter=true smooths the resampling. Because m is never the identity here,
                // createBitmap gives a new bitmap, so recycling the original is allowed.
                Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                bitmap.recycle();
                return bmRotated;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * The order matters: the download handler exists before any row can bind, rideId is read
     * before the title and loader use it, and the adapter is set on the list before the loader
     * starts delivering cursors.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageDownloaderThread = new HandlerThread("imageDownloaderThread");
        imageDownloaderThread.start();
        imageDownloaderHandler = new Handler(imageDownloaderThread.getLooper());

        rideId = getIntent().getStringExtra("rideId");

        setContentView(R.layout.activity_ride_event_list);

        Ride ride = Synchronize.getRideFromDatabase(rideId);
        setTitle(ride.getName());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Only name and localUrl are mapped, but the binder also reads kind, _id and url from the
        // same cursor. If a column is missing, getString throws and the catch below hides the
        // view.
        String[] dataColumns = {"name", "localUrl"};
        int[] viewIDs = {R.id.rideEventName, R.id.rideEventImage};

        mAdapter = new SimpleCursorAdapter(this,
                R.layout.activity_rideevent_cell, null, dataColumns, viewIDs, 0);

        // Returns true for both bound views so that SimpleCursorAdapter skips its default binding.
        // Any exception, such as a null kind, hides the view.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor,
                                        int columnIndex) {
                try {
                    String kind = cursor.getString(cursor.getColumnIndex("kind"));
                    boolean isPhoto = kind.equals("photo");
                    switch (view.getId()) {
                        case R.id.rideEventName:
                            TextView twv = (TextView) view;
                            twv.setText(cursor.getString(cursor.getColumnIndex("name")));
                            // A row whose name text equals "Pic" shows only its image.
                            if (twv.getText().equals("Pic")) {
                                twv.setVisibility(View.GONE);
                            }
                            else
                            {
                                twv.setVisibility(View.VISIBLE);
                            }
                            return true;

                        case R.id.rideEventImage:
                            if (isPhoto) {
                                String localUrl = cursor.getString(cursor.getColumnIndex("localUrl"));
                                // Uses the local file only when the path is set and the file
                                // exists. The path goes into the view's tag for the click handler.
                                if (!TextUtils.isEmpty(localUrl) && (new File(localUrl)).exists()) {
                                    Bitmap bitmap = loadBitmap(localUrl);
                                    // extractThumbnail crops and scales to the size that
                                    // getScaledWidth and getScaledHeight give for a target density
                                    // of 200.
                                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getScaledWidth(200), bitmap.getScaledHeight(200));
                                    ((ImageView) view).setImageBitmap(bitmap);
                                    view.setTag(localUrl);
                                    view.setVisibility(View.VISIBLE);
                                } else {
                                    // The image stays hidden while there is no local file; a
                                    // download is queued only when the row has a remote url.
                                    view.setVisibility(View.GONE);
                                    // Copied into finals now because the cursor moves on to other
                                    // rows before the posted task runs.
                                    final String recordId = cursor.getString(cursor.getColumnIndex("_id"));
                                    final String remoteUrl = cursor.getString(cursor.getColumnIndex("url"));
                                    if (!TextUtils.isEmpty(remoteUrl)) {
                                        imageDownloaderHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    URL url = new URL(remoteUrl);
                                                    InputStream in = url.openConnection().getInputStream();
                                                    Bitmap bmp = BitmapFactory.decodeStream(in);
                                                    in.close();
                                                    if (bmp == null) {
                                                        throw new IOException("No image at " + remoteUrl);
                                                    }
                                                    // Saved in the internal cache with no suffix, and
                                                    // its absolute path becomes the row's localUrl.
                                                    File file = File.createTempFile("image", "", getCacheDir());
                                                    FileOutputStream fOut = new FileOutputStream(file);
                                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                                    fOut.close();
                                                    ContentValues values = new ContentValues();
                                                    values.put("localUrl", file.getAbsolutePath());
                                                    // Writes the path to this event's row through its
                                                    // own URI, so the row's next bind takes the
                                                    // local-file branch.
                                                    getContentResolver().update(RideEvent.getUri(recordId), values, null, null);
                                                } catch (Exception e) {
                                                    // The image stays hidden; a later bind tries again.
                                                    Log.e("imageDownloader", "Downloading " + remoteUrl + " failed", e);
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                view.setVisibility(View.GONE);
                            }
                            return true;
                    }
                } catch (Exception e) {
                    view.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });

        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor c = (Cursor) listView.getItemAtPosition(i);
                String rideEventId = c.getString(c.getColumnIndex("_id"));
                String photoName = c.getString(c.getColumnIndex("name"));
                ImageView imageView = (ImageView) view.findViewById(R.id.rideEventImage);
                // The binder makes the image visible only after loading a local file and putting
                // its path in the tag, which is what the viewer receives as localUrl.
                if (imageView.getVisibility() == View.VISIBLE) {
                    Intent viewImageIntent = new Intent(
                            getApplicationContext(),
                            RideEventPhotoViewActivity.class);
                    viewImageIntent.putExtra("localUrl", imageView.getTag().toString());
                    viewImageIntent.putExtra("rideEventId", rideEventId);
                    viewImageIntent.putExtra("photoName", photoName);
                    startActivity(viewImageIntent);
                }
            }
        });

        // Any row may be swiped away. onDismiss does not delete the row: it sets each swiped
        // event's status to Deleted and dateLastUpdated to the current time, and the loader's
        // selection leaves out Deleted rows.
        final SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            public boolean canDismiss(int position) {
                return true;
            }

            public void onDismiss(final ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    Cursor c = (Cursor) listView.getItemAtPosition(position);
                    String rideEventId = c.getString(c.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("status", "Deleted");
                    values.put("dateLastUpdated", new Date().getTime());
                    getContentResolver().update(RideEvent.getUri(rideEventId), values, null, null);
                }
            }
        });
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());

        listView.setAdapter(mAdapter);

        mCallbacks = this;
        LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_ID, null, mCallbacks);
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any downloads still queued.
        imageDownloaderThread.quit();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume starts a sync with the spinner showing, not only the first one.
        doRefresh();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches this ride's events case-insensitively and excludes status Deleted. The five ?
        // marks in the IN list take the last five SELECTION_ARGS, in order.
        final String SELECTION = "(rideId = ? COLLATE NOCASE) AND (status != ? COLLATE NOCASE) AND (kind IN (?, ?, ?, ?, ?))";
        final String[] SELECTION_ARGS = {rideId, "Deleted", "log", "geocode", "parked", "comment", "photo"};

        switch (id) {
            default:
            case LOADER_ID:
                // eventTimeStamp DESC puts the newest events first.
                return new CursorLoader(this, RideEvent.getUri(), RideEvent.Columns.PROJECTION, SELECTION, SELECTION_ARGS, "eventTimeStamp DESC");
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID:
                // swapCursor rather than changeCursor, because the loader owns the old cursor and
                // closes it itself.
                mAdapter.swapCursor(data);
                break;
            default:
                break;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both outcomes only stop the spinner. They go through post so the change runs on the UI
     * thread, whichever thread the callback comes on.
     */
    public void onRefresh() {
        Synchronize.synchronizeRideEvents(rideId, new Callback<Void>() {
            public void success(Void result) {
                swipeRefreshLayout.post(new Runnable() {
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            public void failure(Object errorInfo) {
                swipeRefreshLayout.post(new Runnable() {
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
}
