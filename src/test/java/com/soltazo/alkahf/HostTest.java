/*
 * Test base class for the app's services: every test gets a fresh application, a new local
 * broadcast manager and AsyncTasks that run inline on the calling thread. A test calls record
 * before the code under test runs, because a receiver registered later misses the broadcasts
 * already sent. The test then drives the service with run or runNext, and both idle the main
 * looper so the recorded list fills before assertions read it.
 */
package com.soltazo.alkahf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric is the host: a test runs each service that the code starts with the intent it was
 * started with, as Android would, and the main looper delivers the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String EXTRA = "com.soltazo.alkahf.extra.";
    Application app;

    @Before
    public void resetHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a process-wide singleton: drop the receivers of earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the receiver object is null; the next getInstance call builds a
        // manager with no receivers.
        instance.set(null, null);
        // FileDeleteTask deletes at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Records the local broadcasts with these actions. */
    List<Intent> record(String... actions) {
        // Entries arrive only when the main looper is idled, in the order the broadcasts were
        // sent, so tests can index them by position.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of its categories, so this also accepts
        // broadcasts that carry the default category; intents without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    AudioCacheService startCacheService() {
        Intent start = new Intent("com.soltazo.alkahf.AudioCache.action.START", null, app, AudioCacheService.class);
        // The service is created and given one start command, with flags 0 and start id 1, using
        // the START intent.
        return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
    }

    static Intent cacheAction(String name) {
        // Has no component, so it only carries an action.
        return new Intent("com.soltazo.alkahf.AudioCache.action." + name);
    }

    /** Runs the service that the code started next, with the intent it was started with. */
    <T extends IntentService> T runNext(Class<T> type) {
        // Consumes the oldest start request recorded on the application, so successive calls walk
        // through the services in the order they were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return run(type, intent);
    }

    <T extends IntentService> T run(Class<T> type, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the work has finished when this
        // returns.
        T service = Robolectric.buildIntentService(type, intent).create().handleIntent().get();
        // Broadcasts posted during the work are delivered only now.
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
