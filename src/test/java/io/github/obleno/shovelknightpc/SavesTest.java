/*
 * Exercises the launcher's save import and export, with the game installed before each test.
 * importFrom walks the menu through IMPORTAR SAVES and a source, answers the picker with a given
 * Uri and returns the home status text. saves() lists the save directory in sorted order so that
 * comparisons are stable. The tests cover importing from a zip, importing from a picked folder
 * tree, and a round trip in which an exported zip is imported back.
 */
package io.github.obleno.shovelknightpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File dir = Saves.dir(ctx);

    @Before
    public void installGame() throws Exception {
        LauncherDriver.installGame(ctx);
    }

    /** IMPORTAR SAVES, then the source, answering its picker; returns the home status. */
    private String importFrom(String source, Uri picked) {
        LauncherDriver home = new LauncherDriver();
        home.choose("IMPORTAR SAVES");
        home.choose(source);
        home.pick(picked);
        return home.view.status;
    }

    private List<String> saves() {
        String[] names = dir.list();
        // File.list gives no order guarantee, so names are sorted before comparing.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void fromZipBacksUpTheEarlierSaves() throws Exception {
        LauncherDriver.write(new File(dir, "old.sav"), "old");
        File zip = new File(ctx.getCacheDir(), "saves.zip");
        // The entries show flattening. A folder-prefixed entry and a backslash-separated one both
        // land by base name, and the dot-file is not imported, which leaves exactly sk1.sav and
        // sk2.sav.
        assertEquals("SAVES IMPORTADOS", importFrom(".ZIP DE SAVES",
                LauncherDriver.zip(zip, "Shovel Knight/sk1.sav", "backup\\sk2.sav", ".hidden")));
        assertEquals(Arrays.asList("sk1.sav", "sk2.sav"), saves());
        // Confirms sk2.sav came from the backslash entry, so backslashes count as path separators.
        assertEquals("backup\\sk2.sav", new String(Files.readAllBytes(new File(dir, "sk2.sav").toPath())));
        // The save that was there before the import is moved into a sibling .bak folder instead of
        // staying beside the new ones.
        assertTrue(new File(dir.getParentFile(), "Shovel Knight.bak/old.sav").isFile());

        // A zip holding only a dot-file yields no saves, and the following check shows the
        // existing saves are left as they were.
        assertEquals("NENHUM ARQUIVO DE SAVE ENCONTRADO.",
                importFrom(".ZIP DE SAVES", LauncherDriver.zip(zip, ".hidden")));
        assertEquals(Arrays.asList("sk1.sav", "sk2.sav"), saves());
    }

    @Test
    public void fromFolder() throws Exception {
        // Registers FolderProvider so that the tree Uri from FolderProvider.tree resolves to the
        // picked directory.
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        File picked = new File(ctx.getCacheDir(), "picked");
        LauncherDriver.write(new File(picked, "sk1.sav"), "one");
        LauncherDriver.write(new File(picked, "sub/ignored.sav"), "sub");
        assertEquals("SAVES IMPORTADOS", importFrom("PASTA DE SAVES", FolderProvider.tree(picked)));
        // Only top-level files are taken; sub/ignored.sav is skipped.
        assertEquals(Arrays.asList("sk1.sav"), saves());
    }

    @Test
    public void exportedZipImportsBack() throws Exception {
        // EXPORTAR SAVES is not offered while no saves exist; it is chosen below only after two
        // saves are written.
        assertArrayEquals(new String[]{"JOGAR", "IMPORTAR SAVES", "TROCAR ARQUIVOS"}, new LauncherDriver().view.items);
        LauncherDriver.write(new File(dir, "sk1.sav"), "one");
        LauncherDriver.write(new File(dir, "sk2.sav"), "two");

        LauncherDriver home = new LauncherDriver();
        home.choose("EXPORTAR SAVES");
        File out = new File(ctx.getCacheDir(), "export.zip");
        Intent asked = home.pick(Uri.fromFile(out)).intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("SAVES EXPORTADOS", home.view.status);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(out)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Entry order is not part of the check, so the names are sorted first.
        names.sort(null);
        assertEquals(Arrays.asList("Shovel Knight/sk1.sav", "Shovel Knight/sk2.sav"), names);

        // Deleting sk1.sav first shows that the reimport restores it from the export with its
        // original content.
        new File(dir, "sk1.sav").delete();
        assertEquals("SAVES IMPORTADOS", importFrom(".ZIP DE SAVES", Uri.fromFile(out)));
        assertEquals(Arrays.asList("sk1.sav", "sk2.sav"), saves());
        assertEquals("one", new String(Files.readAllBytes(new File(dir, "sk1.sav").toPath())));
    }
}
