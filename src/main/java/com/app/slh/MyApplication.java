package com.app.slh;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.app.slh.Observers.SyncObserver;

@SuppressWarnings("deprecation")
public class MyApplication extends Application {
    /** The preference that holds the linked Dropbox account's token. */
    public static final String DROPBOX_TOKEN_PREFERENCE = "dropbox_access_token";
    private final SyncObserver mSyncObserver = new SyncObserver();
    /** Setlist features are a purchase; without one they stay off. */
    private boolean mIsSetlistFeaturesEnabled;

    public SyncObserver getSyncObserver() {
        return mSyncObserver;
    }

    public boolean getIsSetlistFeaturesEnabled() {
        return mIsSetlistFeaturesEnabled;
    }

    /** "light" or "dark". */
    public String getTheTheme() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light");
    }

    /** The text size of list rows, in sp. */
    public int getTheListSize() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("listsize", 18);
    }

    /** The stored Dropbox token, or null when no account is linked. */
    public static String getAccessToken(Context context) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString(DROPBOX_TOKEN_PREFERENCE, "");
        return token.isEmpty() ? null : token;
    }
}
