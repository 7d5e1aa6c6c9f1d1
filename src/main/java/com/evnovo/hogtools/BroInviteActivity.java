/*
 * Lets the user invite someone by email. The invite button is enabled only while the email field
 * holds text, and tapping it posts a connection invite through Synchronize. The screen closes once
 * the request answers, whether it succeeds or fails, and a failure first shows its error as a
 * toast.
 */
package com.evnovo.hogtools;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evnovo.hogtools.Data.Synchronize;

public class BroInviteActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bro_invite);
        setTitle("Invite");

        // Enable the invite button only while an email is entered
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                findViewById(R.id.buttonInvite).setEnabled(s.length() > 0);
            }
        };

        EditText email = (EditText) findViewById(R.id.email);
        email.addTextChangedListener(tw);

    }

    /**
     * Called when the invite button is tapped; it reads the email field at that moment, so
     * whatever text is there when tapped is what gets sent.
     */
    public void onInvite(View view) {
        Synchronize.postCreateConnectionInvite("",
                ((EditText) findViewById(R.id.email)).getText().toString(),
                new Callback<Void>() {
                    @Override
                    public void success(Void dummy) {
                        BroInviteActivity.this.finish();
                    }

                    @Override
                    public void failure(Object error) {
                        Toast.makeText(BroInviteActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                        BroInviteActivity.this.finish();
                    }
                });


    }
}
