/*
 * Drives one start of MainActivity under Robolectric and reports it on standard output.
 * Preferences first get AccountServer's URL and a Dropbox token. The Dropbox client is routed
 * through LocalDropboxRequestor over target/start/dropbox, and LocalDocumentsProvider is
 * registered over target/start/documents. It then runs the main looper until the progress area
 * hides, prints the title, the menu and the visible texts, and renders the window to a PNG. The
 * setup precedes the activity because DropboxClientFactory reads sHttpRequestor only when init
 * builds a client.
 */
package com.app.slh;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.AccountServer;
import standin.LocalDocumentsProvider;
import standin.LocalDropboxRequestor;

/**
 * The app's start in its host, Robolectric: starts the stand-ins on loopback and in target/start,
 * points the app's settings at them, launches MainActivity, prints what its screen shows and saves
 * a screenshot as target/start.png. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Made absolute so the printed paths and the provider's root are full paths.
        File folder = new File("target/start").getAbsoluteFile();
        AccountServer server = new AccountServer();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SyncService.SERVER_PREFERENCE, server.getUrl())
                .putString(MyApplication.DROPBOX_TOKEN_PREFERENCE, "local-dropbox").commit();
        File dropbox = new File(folder, "dropbox");
        dropbox.mkdirs();
        // Only a client built by a later DropboxClientFactory.init uses this transport.
        DropboxClientFactory.sHttpRequestor = new LocalDropboxRequestor(dropbox);
        LocalDocumentsProvider.sRoot = new File(folder, "documents");
        LocalDocumentsProvider.sRoot.mkdirs();
        // Registers the provider under its AUTHORITY, so content URIs naming it resolve inside
        // Robolectric.
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
        System.out.println("Account server stand-in: " + server.getUrl() + "; Dropbox stand-in: " + dropbox
                + "; picked folders: " + LocalDocumentsProvider.sRoot);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits at most 300 rounds of 10 ms, about three seconds, idling the main looper each
        // round so posted work is delivered, and stops as soon as the progress area is hidden.
        for (int i = 0; i < 300 && activity.findViewById(R.id.progress_area).isShown(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        System.out.println("== " + activity.getTitle() + " | menu:" + items);
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target/start.png"))) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        // The server is stopped last, after all output has been printed.
        server.stop();
    }

    /**
     * Walks the view tree depth-first in child order, printing the text of each shown TextView
     * whose text is non-empty, indented three spaces.
     */
    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group prunes
        // its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
