/*
 * Exercises the sync screen end to end against an AccountServer, a new one for each test, whose
 * URL startServer stores under SERVER_PREFERENCE before any activity starts. Helpers either create
 * an account through postJson or write a login straight into preferences. They open SyncFragment
 * from the menu and drive UserLoginActivity through its form, passing its result back to
 * MainActivity by hand. SyncService never runs by itself: a test calls runStartedService after the
 * click that starts it, then reads the text_sync_info log, which collects each progress message in
 * order.
 */
package com.app.slh.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.app.slh.AppTest;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.UserLoginActivity;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;
import com.app.slh.services.SyncService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

public class SyncTest extends AppTest {
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        preferences.edit().putString(SyncService.SERVER_PREFERENCE, server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates the account with the password "secret" and no token and answers the issued access
     * token; signIn calls in these tests use the same password.
     */
    private String register(String username) throws Exception {
        JSONObject request = new JSONObject().put("username", username).put("password", "secret");
        return SyncService.postJson(app, "register", request, null).getString("access_token");
    }

    /**
     * Writes the three preferences a login leaves without contacting the server; the expiry is in
     * epoch milliseconds under the key isTokenExpired reads, so a past expiry makes the app see
     * the user as logged out.
     */
    private void logIn(String username, String token, long expiry) {
        preferences.edit().putString("username", username).putString("access_token", token)
                .putLong("expriationDate", expiry).commit();
    }

    /**
     * Each call builds a new MainActivity, so its state comes from preferences and the providers
     * alone.
     */
    private MainActivity openSync() {
        MainActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        return activity;
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static String log(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_sync_info)).getText().toString();
    }

