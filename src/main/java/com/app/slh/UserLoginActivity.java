/*
 * Collects a username and password and posts them as JSON to the server path in mServerPath on a
 * background thread. A reply with access_token and expires_in finishes the screen with those
 * values as result extras. Subclasses change the path, result code and button text by setting the
 * three protected fields in their constructor, which runs before onCreate reads them.
 */
package com.app.slh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.slh.services.SyncService;

import org.json.JSONObject;

/**
 * Signs in against the account server. On success it returns mResultCode with the extras
 * "username", "access_token" and "expires_in" (seconds); otherwise it shows why and stays.
 */
public class UserLoginActivity extends Activity {
    protected String mServerPath = "login";
    protected int mResultCode = 2008;
    protected int mButtonText = R.string.login;
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        setTitle(mButtonText);
        mUsername = findViewById(R.id.username);
        mPassword = findViewById(R.id.password);
        Button submit = findViewById(R.id.login_submit);
        submit.setText(mButtonText);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        final String username = mUsername.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fill_fields, Toast.LENGTH_LONG).show();
            return;
        }
        // The network call runs off the main thread, and the result or error is handed back
        // through runOnUiThread, since views and finish must be touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject().put("username", username).put("password", password);
                    JSONObject answer = SyncService.postJson(UserLoginActivity.this, mServerPath, request, null);
                    final Intent data = new Intent();
                    data.putExtra("username", username);
                    data.putExtra("access_token", answer.getString("access_token"));
                    // expires_in is read as a number but stored as a string extra, so callers must
                    // read it with getStringExtra.
                    data.putExtra("expires_in", String.valueOf(answer.getLong("expires_in")));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setResult(mResultCode, data);
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Any failure, including a reply without access_token or expires_in,
                            // is shown as the exception's message, and the screen stays open.
                            Toast.makeText(UserLoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
