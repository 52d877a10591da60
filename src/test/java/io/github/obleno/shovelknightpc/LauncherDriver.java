package io.github.obleno.shovelknightpc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Drives LauncherActivity as a user does: keys on its view and the pickers' answers. */
final class LauncherDriver {
    final LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
    final LauncherView view =
            (LauncherView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Moves down to the item and presses A on it. */
    void choose(String item) {
        int at = Arrays.asList(view.items).indexOf(item);
        assertTrue(item + " in " + Arrays.toString(view.items), at >= 0);
        while (view.selected != at) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_BUTTON_A);
    }

    /** Answers the picker that the launcher opened last with the document 'uri'. */
    ShadowActivity.IntentForResult pick(Uri uri) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return asked;
    }

    /** Runs the main looper until the home screen shows a status (the import's worker ends). */
    String awaitStatus() throws InterruptedException {
        for (int i = 0; i < 2000 && view.status.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.status;
    }

    /** Places a game as an import leaves it: the three top files and data/sound.fev. */
    static void installGame(Context ctx) throws Exception {
        for (String f : new String[]{"ShovelKnight.exe", "fmodex.dll", "fmod_event.dll", "data/sound.fev"})
            write(new File(Importer.gameDir(ctx), f), f);
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A .zip holding each name with the name itself as its bytes. */
    static Uri zip(File f, String... names) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return Uri.fromFile(f);
    }
}