    /**
     * invalidateOptionsMenu only schedules a rebuild; idling the main looper runs it, so the menu
     * reflects the current login.
     */
    private static boolean hasLogout(MainActivity activity) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_logout_sync) != null;
    }

    /** Presses the screen's button, signs in on the activity it opens and hands the result back. */
    private UserLoginActivity signIn(MainActivity activity, int button, String username, String password) throws Exception {
        // The button must start an activity for result; its class is taken from that intent, so
        // any subclass of UserLoginActivity is driven the same way.
        activity.findViewById(button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        UserLoginActivity signIn = (UserLoginActivity) Robolectric.buildActivity(
                Class.forName(request.getComponent().getClassName()).asSubclass(UserLoginActivity.class), request).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText(username);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.login_submit).performClick();
        // Sign-in completes off the main thread, so this waits until the activity finishes or a
        // toast appears.
        waitUntil(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null);
        // Only a finished sign-in hands its result back; a refused one leaves MainActivity without
        // a result, which aRefusedLoginStaysOnTheLoginScreen relies on.
        if (signIn.isFinishing()) {
            shadowOf(activity).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        }
        return signIn;
    }

    @Test
    public void showsTheLoggedOutStateFromTheMenu() {
        MainActivity activity = startApp();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TagListFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SyncFragment);
        assertTrue(shown(activity, R.id.login_button));
        assertTrue(shown(activity, R.id.register_button));
        assertFalse(shown(activity, R.id.start_sync_button));
        assertEquals(activity.getString(R.string.sync_description),
                ((TextView) activity.findViewById(R.id.start_sync_message)).getText().toString());
        assertFalse(hasLogout(activity));

        // With synchelp set, the register button is expected to be hidden on the next visit.
        preferences.edit().putString("synchelp", "yes").commit();
        shadowOf(activity).clickMenuItem(R.id.menu_tags);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TagListFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        assertTrue(shown(activity, R.id.login_button));
        assertFalse(shown(activity, R.id.register_button));
        // Exactly one observer after two visits means the replaced fragment did not leave its
        // observer on the SyncObserver.
        assertEquals(1, ((MyApplication) app).getSyncObserver().countObservers());
    }

    @Test
    public void logsInSavesTheLoginAndSyncs() throws Exception {
        // The account exists on the server, but the app holds no login yet.
        register("ann");
        MainActivity activity = openSync();
        signIn(activity, R.id.login_button, "ann", "secret");
        assertEquals("ann", preferences.getString("username", ""));
        assertFalse(SyncService.isTokenExpired(app));
        assertTrue(log(activity).startsWith(activity.getString(R.string.successful_login)));
        // The sign-in started SyncService; running it here delivers its reply before the final
        // check.
        runStartedService(SyncService.class);
        assertTrue(log(activity), log(activity).endsWith(activity.getString(R.string.sync_complete)));
    }

    @Test
    public void registersSavesTheLoginAndSyncs() throws Exception {
        // No register call comes first: the register button's sign-in creates bob's account.
        MainActivity activity = openSync();
        signIn(activity, R.id.register_button, "bob", "secret");
        assertEquals("bob", preferences.getString("username", ""));
        assertFalse(SyncService.isTokenExpired(app));
        runStartedService(SyncService.class);
        assertTrue(log(activity).endsWith(activity.getString(R.string.sync_complete)));
    }

    @Test
    public void syncNowExchangesTheLibrary() throws Exception {
        // A token valid for another 60000 ms, so the screen opens logged in with a start button.
        logIn("ann", register("ann"), System.currentTimeMillis() + 60000);
        // Seeds the server library with a song the app lacks, keyed by name as store matches it.
        server.getLibrary("ann").get("songs").put("From Server",
                new JSONObject().put("name", "From Server").put("song_key", "D").put("last_updated", DateConverter.getCurrentUTCDate()));
        SongDBAdapter.insertSong(resolver, new Song(-1L, "From Here", 0L, -1L, -1L, 120L, 120L, "", 0L, "la la",
                "", 0L, "C", 0L, DateConverter.getCurrentUTCDate()));
        MainActivity activity = openSync();
        assertEquals(activity.getString(R.string.logged_in_as, "ann"),
                ((TextView) activity.findViewById(R.id.start_sync_message)).getText().toString());
        activity.findViewById(R.id.start_sync_button).performClick();
        runStartedService(SyncService.class);
        // The server's song was inserted here with its key D.
        assertEquals("D", SongDBAdapter.getSongFromName(resolver, "From Server").getSongKey());
        // The local song's lyrics reached the server's copy.
        assertEquals("la la", server.getLibrary("ann").get("songs").get("From Here").getString("lyrics"));
        // The exact log is: started, 1 song and 0 tags sent, 2 received of which 1 stored,
        // complete; only "From Server" counts as stored, because "From Here" is not newer than the
        // local row.
        assertEquals(activity.getString(R.string.sync_started) + activity.getString(R.string.sync_sent, 1, 0)
                + activity.getString(R.string.sync_received, 2, 1) + activity.getString(R.string.sync_complete), log(activity));
    }

    @Test
    public void aRefusedSyncSaysSo() throws Exception {
        // The server does not know this token, so postJson raises its error text; the test expects
        // the badsync toast and "Unknown token" in the log.
        logIn("ann", "unknown-token", System.currentTimeMillis() + 60000);
        MainActivity activity = openSync();
        activity.findViewById(R.id.start_sync_button).performClick();
        runStartedService(SyncService.class);
        assertEquals(activity.getString(R.string.badsync), ShadowToast.getTextOfLatestToast());
        assertTrue(log(activity).contains("Unknown token"));
    }

    @Test
    public void logsOutFromTheMenu() throws Exception {
        logIn("ann", register("ann"), System.currentTimeMillis() + 60000);
        MainActivity activity = openSync();
        assertTrue(hasLogout(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_logout_sync);
        // Logging out leaves the token as "" rather than removing it, since a removed key would
        // read as the null default here.
        assertEquals("", preferences.getString("access_token", null));
        assertTrue(shown(activity, R.id.login_button));
        assertFalse(hasLogout(activity));
    }

    @Test
    public void anotherUsersLoginAsksToReplaceTheLibrary() throws Exception {
        register("bob");
        SongDBAdapter.insertSong(resolver, new Song(-1L, "Ann's", 0L, -1L, -1L, 120L, 120L, "", 0L, "",
                "", 0L, "C", 0L, DateConverter.getCurrentUTCDate()));
        // Only the stored username marks the library as ann's; no token is set.
        preferences.edit().putString("username", "ann").commit();
        MainActivity activity = openSync();
        signIn(activity, R.id.login_button, "bob", "secret");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", log(activity));
        assertTrue(SyncService.isTokenExpired(app));
        assertNotNull(SongDBAdapter.getSongFromName(resolver, "Ann's"));

        signIn(activity, R.id.login_button, "bob", "secret");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SongDBAdapter.getSongFromName(resolver, "Ann's"));
        assertEquals("bob", preferences.getString("username", ""));
        // runStartedService asserts that the confirmed login started SyncService, and then runs
        // it.
        runStartedService(SyncService.class);
    }

    @Test
    public void anExpiredTokenShowsTheLoggedOutState() {
        // An expiry one second in the past, so isTokenExpired is true even with a token stored.
        logIn("ann", "old-token", System.currentTimeMillis() - 1000);
        MainActivity activity = openSync();
        assertTrue(shown(activity, R.id.login_button));
        assertFalse(shown(activity, R.id.start_sync_button));
        assertFalse(hasLogout(activity));
    }

    @Test
    public void aRefusedLoginStaysOnTheLoginScreen() throws Exception {
        register("ann");
        MainActivity activity = openSync();
        UserLoginActivity signIn = signIn(activity, R.id.login_button, "ann", "wrong");
        assertFalse(signIn.isFinishing());
        // The refusal shows this exact toast, and the sign-in activity stays open.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // The refused attempt saved no token.
        assertTrue(SyncService.isTokenExpired(app));
    }
}
