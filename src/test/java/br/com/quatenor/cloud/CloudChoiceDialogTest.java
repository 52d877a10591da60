/*
 * Shows CloudChoiceDialog in a Robolectric activity, using a StationCloud.Check built from a
 * Bundle, then walks the dialog's view tree to collect its texts and clickable views. Checks that
 * the body's first two lines sit under the two option labels and the rest of the body under the
 * title. Clicking an option must close the dialog and run only the matching callback. download
 * must return null for a plain http URL and for null.
 */
package br.com.quatenor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudChoiceDialogTest {

    /** The dialog's texts in order, and its clickable options. */
    private static void walk(View v, List<String> texts, List<View> options) {
        // The walk is depth-first with the parent before its children, so texts and options come
        // out in tree order, which the list assertions depend on.
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v.isClickable()) options.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), texts, options);
    }

    @Test
    public void showPutsTheBodysFirstLinesUnderTheOptions() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Bundle answer = new Bundle();
        answer.putString("decision", "ask");
        answer.putString("title", "Qual save?");
        // With body "A\nB\n\nText", A goes under the cloud option, B under the local one, and the
        // remaining "Text" under the title.
        answer.putString("body", "A\nB\n\nText");
        answer.putString("use_cloud", "Nuvem");
        answer.putString("use_local", "Celular");
        StationCloud.Check check = new StationCloud.Check(answer);
        List<String> ran = new ArrayList<>();
        // Pass 0 clicks the first clickable view (cloud) and pass 1 the second (local); each pass
        // shows a fresh dialog and inspects the latest one.
        for (int option = 0; option < 2; option++) {
            CloudChoiceDialog.show(activity, check, null, null, () -> ran.add("cloud"), () -> ran.add("local"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            List<String> texts = new ArrayList<>();
            List<View> options = new ArrayList<>();
            walk(dialog.getWindow().getDecorView(), texts, options);
            assertEquals(List.of("Qual save?", "Text", "Nuvem", "A", "Celular", "B"), texts);
            options.get(option).performClick();
            assertFalse(dialog.isShowing());
        }
        // Each click ran exactly one callback, in click order.
        assertEquals(List.of("cloud", "local"), ran);
    }

    @Test
    public void downloadRefusesPlainHttp() {
        assertNull(CloudChoiceDialog.download("http://localhost/art.png"));
        assertNull(CloudChoiceDialog.download(null));
    }
}
