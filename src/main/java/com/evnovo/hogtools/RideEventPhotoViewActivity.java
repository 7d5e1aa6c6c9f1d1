/*
 * Shows one ride event's photo in a zoomable TouchImageView and lets the user rename it. The
 * launching intent supplies the image file path, the current name and the ride event id. On save,
 * the activity reloads the event from the database by that id, applies the edited name and a new
 * last-updated time, writes it back and closes. Closing without saving discards the edit.
 */
package com.evnovo.hogtools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.evnovo.hogtools.Data.RideEvent;
import com.evnovo.hogtools.Data.Synchronize;

import java.util.Date;

public class RideEventPhotoViewActivity extends ActionBarActivity {

    /**
     * Set from the intent in onCreate and read later by onSave to reload the event.
     */
    String rideEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_event_photo_view);

        String localUrl = getIntent().getStringExtra("localUrl");
        // Uses the static loader from RideEventListActivity, so both screens decode the photo file
        // the same way.
        Bitmap bitmap = RideEventListActivity.loadBitmap(localUrl);

        EditText photoNameEdit = (EditText) findViewById(R.id.photoName);
        String photoName = getIntent().getStringExtra("photoName");
        photoNameEdit.setText(photoName);
        rideEventId = getIntent().getStringExtra("rideEventId");

        TouchImageView imageView = (TouchImageView) findViewById(R.id.imageView);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed here and nothing else happens.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the stored event rather than keeping a copy from onCreate, so every field except the
     * name and update time keeps its current database value.
     */
    public void onSave(View view){
        RideEvent rideEvent = Synchronize.getRideEventFromDatabase(rideEventId);
        rideEvent.setName(((EditText) findViewById(R.id.photoName)).getText().toString());
        // Stamps the edit time, so the saved row shows it changed after any earlier update.
        rideEvent.setDateLastUpdated(new Date());
        Synchronize.saveRideEventToDatabase(rideEvent);
        onClose(view);
    }

    public void onClose(View view){
        finish();
    }
}
