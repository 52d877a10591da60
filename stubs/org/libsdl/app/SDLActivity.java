package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java side. The game itself is native code that is not here, so onCreate only
 * does SDL's part plainly: it logs the libraries it would load and the arguments the game's main
 * would receive, and asks for the orientation once, as SDL does when the game's window opens.
 */
public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDL", "libraries: " + Arrays.toString(getLibraries()));
        Log.i("SDL", "arguments: " + Arrays.toString(getArguments()));
        setOrientationBis(0, 0, false, "");
    }

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}
}
