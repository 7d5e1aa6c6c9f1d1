/*
 * Lets the user answer a connection invite whose id comes from the launching intent's connectionId
 * extra. Each resume reloads the connection row and shows the sender's name and email from the
 * local profile store. Accept and Decline post the answer through Synchronize using that id.
 * Accept closes the screen only on success and otherwise leaves it open with an error toast, while
 * Decline closes it right after posting.
 */
package com.evnovo.hogtools;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovo.hogtools.Data.Connection;
import com.evnovo.hogtools.Data.Profile;
import com.evnovo.hogtools.Data.Synchronize;

public class BroInviteRespondActivity extends ActionBarActivity {
    /**
     * Set from the intent on every resume; the accept and decline handlers read it, so they depend
     * on onResume having run first.
     */
    private String connectionId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bro_invite_respond);
        setTitle("Accept Invite");
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.connectionId = getIntent().getStringExtra("connectionId");
        TextView name = (TextView) findViewById(R.id.name);
        TextView email = (TextView) findViewById(R.id.email);

        // Cleared first so that a missing connection or sender row leaves blank fields rather than
        // text from an earlier resume.
        name.setText("");
        email.setText("");

        Cursor c = getContentResolver().query(Connection.getUri(connectionId), Connection.Columns.PROJECTION,
                null, null, null);
        if (c.moveToFirst()) {
            // The invite is to this profile: the screen shows its sender, whom the bros sync stores.
            Cursor sender = getContentResolver().query(Profile.getUri(c.getString(c.getColumnIndex("fromProfileId"))),
                    null, null, null, null);
            if (sender.moveToFirst()) {
                name.setText(sender.getString(sender.getColumnIndex("name")));
                email.setText(sender.getString(sender.getColumnIndex("email")));
            }
            sender.close();
        }
        c.close();
    }

    public void onAccept(View view) {
        Synchronize.postAcceptConnectionInvite(connectionId,
                new Callback<Void>() {
                    @Override
                    public void success(Void dummy) {
                        BroInviteRespondActivity.this.finish();
                    }

                    @Override
                    public void failure(Object error) {
                        Toast.makeText(BroInviteRespondActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void onDecline(View view) {
        Synchronize.postDeclineConnectionInvite(connectionId,
                new Callback<Void>() {
                    @Override
                    public void success(Void dummy) {
                        BroInviteRespondActivity.this.finish();
                    }

                    @Override
                    public void failure(Object error) {
                        Toast.makeText(BroInviteRespondActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
        // Closes the screen at once, before the decline request has answered.
        finish();
    }
}
