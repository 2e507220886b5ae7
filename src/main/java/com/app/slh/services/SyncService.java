/*
 * Runs sync on IntentService's worker thread. syncSetlist packs an auto-sync flag and a Messenger
 * for the caller's Handler into an intent. onHandleIntent then reads every tag and the songs not
 * excluded from sync through rows, posts them with postJson, and merges the answer with store.
 * Each progress string goes to the application's SyncObserver, and the final text also returns to
 * the caller as a Message whose arg1 is RESULT_OK or RESULT_CANCELED. postJson and isTokenExpired
 * share the default preferences: the server address under SERVER_PREFERENCE, the token under
 * access_token.
 */
package com.app.slh.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Exchanges the library with the account server: sends the local songs and tags, then stores the
 * items of the answer that are missing here or newer than here, matched by name. Each step is
 * posted through the application's SyncObserver.
 */
@SuppressWarnings("deprecation")
public class SyncService extends IntentService {
    /** The preference that holds the account server's address. */
    public static final String SERVER_PREFERENCE = "sync_server_url";

    /**
     * IntentService uses this string to name its worker thread.
     */
    public SyncService() {
        super("SLHSyncService");
    }

    /**
     * Scans the running services for this class's name; a null ActivityManager answers false.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SyncService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when there is no token or its expiry is not after now. */
    public static boolean isTokenExpired(Context context) {
        // The expiry is read from expriationDate in epoch milliseconds and defaults to 0, so a
        // token without a stored expiry counts as expired, as does one expiring exactly now.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("access_token", "").isEmpty()
                || preferences.getLong("expriationDate", 0) <= System.currentTimeMillis();
    }

    public static void syncSetlist(Activity activity, boolean isAutoSync, Handler handler) {
        Intent intent = new Intent(activity.getApplicationContext(), SyncService.class);
        intent.putExtra("isautosync", isAutoSync);
        // The Messenger wraps the handler, so the service's reply Message is handled on that
        // handler's looper.
        intent.putExtra("MESSENGER", new Messenger(handler));
        activity.startService(intent);
    }

    /** Posts the JSON body to the account server; answers its JSON, or throws with its error. */
    public static JSONObject postJson(Context context, String path, JSONObject body, String token)
            throws IOException, JSONException {
        // An unset server preference gives a URL such as "/sync" with no scheme, which new URL
        // rejects with MalformedURLException, an IOException.
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_PREFERENCE, "");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // A null token, as in SyncTest's register call, sends no Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode waits for the answer; statuses of 400 and above are read from the error
        // stream, since getInputStream throws on them.
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject answer = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            // The body is parsed before the status check, so an error answer must also be JSON;
            // its error field becomes the message, and a 401 without one gives "HTTP 401".
            if (status >= 400) throw new IOException(answer.optString("error", "HTTP " + status));
            return answer;
        }
    }

    private void progress(String message) {
        ((MyApplication) getApplication()).getSyncObserver().setValue(message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The pooled Message gets arg1 and obj on both the success and the failure path before it
        // is sent.
        Message m = Message.obtain();
        try {
            progress(getString(R.string.sync_started));
            JSONArray songs = rows(SongProvider.CONTENT_URI, "exclude_from_sync != 1");
            JSONArray tags = rows(TagProvider.CONTENT_URI, null);
            progress(getString(R.string.sync_sent, songs.length(), tags.length()));
            // A refused token comes back from postJson as an IOException carrying the server's
            // error text, which ends in the catch below.
            String token = PreferenceManager.getDefaultSharedPreferences(this).getString("access_token", "");
            JSONObject answer = postJson(this, "sync", new JSONObject().put("songs", songs).put("tags", tags), token);
            JSONArray serverSongs = answer.getJSONArray("songs");
            JSONArray serverTags = answer.getJSONArray("tags");
            // Songs are stored before tags, item by item, so if a tag item throws, the songs
            // already written stay written.
            int stored = store(SongProvider.CONTENT_URI, serverSongs) + store(TagProvider.CONTENT_URI, serverTags);
            // The first count is every item received and the second only those inserted or
            // updated; SyncTest expects 2 and 1 when one new server song arrives and the sent song
            // returns no newer.
            progress(getString(R.string.sync_received, serverSongs.length() + serverTags.length(), stored));
            m.arg1 = Activity.RESULT_OK;
            m.obj = getString(R.string.sync_complete);
        } catch (IOException | JSONException e) {
            m.arg1 = Activity.RESULT_CANCELED;
            // A trailing newline ends the error text in the progress log.
            m.obj = e.getMessage() + "\n";
        }
        // The final text reaches the observer on both paths, before the reply is sent.
        progress((String) m.obj);
        Messenger messenger = (Messenger) intent.getParcelableExtra("MESSENGER");
        // An intent started without a Messenger gets no reply.
        if (messenger != null) {
            try {
                messenger.send(m);
            } catch (RemoteException e) {
                // The screen that asked is gone.
            }
        }
    }

    /** The rows' own columns; local ids stay out. */
    private JSONArray rows(Uri uri, String selection) throws JSONException {
        // For example, a row with _id 7, name "X", tempo 120 and NULL lyrics becomes
        // {"name":"X","tempo":120}.
        JSONArray rows = new JSONArray();
        // A null projection returns every column of the provider's table.
        try (Cursor c = getContentResolver().query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    if (column.equals("_id") || column.equals("artist_id") || c.isNull(i)) continue;
                    // Integer cells go out as JSON numbers and every other type as text, so a
                    // float column arrives at the server as a string.
                    row.put(column, c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    /** Inserts the items missing here and updates those newer than here; answers how many. */
    private int store(Uri uri, JSONArray items) throws JSONException {
        int stored = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = item.get(key);
                // Numbers are stored as long, so 1.5 becomes 1; strings and any other values are
                // stored as their toString text.
                if (value instanceof Number) values.put(key, ((Number) value).longValue());
                else values.put(key, value.toString());
            }
            // The comparison below is plain text order, which matches time order for
            // DateConverter's format. An item with no last_updated compares lowest and never
            // replaces an existing row, while a local row whose last_updated is NULL also compares
            // lowest, so any dated server item replaces it.
            String serverDate = item.optString("last_updated", "");
            // Rows are matched by name, not id, with deleted rows included. getString throws
            // JSONException for an item without a name, which ends the whole sync, and with
            // several local rows of one name only the first is considered.
            try (Cursor c = getContentResolver().query(uri, new String[]{"_id", "last_updated"}, "name = ?",
                    new String[]{item.getString("name")}, null)) {
                if (!c.moveToFirst()) {
                    getContentResolver().insert(uri, values);
                } else if (serverDate.compareTo(c.isNull(1) ? "" : c.getString(1)) > 0) {
                    // The update targets the content URI plus the local _id and overwrites every
                    // column the server item carries.
                    getContentResolver().update(Uri.withAppendedPath(uri, c.getString(0)), values, null, null);
                } else {
                    // The continue closes the cursor and leaves the item out of the count.
                    continue;
                }
                stored++;
            }
        }
        return stored;
    }
}
