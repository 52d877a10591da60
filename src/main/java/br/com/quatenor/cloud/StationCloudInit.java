/*
 * Runs at process start as a content provider that serves no data and only uses onCreate to watch
 * activity lifecycles when SaveFolders.fromManifest finds save folders. The callbacks count
 * started activities. When an activity other than StationCloudGate stops, they queue
 * StationCloud.sync on a background thread if no activity is still started or the stopped one is
 * the game activity. The game activity name is read once from the application meta-data.
 */
package br.com.quatenor.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationCloudInit extends ContentProvider {

    /**
     * A single worker thread runs the syncs queued here one after another, never two at once.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Still returns true when skipping, so the provider counts as created; with no save
        // folders no callbacks are registered and this class never triggers a sync.
        if (context == null || SaveFolders.fromManifest(context) == null) return true;

        Context app = context.getApplicationContext();
        // Null when the meta-data is missing, which leaves only the started == 0 trigger.
        String game = gameActivity(app);

        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            private int started = 0; // >0 = ainda há Activity visível

            @Override public void onActivityStarted(Activity activity) { started++; }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped so a stop with no counted start, such as one for an activity started
                // before registration, cannot push the count below zero.
                started = Math.max(0, started - 1);
                // Parar a Gate não dispara sync.
                if (activity instanceof StationCloudGate) return;
                // Sobe o save quando a tela do jogo para ou quando a última
                // Activity do app sai de cena.
                boolean gameScreen = game != null && activity.getClass().getName().equals(game);
                // Example: the game activity stops while a menu is still started, so started is 1
                // but gameScreen is true and sync runs; a non-game screen stopping with another
                // still started does nothing.
                if (started == 0 || gameScreen)
                    QUEUE.execute(() -> StationCloud.sync(app));
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        return true;
    }

    /** meta-data GAME_ACTIVITY da Application: nome completo da classe ou com
     *  "." inicial (relativo ao pacote). */
    private static String gameActivity(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo
                    (context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            String name = meta == null ? null : meta.getString(StationCloudGate.META_GAME_ACTIVITY);
            if (name == null) return null;
            // Example: ".MainActivity" in package "com.x" becomes "com.x.MainActivity", the form
            // getClass().getName() is compared against.
            return name.startsWith(".") ? context.getPackageName() + name : name;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * No data is served: query and getType return null, insert returns null, and delete and update
     * report zero rows.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
