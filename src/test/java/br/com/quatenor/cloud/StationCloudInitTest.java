/*
 * Checks that StationCloudInit, created from its manifest declaration, queues a sync on its QUEUE
 * executor when GameActivity stops while the launcher is still shown. WatchedApp records every
 * non-main thread that asks for the package manager, which is how the test sees the sync ran off
 * the main thread. The log check then requires the sync to end with nothing at WARN or above.
 */
package br.com.quatenor.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import io.github.obleno.shovelknightpc.GameActivity;
import io.github.obleno.shovelknightpc.LauncherActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = StationCloudInitTest.WatchedApp.class)
public class StationCloudInitTest {

    /** The app, noting the threads other than the main one that ask it for its package manager. */
    public static class WatchedApp extends Application {
        /**
         * CopyOnWriteArrayList lets worker threads add entries while the test thread reads the
         * list.
         */
        final List<Thread> workers = new CopyOnWriteArrayList<>();

        @Override
        public PackageManager getPackageManager() {
            // Only calls made off the main looper's thread are recorded.
            if (Thread.currentThread() != getMainLooper().getThread()) workers.add(Thread.currentThread());
            return super.getPackageManager();
        }
    }

    @Test
    public void stoppedGameScreenQueuesSync() throws Exception {
        WatchedApp app = (WatchedApp) RuntimeEnvironment.getApplication();
        // Created as Android does it with the app: from the manifest's own declaration.
        ProviderInfo declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers[0];
        Robolectric.buildContentProvider(StationCloudInit.class).create(declared);

        Robolectric.buildActivity(LauncherActivity.class).setup();  // still shown
        Robolectric.buildActivity(GameActivity.class).setup().stop();
        // QUEUE is a private static field, so it is read by reflection.
        ExecutorService queue = ReflectionHelpers.getStaticField(StationCloudInit.class, "QUEUE");
        queue.submit(() -> {}).get();  // waits for what the stop queued
        // The message names what failed: no worker thread ever asked for the package manager.
        assertFalse("sync ran on the queue", app.workers.isEmpty());
        // No Station-Z: it ends quietly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StationCloud.TAG))
            assertTrue(item.msg, item.type < android.util.Log.WARN);
    }
}
