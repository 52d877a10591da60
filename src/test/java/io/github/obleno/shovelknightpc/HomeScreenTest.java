/*
 * Drives LauncherView through LauncherDriver: key navigation into and out of the import menu,
 * touch selection on an installed game's menu, and drawing of an optional launcher/logo.rgba. The
 * logo test renders in native graphics mode and reads the drawn frame at the pixel where the logo
 * would be.
 */
package io.github.obleno.shovelknightpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void importMenuOpensAndGoesBack() {
        LauncherDriver home = new LauncherDriver();
        // With no game installed the home menu has one item.
        assertArrayEquals(new String[]{"IMPORTAR ARQUIVOS"}, home.view.items);

        // Center on that item opens the import menu.
        home.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertArrayEquals(new String[]{"PASTA DO JOGO", ".ZIP DO JOGO", "VOLTAR"}, home.view.items);

        // Up from the top row lands on VOLTAR, the last item, so Enter returns to the home menu.
        home.press(KeyEvent.KEYCODE_DPAD_UP);
        home.press(KeyEvent.KEYCODE_ENTER);
        assertArrayEquals(new String[]{"IMPORTAR ARQUIVOS"}, home.view.items);
    }

    @Test
    public void touchDownSelectsARowAndUpChoosesIt() throws Exception {
        // Once the game is installed the menu has three items.
        LauncherDriver.installGame(ctx);
        LauncherDriver home = new LauncherDriver();
        assertArrayEquals(new String[]{"JOGAR", "IMPORTAR SAVES", "TROCAR ARQUIVOS"}, home.view.items);
        frame(home.view);  // lays out the rows that a touch can hit
        // Row 2 spans art y 157..170; the art is scaled to the view's height.
        float y = 163f * home.view.getHeight() / 240, x = home.view.getWidth() / 2f;

        // Touching down only moves the selection; the menu stays the same.
        home.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(2, home.view.selected);
        assertArrayEquals(new String[]{"JOGAR", "IMPORTAR SAVES", "TROCAR ARQUIVOS"}, home.view.items);

        // Lifting on the same row chooses it, and TROCAR ARQUIVOS opens the import menu.
        home.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertArrayEquals(new String[]{"PASTA DO JOGO", ".ZIP DO JOGO", "VOLTAR"}, home.view.items);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void validLogoFileReplacesTheTitle() throws Exception {
        // With magic 0x534B4C47 the file is rejected and that pixel stays black. With 0x474C4B53
        // the red logo is drawn there.
        assertEquals(0xFF000000, logoPixel(0x534B4C47));  // wrong magic: the title stays
        assertEquals(0xFFFF0000, logoPixel(0x474C4B53));
    }

    /** Writes a 64x32 red logo.rgba with this magic and reads the drawn frame where it would be. */
    private int logoPixel(int magic) throws Exception {
        // The header is three little-endian ints (magic, width 64, height 32) followed by 64 × 32
        // pixels of 4 bytes each, so the buffer holds 12 + 8192 = 8204 bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + 64 * 32 * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(magic).putInt(64).putInt(32);
        for (int i = 0; i < 64 * 32; i++) b.putInt(0xFF0000FF);  // bytes FF 00 00 FF: opaque red
        File f = new File(ctx.getFilesDir(), "launcher/logo.rgba");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        // A fresh driver starts a new launcher, which reads the file just written.
        LauncherView view = new LauncherDriver().view;
        // Samples the horizontal center at art y 20 of 240.
        return frame(view).getPixel(view.getWidth() / 2, 20 * view.getHeight() / 240);
    }

    private static Bitmap frame(LauncherView view) {
        // Draws the whole view into an ARGB bitmap so single pixels can be read.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }
}
