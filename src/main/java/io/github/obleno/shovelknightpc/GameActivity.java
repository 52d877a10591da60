package io.github.obleno.shovelknightpc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.io.File;

import np.dcc.protect.EntryPoint;

import org.libsdl.app.SDLActivity;

/**
 * Hospeda o jogo via SDL3 e força paisagem.
 *
 *  - os caminhos vão como argv: args[0] = o diretório do jogo,
 *    args[1] = o diretório de dados do app.
 */
public class GameActivity extends SDLActivity
{
    static {
        // Runs when the class loads, before the native onCreate can be called.
        EntryPoint.stub(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Size, resizable and hint are ignored; every request from SDL gets sensor landscape.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // sempre paisagem
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String[] getLibraries() {
        // Loaded in this order, SDL3 before main.
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected String[] getArguments() {
        // The external "game" folder is used only when the internal install is incomplete and
        // external storage is available. args[1] is always filesDir.
        File game = Importer.gameDir(this);
        File ext = getExternalFilesDir(null);
        if (!Importer.installed(this)) {
            if (ext != null) {
                game = new File(ext, "game"); // pasta externa do app
            }
        }
        return new String[] { game.getPath(), getFilesDir().getPath() };
    }
}
