/*
 * Starts StationCloudGate under Robolectric and checks how it ends. Opened through
 * StationCloudGate.intent, it finishes with RESULT_OK and EXTRA_RESTORED false and starts nothing.
 * Opened directly, it forwards to GameActivity, passing on the starting intent's extras and data.
 * open is public static so other tests can reuse it.
 */
package br.com.quatenor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationCloudGateTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens the Gate and runs the main looper until its check (no Station-Z) lets it finish. */
    public static StationCloudGate open(Intent intent) throws InterruptedException {
        StationCloudGate gate = Robolectric.buildActivity(StationCloudGate.class, intent).setup().get();
        // Polls up to 2000 times at 10 ms each, about 20 s, idling the main looper every time so
        // work posted back to the main thread runs. It returns the gate even if the gate never
        // finishes.
        for (int i = 0; i < 2000 && !gate.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return gate;
    }

    @Test
    public void forResultItReturnsNotRestored() throws Exception {
        StationCloudGate gate = open(StationCloudGate.intent(ctx));
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        // The default is true, so the assertion fails if the extra is missing.
        assertFalse(shadowOf(gate).getResultIntent().getBooleanExtra(StationCloudGate.EXTRA_RESTORED, true));
        // In result mode no game activity is launched.
        assertEquals(null, shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void otherwiseItOpensTheGameActivityWithTheIntentsExtrasAndData() throws Exception {
        Uri data = Uri.parse("content://saves/slot1");
        StationCloudGate gate = open(new Intent(ctx, StationCloudGate.class).putExtra("level", 3).setData(data));
        Intent game = shadowOf(gate).getNextStartedActivity();
        assertEquals("io.github.obleno.shovelknightpc.GameActivity", game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("level", 0));
        assertEquals(data, game.getData());
    }
}
