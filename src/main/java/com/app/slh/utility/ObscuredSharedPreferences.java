package com.app.slh.utility;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's private preferences, wrapped with the application context. */
public class ObscuredSharedPreferences {
    private final Context mContext;
    private final SharedPreferences mDelegate;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        mContext = context;
        mDelegate = delegate;
    }
}
