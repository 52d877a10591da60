/*
 * Drives the launcher's JOGAR choice end to end: the home screen asks StationCloudGate for a
 * result, that result is fed back, and the launcher then starts GameActivity and finishes itself.
 * start() builds the GameActivity and reads the SDL log to see which arguments reach the game's
 * main. The test checks that a complete internal install is passed first, and that deleting one of
 * its files switches the first argument to the external game folder.
 */
package io.github.obleno.shovelknightpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import br.com.quatenor.cloud.StationCloudGate;
import br.com.quatenor.cloud.StationCloudGateTest;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void playOpensTheGateThenTheGame() throws Exception {
        LauncherDriver.installGame(ctx);
        LauncherDriver home = new LauncherDriver();
        home.choose("JOGAR");
        ShadowActivity.IntentForResult gateAsked = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(StationCloudGate.class.getName(), gateAsked.intent.getComponent().getClassName());

        // No Station-Z: the Gate's check answers "none" and it hands back its result.
        StationCloudGate gate = StationCloudGateTest.open(gateAsked.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        Intent result = shadowOf(gate).getResultIntent();
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(result.getBooleanExtra(StationCloudGate.EXTRA_RESTORED, true));

        // Delivering the gate's result to the launcher is what makes it start the game.
        shadowOf(home.activity).receiveResult(gateAsked.intent, Activity.RESULT_OK, result);
        Intent game = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(home.activity.isFinishing());

        // The expected text is Arrays.toString of two arguments: the game directory, then the
        // files directory.
        assertEquals("[" + Importer.gameDir(ctx) + ", " + ctx.getFilesDir() + "]", start(game));
        new File(Importer.gameDir(ctx), "fmodex.dll").delete();  // incomplete internal install
        assertEquals("[" + new File(ctx.getExternalFilesDir(null), "game") + ", " + ctx.getFilesDir() + "]", start(game));
    }

    /** Starts GameActivity and returns the arguments that SDL hands the game's main. */
    private static String start(Intent intent) {
        // start() runs twice in the test, so clearing first keeps the earlier run's SDL lines from
        // being read.
        ShadowLog.clear();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).create().get();
        assertEquals(6, game.getRequestedOrientation());  // sensor landscape
        List<ShadowLog.LogItem> sdl = ShadowLog.getLogsForTag("SDL");
        // Relies on the arguments line being the last SDL entry; SDLActivity.onCreate logs the
        // libraries before it.
        return sdl.get(sdl.size() - 1).msg.replace("arguments: ", "");
    }
}
