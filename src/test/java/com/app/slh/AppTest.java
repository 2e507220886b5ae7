package com.app.slh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What the app's tests share: the app, its start, and waiting for its background work. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ContentResolver resolver = app.getContentResolver();
    protected final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (loaders query on a thread of their own). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Runs the service that the app started last, as Android would, and delivers its reply. */
    protected <T extends IntentService> void runStartedService(Class<T> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }
}
