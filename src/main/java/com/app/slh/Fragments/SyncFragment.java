/*
 * Shows the sync screen and drives logging in and out and starting a sync. onCreateView reads the
 * stored login state from default SharedPreferences, then setControlVisibility shows either the
 * login and register buttons or the Sync Now button. Login and register screens report back
 * through onActivityResult, which hands off to completeLogin. completeLogin may first ask to wipe
 * the library, then saveLogin stores the token and startSync launches SyncService. Progress text
 * arrives through the shared SyncObserver and is appended on the UI thread, while SyncHandler only
 * shows a toast for a failed sync.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.Observers.SyncObserver;
import com.app.slh.R;
import com.app.slh.UserLoginActivity;
import com.app.slh.UserRegisterActivity;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.services.SyncService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as a drawer page and as an Observer of the application-wide SyncObserver, whose messages
 * form the sync log.
 */
public class SyncFragment extends Fragment implements INavDrawerFragment, Observer {

    MainActivity mMainActivity;
    MyApplication myApplication;
    TextView mSyncInfo;
    View mSyncScrollView;
    View mStartSyncSection;
    TextView mStartSyncMessage;
    Button mSyncButton;
    /**
     * Boxed and unboxed in setControlVisibility, so getPreferences must have set it first; true
     * only while SyncService reports the stored token as unexpired.
     */
    Boolean mIsLoggedIn;
    String mCurrentUserName;
    /**
     * Holds the "synchelp" preference: "no" by default and "yes" once stopShowingSyncHelpMessage
     * has run.
     */
    String mShowSyncHelp;
    Button mLoginButton;
    Button mRegisterButton;
    SyncObserver mSyncObserver;
    private SyncHandler mSyncHandler;

    public static SyncFragment newInstance() {
        return new SyncFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, registers for sync messages and wires the three buttons; every later method
     * relies on the fields set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sync_fragment, container, false);
        mMainActivity = (MainActivity) getActivity();
        // Created on the main thread, so this Handler delivers SyncService results on the main
        // looper.
        mSyncHandler = new SyncHandler(mMainActivity);
        mSyncInfo = v.findViewById(R.id.text_sync_info);
        mSyncScrollView = v.findViewById(R.id.sync_scroll_view);
        mStartSyncSection = v.findViewById(R.id.start_sync_section);
        mStartSyncMessage = v.findViewById(R.id.start_sync_message);
        mSyncButton = v.findViewById(R.id.start_sync_button);
        mLoginButton = v.findViewById(R.id.login_button);
        mRegisterButton = v.findViewById(R.id.register_button);

        myApplication = (MyApplication) mMainActivity.getApplication();
        mSyncObserver = myApplication.getSyncObserver();
        // Paired with deleteObserver in onDestroyView, so each view gets one registration.
        mSyncObserver.addObserver(this);

        // Must run before setControlVisibility, which reads mIsLoggedIn, mCurrentUserName and
        // mShowSyncHelp.
        getPreferences();

