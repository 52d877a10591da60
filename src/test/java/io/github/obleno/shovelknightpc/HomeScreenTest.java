package io.github.obleno.shovelknightpc;

import static org.junit.Assert.assertArrayEquals;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    static LauncherView view(LauncherActivity activity) {
        return (LauncherView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void press(LauncherActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void importMenuOpensAndGoesBack() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        LauncherView view = view(activity);
        assertArrayEquals(new String[]{"IMPORTAR ARQUIVOS"}, view.items);

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertArrayEquals(new String[]{"PASTA DO JOGO", ".ZIP DO JOGO", "VOLTAR"}, view.items);

        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertArrayEquals(new String[]{"IMPORTAR ARQUIVOS"}, view.items);
    }
}
