/*
 * Lists this profile's bro connections from the local content provider and keeps them in step with
 * the server. A CursorLoader selects the rows, and a custom binder turns each one into a
 * status-and-name label and tags its cell with the connection id, which taps and swipes read back.
 * Pull-to-refresh and every resume run Synchronize.synchronizeProfileConnections, and the refresh
 * spinner is started and stopped by posting to the refresh layout. Tapping a pending invite to
 * this profile opens the respond screen, other rows open the rides list, swiping deletes the
 * connection on the server, and the add menu item opens the invite screen.
 */
package com.evnovo.hogtools;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovo.hogtools.Data.Connection;
import com.evnovo.hogtools.Data.Profile;
import com.evnovo.hogtools.Data.Synchronize;

public class BroListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
SwipeRefreshLayout.OnRefreshListener {
    /**
     * Id of the only loader; onLoadFinished checks it before swapping the cursor in.
     */
    private static final int LOADER_ID = 1;

    private SimpleCursorAdapter cursorAdapter;
    /**
     * Assigned in onCreate, before onResume first calls doRefresh; the sync callbacks also use it
     * to stop the spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Shows the spinner and starts a sync; posting queues both steps on the layout's UI thread
     * instead of running them inside the caller.
     */
    private void doRefresh() {
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bro_list);
        setTitle("Bros");

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The two columns pair up with the two views in order; the binder fills both views itself
        // and ignores the column index it is given.
        String[] dataColumns = new String[]{
                BaseColumns._ID,
                "toProfileId",
        };
        int[] viewIDs = new int[]{
                R.id.connectionCell,
                R.id.connectionDescription
        };

        cursorAdapter = new SimpleCursorAdapter(this, R.layout.activity_bros_cell, null, dataColumns, viewIDs, 0);
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returning true tells the adapter the view is already bound; any other view id
            // returns false and gets the adapter's default binding.
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.connectionCell:
                        // Stores the connection id as the cell's tag, which the item-click
                        // listener reads back to look the row up again.
                        view.setTag(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
                        return true;

                    case R.id.connectionDescription:
                        // Builds "status - name". For example, a row with status "Invite" whose
                        // toProfileId matches this profile (compared without case, as in the
                        // loader query) and whose sender profile is named "Rider" shows "Invite -
                        // Rider". If no profile row or name is found, the row's toProfileEmail is
                        // shown instead.
                        String result = "";
                        String profileId = cursor.getString(cursor.getColumnIndex("toProfileId"));
                        // An invite to this profile shows its sender.
                        if (Synchronize.getProfileId().equalsIgnoreCase(profileId)) {
                            profileId = cursor.getString(cursor.getColumnIndex("fromProfileId"));
                        }
                        // A blank id skips the profile lookup and goes straight to the email
                        // fallback.
                        if (!TextUtils.isEmpty(profileId)) {
                            Cursor c = getContentResolver().query(Profile.getUri(profileId), null, null, null,  null);
                            if (c.moveToFirst()) {
                                result += c.getString(c.getColumnIndex("name"));
                            }
                            c.close();
                        }
                        if (TextUtils.isEmpty(result))
                            result = cursor.getString(cursor.getColumnIndex("toProfileEmail"));
                        ((TextView) view).setText(
                                cursor.getString(cursor.getColumnIndex("status")) +
                                        " - " + result);
                        return true;
                }

                return false;
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag set by the binder holds the connection id; the row is read again from
                // the provider so that the choice below uses its stored status.
                String connectionId = view.getTag().toString();
                Cursor c = getContentResolver().query(Connection.getUri(connectionId),
                        Connection.Columns.PROJECTION, null, null, null);
                if (c.moveToFirst()) {
                    String status = c.getString(c.getColumnIndex("status"));
                    switch (status) {
                        // Only invites addressed to this profile, with the id compared exactly
                        // including case, open the respond screen; tapping an invite this profile
                        // sent does nothing.
                        case "Invite":
                            // respond to invite
                            if (c.getString(c.getColumnIndex("toProfileId"))
                                    .equals(Synchronize.getProfileId())){
                                Intent intent = new Intent(getApplicationContext(),
                                        BroInviteRespondActivity.class);
                                intent.putExtra("connectionId", c.getString(c.getColumnIndex(BaseColumns._ID)));
                                startActivity(intent);
                            }
                            break;

                        // Any status other than Invite opens the rides of the profile at the row's
                        // toProfileId.
                        default:
                            // go to rides
                            Intent intent = new Intent(getApplicationContext(), RideListActivity.class);
                            intent.putExtra("profileId",
                                    c.getString(c.getColumnIndex("toProfileId")));
                            startActivity(intent);
                            break;
                    }
                }
                c.close();
            }
        });
        listView.setAdapter(cursorAdapter);

        // Every row can be swiped away, since canDismiss always returns true.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Only the first reported position is read, and its cursor gives
                                // the connection id. The local row stays until the server confirms
                                // the delete.
                                Cursor cursor = (Cursor) listView.getItemAtPosition(reverseSortedPositions[0]);
                                final String connectionId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                                Synchronize.postDeleteConnection(connectionId,
                                        new Callback<Void>() {
                                            @Override
                                            public void success(Void dummy) {
                                                // After the server confirms, the local row is
                                                // deleted and the connections are synced again; the
                                                // result of that sync is ignored.
                                                getContentResolver().delete(Connection.getUri(connectionId), null, null);
                                                Synchronize.synchronizeProfileConnections(Synchronize.getProfileId(),
                                                        new Callback<Void>() {
                                                            @Override
                                                            public void success(Void dummy) {

                                                            }

                                                            @Override
                                                            public void failure(Object error) {

                                                            }
                                                        });
                                            }

                                            @Override
                                            public void failure(Object error) {
                                                // On failure the local row is kept and the error is
                                                // shown as a toast.
                                                Toast.makeText(BroListActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        });
        listView.setOnTouchListener(touchListener);

        // Creating the loader
        LoaderManager loaderManager = getLoaderManager();
        // Starts the loader, or reconnects to an existing one, and delivers its results to
        // onLoadFinished.
        loaderManager.initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs each time the screen comes back into view, for example after the invite or respond
        // screen closes.
        doRefresh();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects profile connections this profile sent that are neither Declined nor Deleted,
        // plus invites sent to this profile that are still pending. Profile ids are compared
        // without case, and rows are sorted by toProfileName.
        String query = "(kind = ?) AND (((fromProfileId = ? COLLATE NOCASE) AND (status NOT IN (?, ?))) "
                + "OR ((toProfileId = ? COLLATE NOCASE) AND (status = ?)))";

        // These values fill the six placeholders in order.
        String[] queryParams = new String[]{
                "Profile",
                Synchronize.getProfileId(),
                "Declined",
                "Deleted",
                Synchronize.getProfileId(),
                "Invite",
        };

        return new CursorLoader(this, Connection.getUri(),
                Connection.Columns.PROJECTION, query, queryParams,
                "toProfileName");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID:
                // swapCursor leaves the old cursor open, because the loader owns and closes it.
                cursorAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        cursorAdapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bro_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = false;
        switch (item.getItemId()) {
            // The add item opens the invite screen, and returning true marks the click as handled.
            case R.id.action_add:
                // add bro

                Intent intent = new Intent(getApplicationContext(), BroInviteActivity.class);
                startActivity(intent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRefresh() {
        // Both outcomes only stop the spinner, posted so that it runs on the UI thread whichever
        // thread the callback arrives on.
        Synchronize.synchronizeProfileConnections(Synchronize.getProfileId(),
                new Callback() {
                    @Override
                    public void success(Object o) {
                        swipeRefreshLayout.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                    }

                    @Override
                    public void failure(Object error) {
                        swipeRefreshLayout.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                    }
                });
    }
}