        setControlVisibility();

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMainActivity.getApplicationContext(), UserLoginActivity.class);
                // Both screens return through onActivityResult, which acts on the result code
                // alone, not on this request code.
                startActivityForResult(intent, 0);
            }
        });
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMainActivity.getApplicationContext(), UserRegisterActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the start section for the scrolling log before starting, so appended sync
                // messages are visible.
                mSyncScrollView.setVisibility(View.VISIBLE);
                mStartSyncSection.setVisibility(View.GONE);
                mStartSyncMessage.setVisibility(View.GONE);
                startSync();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // onCreateView adds this fragment again, so the old view stops receiving messages.
        mSyncObserver.deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Logged in: Sync Now and the start message are shown and, when a username is stored, the
     * message reads "logged in as" that name. Logged out: Sync Now is hidden, login is shown, and
     * register plus the description appear only while mShowSyncHelp is "no".
     */
    public void setControlVisibility() {
        if (mIsLoggedIn) {
            mSyncButton.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);
            mRegisterButton.setVisibility(View.GONE);
            mStartSyncMessage.setVisibility(View.VISIBLE);
            if (mCurrentUserName.length() != 0) {
                mStartSyncMessage.setText(String.format(getString(R.string.logged_in_as), mCurrentUserName));
            }
        } else {
            // Tell user to login or register this device to use the new sync.
            // Hide the Sync Now button
            mSyncButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            if (mShowSyncHelp.equals("no")) {
                mStartSyncMessage.setText(getString(R.string.sync_description));
                mRegisterButton.setVisibility(View.VISIBLE);
            } else {
                mRegisterButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing while logged out or while SyncService is already running, so repeated taps
     * start one sync at a time.
     */
    private void startSync() {
        if (mIsLoggedIn && !SyncService.isMyServiceRunning(mMainActivity)) {
            SyncService.syncSetlist(mMainActivity, false, mSyncHandler);
        }
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean darkTheme) {
        // Logout is offered only while the stored token is still valid.
        if (!SyncService.isTokenExpired(mMainActivity.getApplicationContext())) {
            menu.add(0, R.id.menu_logout_sync, 0, R.string.logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout_sync) {
            logout();
        }
        // Returns true for every item, not just logout.
        return true;
    }

    /**
     * Clears the token and sets the expiry to 0, which makes isTokenExpired report logged out. The
     * username is kept, so a later login as someone else still triggers the replace-library prompt
     * in completeLogin.
     */
    public void logout() {
        try {
            SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(mMainActivity.getApplicationContext());
            preferences.edit().putString("access_token", "").apply();
            preferences.edit().putLong("expriationDate", 0).apply();
            mIsLoggedIn = false;
            mSyncInfo.setText("");
            mStartSyncMessage.setText("");
            setControlVisibility();
        } catch (Exception e) {
            Toast.makeText(mMainActivity, "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@company.example if you continue to have problems.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Reads the observer's current value when the Runnable runs, not the arg passed to
                // update.
                String message = mSyncObserver.getValue();
                // Appends rather than replaces, so the box grows into a running sync log until
                // logout or a new login resets it.
                mSyncInfo.append(message);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result codes 2008 and 2009 carry login data; any other result, such as a cancelled
        // screen, changes nothing.
        if (resultCode == 2008 || resultCode == 2009) {
            Bundle bundle = data.getExtras();
            String newUsername = bundle.getString("username");
            String token = bundle.getString("access_token");

            // A missing "expires_in" gives "0", an expiry of now. The value must parse as an int:
            // "3600" puts the expiry one hour from the current time.
            String secondsToExpire = bundle.getString("expires_in", "0");
            Calendar calendar = Calendar.getInstance(); // current date and time
            calendar.add(Calendar.SECOND, Integer.parseInt(secondsToExpire));

            // All buttons are hidden before completeLogin runs, so the screen shows only the login
            // message and the sync log that follows.
            mSyncInfo.setText(getString(R.string.successful_login));
            mSyncButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.GONE);
            mRegisterButton.setVisibility(View.GONE);
            mStartSyncMessage.setVisibility(View.GONE);
            completeLogin(newUsername, token, calendar.getTime());
        }
    }

    /**
     * Storing "yes" makes setControlVisibility hide the register button and description the next
     * time it runs.
     */
    public void stopShowingSyncHelpMessage() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("synchelp", "yes");
        editor.apply();
    }

    /**
     * On an exception the fields that have not been read stay null and only an error message is
     * shown.
     */
    private void getPreferences() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
            mCurrentUserName = preferences.getString("username", "");
            mIsLoggedIn = !SyncService.isTokenExpired(mMainActivity.getApplicationContext());
            mShowSyncHelp = preferences.getString("synchelp", "no");
        } catch (Exception e) {
            mSyncInfo.setText(R.string.could_not_login_sync);
        }
    }

    /**
     * A different, non-empty stored username opens a dialog. Yes deletes all local items, saves
     * the new login and syncs. No calls logout, so the new token is never stored. With no stored
     * name or the same name, the login is saved and sync starts at once. Exceptions are only
     * logged.
     */
    public void completeLogin(final String newUsername, final String token, final Date expirationDate) {
        try {
            final Context context = mMainActivity;
            if (mCurrentUserName.length() != 0 && !mCurrentUserName.equals(newUsername)) {
                //Log in as different user
                // Ask if they want to replace library or not
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                builder.setMessage(mMainActivity.getString(R.string.newuseralert, newUsername))
                        .setTitle(mMainActivity.getString(R.string.login))
                        .setPositiveButton(mMainActivity.getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        SetlistHelperDatabase.deleteAllItems(context.getContentResolver());
                                        // saveLogin sets mIsLoggedIn to true, which startSync
                                        // requires.
                                        saveLogin(newUsername, token, expirationDate,context);
                                        startSync();
                                    }
                                })
                        .setNegativeButton(mMainActivity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                saveLogin(newUsername, token, expirationDate, mMainActivity);
                mIsLoggedIn = true;
                startSync();
            }
        } catch (Exception e) {
            Log.e("syncSetlist", String.format("Could not get prefernces. Error:%s", e.getMessage()));
        }
    }

    /**
     * Stores the token, the expiry as epoch milliseconds and the username under the keys that
     * logout and getPreferences use. It also updates the in-memory fields; apply writes to disk
     * asynchronously.
     */
    public void saveLogin(final String newUsername, final String token, final Date expirationDate, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_token", token);
        editor.putLong("expriationDate", expirationDate.getTime());
        editor.putString("username", newUsername);
        mCurrentUserName = newUsername;
        mIsLoggedIn = true;
        editor.apply();
    }

    /**
     * This class is safe from memory leaks as it maintains a WeakReference to the activity. However
     * the activity could be null when you attempt to get that reference.
     */
    private static class SyncHandler extends Handler {

        /**
         * Holds the activity weakly, so a pending sync result does not keep a finished activity
         * alive.
         */
        private final WeakReference<Activity> mActivity;

        SyncHandler(MainActivity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        /**
         * Success shows nothing here, since progress comes through the observer. A toast appears
         * only when arg1 is not RESULT_OK or the message object is null, and only while the
         * activity still exists.
         */
        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null) {
                Object message = msg.obj;

                if (msg.arg1 != Activity.RESULT_OK || message == null) {
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }



}
