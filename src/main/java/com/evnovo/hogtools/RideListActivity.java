/*
 * Lists the rides of the profile passed in the intent, loading them through a CursorLoader on the
 * Ride content URI. The query keeps only that profile's rides of kind "Ride" whose status is not
 * "Deleted", newest start first. Resuming the screen or pulling down starts
 * Synchronize.synchronizeRides, and the spinner stops when that finishes or fails. The view binder
 * fills each row and stores the ride id in its tag; tapping a row reads that id and opens
 * RideDetailActivity. Swiping away a ride the signed-in profile owns sets its status to "Deleted"
 * through the content resolver. The row is kept in the table but drops out of the list, because
 * the query excludes that status.
 */
package com.evnovo.hogtools;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evnovo.hogtools.Data.Ride;
import com.evnovo.hogtools.Data.Synchronize;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RideListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Starts without a cursor; the loader callbacks swap a cursor in when a load finishes and swap
     * it out on reset.
     */
    private SimpleCursorAdapter mAdapter;
    private String currentProfileId;
    /**
     * Assigned in onCreate; doRefresh and the sync callbacks depend on it being set before they
     * run.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Posts to the layout's message queue so that setRefreshing(true) runs once the view is
     * attached and the spinner actually shows, then starts the sync.
     */
    private void doRefresh() {
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_list);

        // This profile id filters the loader query and is the profile passed to the sync.
        currentProfileId = getIntent().getStringExtra("profileId");

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        setTitle("Rides");

        // Matched by position to the three view ids given to the adapter below; _id goes to
        // rideCell only so the binder can store it as a tag.
        String[] dataColumns = {
                "_id",
                "name",
                "dateStarted"
        };

        ListView lv = (ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Depends on the tag that the view binder sets from _id in its rideCell case.
                String rideId = view.getTag().toString();
                Intent intent = new Intent(getApplicationContext(), RideDetailActivity.class );
                intent.putExtra("rideId", rideId);
                startActivity(intent);
            }
        });

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(lv, new SwipeDismissListViewTouchListener.DismissCallbacks()
        {
            @Override
            public boolean canDismiss(int position) {
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                // Only rides owned by the signed-in profile can be swiped away
                return cursor.getString(cursor.getColumnIndex("profileId")).equals(Synchronize.getProfileId());
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Each dismissed position is a soft delete: the row stays in the table with status
                // "Deleted" and a new dateLastUpdated, and the loader's status filter then hides
                // it.
                for (int position : reverseSortedPositions) {
                    Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                    String rideId = cursor.getString(cursor.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("status", "Deleted");
                    // Stored as epoch milliseconds to match the INTEGER date columns in the Rides
                    // table.
                    values.put("dateLastUpdated", (new Date()).getTime());
                    getContentResolver().update(Ride.getUri(rideId), values, null, null);
                }
            }
        });
        lv.setOnTouchListener(touchListener);

        mAdapter = new SimpleCursorAdapter(this, R.layout.activity_rides_cell, null, dataColumns,
                new int[]{
                        R.id.rideCell,
                        R.id.rideName,
                        R.id.rideStartDate
                }, 0);

        // Returning true tells the adapter this binder handled the view; returning false leaves
        // binding to SimpleCursorAdapter's default behaviour.
        SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {

                switch(aView.getId())
                {
                    case R.id.rideName:
                    {
                        TextView textViewName = (TextView)aView;
                        textViewName.setText(aCursor.getString(aCursor.getColumnIndex("name")));
                        // A ride whose status is "Tracking" is shown in bold, and every other
                        // status in normal weight; both branches are needed because row views are
                        // reused.
                        if (aCursor.getString(aCursor.getColumnIndex("status")).equals("Tracking")) {
                            textViewName.setTypeface(null, Typeface.BOLD);
                        } else {
                            textViewName.setTypeface(null, Typeface.NORMAL);
                        }
                        return true;
                    }
                    case R.id.rideStartDate:
                    {
                        // Full month name, two-digit day, a literal comma, then a four-digit year,
                        // in the device's default locale; the comma is quoted so it is treated as
                        // text.
                        SimpleDateFormat sf = new SimpleDateFormat("MMMM dd',' yyyy");
                        Date startDate = new Date(aCursor.getLong(aCursor.getColumnIndex("dateStarted")));
                        ((TextView)aView).setText(sf.format(startDate));
                        return true;
                    }
                    case R.id.rideCell:
                    {
                        // Sets no text on the cell; the ride id stored here is what the item click
                        // handler reads.
                        aView.setTag(aCursor.getString(aCursor.getColumnIndex("_id")));
                        return  true;
                    }
                    default:
                        break;
                }
                return false;
            }
        };

        mAdapter.setViewBinder(viewBinder);
        lv.setAdapter(mAdapter);
        // With a single loader id, initLoader reuses a loader that already exists for the activity
        // instead of starting a new query.
        mCallbacks = this;
        LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_ID, null, mCallbacks);

    }

    @Override
    protected void onResume() {
        super.onResume();
        doRefresh();
    }

    private static final int LOADER_ID = 1;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        // profileId is compared without regard to case, status must differ from "Deleted", and
        // kind must equal "Ride"; the three ? placeholders are filled in order from selectionArgs.
        String selection = "(profileId = ? COLLATE NOCASE) AND (status!= ?) AND (kind = ?)";
        String selectionArgs[] = { currentProfileId, "Deleted", "Ride" };
        CursorLoader cursorLoader = new CursorLoader(this,
                Ride.getUri(),
                Ride.Columns.PROJECTION,
                selection,
                selectionArgs,
                "dateStarted DESC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only LOADER_ID is ever started, so the default branch does nothing.
        switch (loader.getId()) {
            case LOADER_ID:
                mAdapter.swapCursor(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the old cursor so the list stops reading from it once
        // the loader releases it.
        mAdapter.swapCursor(null);
    }


    @Override
    public void onRefresh() {
        // Success and failure both post setRefreshing(false) through the view's queue, so the
        // spinner stops on the UI thread whatever the sync result.
        Synchronize.synchronizeRides(currentProfileId, new Callback() {
            @Override
            public void success(Object result) {
                swipeRefreshLayout.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                );

            }

            @Override
            public void failure(Object error) {
                swipeRefreshLayout.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                );
            }
        });
    }
}
