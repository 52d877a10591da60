/*
 * Drives the launcher's import menu through LauncherDriver with a .zip or a folder tree and checks
 * the status text each import ends with. The executable's hash check stays in place, so a
 * well-formed import still stops at NOT_GOG. These tests therefore cover finding the files rather
 * than a finished install. importFrom also checks that the progress screen appears, and that the
 * home menu returns with no game.tmp left behind.
 */
package io.github.obleno.shovelknightpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Import of the game's files; the exe's sha256 check stays, so imports end at it. */
@RunWith(RobolectricTestRunner.class)
public class GameImportTest {
    /**
     * The status shown when the executable is found but fails the hash check.
     */
    private static final String NOT_GOG = "ESSE SHOVELKNIGHT.EXE NÃO É O DA VERSÃO GOG 4.1A (A ÚNICA QUE ESTE PORT RODA).";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Chooses the source on the import menu, answers its picker and returns the home status. */
    private String importFrom(String source, Uri picked) throws Exception {
        LauncherDriver home = new LauncherDriver();
        home.choose("IMPORTAR ARQUIVOS");
        home.choose(source);
        home.pick(picked);
        // A progress of 0 and an empty item list mark the progress screen right after the pick.
        assertEquals(0f, home.view.progress, 0f);  // the progress screen
        assertArrayEquals(new String[0], home.view.items);
        String status = home.awaitStatus();
        assertArrayEquals(new String[]{"IMPORTAR ARQUIVOS"}, home.view.items);
        // The import's temporary file is gone whatever the outcome.
        assertFalse(new File(ctx.getFilesDir(), "game.tmp").exists());
        return status;
    }

    @Test
    public void fromZip() throws Exception {
        File zip = new File(ctx.getCacheDir(), "sk.zip");
        // The exe sits one folder deep in the zip and is still found, so the import gets as far as
        // the hash check.
        assertEquals(NOT_GOG, importFrom(".ZIP DO JOGO", LauncherDriver.zip(zip, "Shovel Knight/ShovelKnight.exe",
                "Shovel Knight/FMODEX.DLL", "Shovel Knight/fmod_event.dll", "Shovel Knight/data/sound.fev")));
        // Without the exe the zip is refused with this message.
        assertEquals("O .ZIP NÃO TEM O SHOVELKNIGHT.EXE.", importFrom(".ZIP DO JOGO",
                LauncherDriver.zip(zip, "Shovel Knight/fmodex.dll", "Shovel Knight/data/sound.fev")));
    }

    @Test
    public void fromFolder() throws Exception {
        // Registers FolderProvider so the tree URI resolves under Robolectric.
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        File picked = new File(ctx.getCacheDir(), "picked");
        // The game files sit two folders below the picked root, beside an unrelated readme, so the
        // import has to search subfolders.
        File game = new File(picked, "GOG Games/Shovel Knight");
        LauncherDriver.write(new File(picked, "readme.txt"), "x");
        for (String f : new String[]{"fmodex.dll", "fmod_event.dll", "Data/sound.fev"})
            LauncherDriver.write(new File(game, f), f);
        assertEquals("ESSA PASTA NÃO TEM O SHOVELKNIGHT.EXE.", importFrom("PASTA DO JOGO", FolderProvider.tree(picked)));

        LauncherDriver.write(new File(game, "ShovelKnight.exe"), "not the GOG release");
        // Once any ShovelKnight.exe is present the import reaches the hash check.
        assertEquals(NOT_GOG, importFrom("PASTA DO JOGO", FolderProvider.tree(picked)));
    }
}
