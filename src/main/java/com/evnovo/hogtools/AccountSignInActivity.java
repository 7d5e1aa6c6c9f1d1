package com.evnovo.hogtools;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evnovo.hogtools.Data.HogToolsAPI;
import com.evnovo.hogtools.Data.Profile;
import com.evnovo.hogtools.Data.Synchronize;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs in to the HogTools service with an email and password, or skips the account. It closes
 * once the service knows the profile, or when skipped.
 */
public class AccountSignInActivity extends ActionBarActivity {
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_in);
        setTitle("Sign in");

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        // Enable the sign in button only while both an email and a password are entered
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                findViewById(R.id.buttonSignIn).setEnabled(email.length() > 0 && password.length() > 0);
            }
        };
        email.addTextChangedListener(tw);
        password.addTextChangedListener(tw);
    }

    public void onSignIn(View view) {
        // HogToolsAPI reads the credentials when it is created, so they are stored first.
        Synchronize.setUsername(email.getText().toString());
        Synchronize.setPassword(password.getText().toString());
        new HogToolsAPI().getProfile(email.getText().toString(), new retrofit.Callback<Profile>() {
            @Override
            public void success(Profile profile, Response response) {
                Synchronize.setProfileId(profile.getRecordId());
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Synchronize.setUsername("");
                Synchronize.setPassword("");
                Toast.makeText(AccountSignInActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onSkip(View view) {
        Synchronize.setSkipAccount(true);
        finish();
    }
}
