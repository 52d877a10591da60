/*
 * Tests SaveFolders: reading its save folder from the manifest, resolving prefixed paths and
 * splitting path lists. It also covers zipping a save and restoring it with includes and excludes,
 * and refusing bad zips without touching the existing save. The remaining tests cover the content
 * hash, timestamped backups trimmed to the newest three, and merging achievement JSON files. write
 * is shared with AchievementIconsTest, and zip builds in-memory archives whose entries hold their
 * own names.
 */
package br.com.quatenor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveFoldersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Creates the parent folders first so a nested path can be written in one call; the file is
     * returned for chaining.
     */
    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** The whole folder as the save, with no SAVE_PATHS or SAVE_EXCLUDE. */
    private static SaveFolders saves(File base, File achievements) {
        // Empty path and exclude lists make the whole base folder count as the save.
        return new SaveFolders(base, Collections.emptyList(), Collections.emptyList(), achievements);
    }

    /**
     * Each entry's content is its own name in UTF-8, so no entry is empty.
     */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void fromManifestAndPrefixes() {
        SaveFolders saves = SaveFolders.fromManifest(ctx);
        // The manifest in this build puts the save base under the app's files dir and sets no save
        // paths and no achievements folder.
        assertEquals(new File(ctx.getFilesDir(),
                "drive_c/Users/player/AppData/Roaming/Yacht Club Games/Shovel Knight"), saves.base);
        assertTrue(saves.paths.isEmpty());
        assertNull(saves.achievements);

        // The files: prefix maps to getFilesDir, documents: to the public Documents folder and
        // external: to getExternalFilesDir(null); a path with no prefix is taken as is.
        assertEquals(new File(ctx.getFilesDir(), "a/b"), SaveFolders.resolve(ctx, "files:a/b"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "a"),
                SaveFolders.resolve(ctx, "documents:a"));
        assertEquals(new File(ctx.getExternalFilesDir(null), "a"), SaveFolders.resolve(ctx, "external:a"));
        assertEquals(new File("/abs/a"), SaveFolders.resolve(ctx, "/abs/a"));
    }

    @Test
    public void splitDropsBlanksOuterSlashesAndParents() {
        // Trace: " /saves/slot1/ " is trimmed and loses its outer slashes, giving saves/slot1. The
        // blank pieces are dropped, as are "../x" and "a/../c", which hold parent steps, while "b"
        // stays. The order is kept.
        assertEquals(Arrays.asList("saves/slot1", "b"), SaveFolders.split(" /saves/slot1/ ; ;../x;a/../c;b"));
        assertTrue(SaveFolders.split(null).isEmpty());
    }

    @Test
    public void zipThenRestoreKeepsPathsAndLeavesOutExcluded() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "slots/1.sav"), "one");
        write(new File(base, "slots/cache/c.tmp"), "cache");
        write(new File(base, "options.ini"), "not a save path");
        // Only slots is saved, minus slots/cache, so options.ini and the cache file stay out of
        // the zip.
        SaveFolders saves = new SaveFolders(base, Arrays.asList("slots"), Arrays.asList("slots/cache"), null);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        saves.zipTo(zipped);

        write(new File(base, "slots/1.sav"), "changed");
        write(new File(base, "slots/2.sav"), "newer");
        // The restore resets the slots tree to the zip's contents: 1.sav goes back to "one", and
        // 2.sav, written after zipping, is deleted.
        saves.restoreFrom(new ByteArrayInputStream(zipped.toByteArray()), tmp.newFolder("staging"));
        assertEquals("one", SaveFolders.read(new File(base, "slots/1.sav")));
        assertFalse(new File(base, "slots/2.sav").exists());
        assertEquals("cache", SaveFolders.read(new File(base, "slots/cache/c.tmp")));  // excluded: not touched

        // Only names under SAVE_PATHS and outside SAVE_EXCLUDE come back from a zip.
        saves.restoreFrom(new ByteArrayInputStream(zip("save/slots/3.sav", "save/slots/cache/x", "save/other")),
                tmp.getRoot());
        // Entry names carry a save/ prefix and are relative to base. Only save/slots/3.sav passes
        // both filters; the other two entries are skipped without making the restore throw.
        assertTrue(new File(base, "slots/3.sav").isFile());
        assertFalse(new File(base, "slots/cache/x").exists());
        assertFalse(new File(base, "other").exists());
    }

    @Test
    public void badZipIsRefusedAndTheSaveStays() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "1.sav"), "one");
        SaveFolders saves = saves(base, null);
        // A linked subfolder leads out of the save folder, so its destination fails the base check.
        java.nio.file.Files.createSymbolicLink(new File(base, "link").toPath(), tmp.newFolder("elsewhere").toPath());
        // Each archive breaks one rule: a parent step, an absolute name, an achievements entry, a
        // backslash, or a path through the link. A valid save/2.sav comes first in most of them,
        // so the 2.sav check shows that nothing lands when a later entry is refused.
        for (byte[] bad : new byte[][]{zip("save/2.sav", "save/../evil"), zip("save/2.sav", "/abs"),
                zip("achievements/a.json"), zip("save/a\\b"), zip("save/2.sav", "save/link/x")}) {
            try {
                saves.restoreFrom(new ByteArrayInputStream(bad), tmp.getRoot());
                fail("accepted a bad zip");
            } catch (IOException expected) {
                // After each refusal the existing save is unchanged.
                assertEquals("one", SaveFolders.read(new File(base, "1.sav")));
                assertFalse(new File(base, "2.sav").exists());
            }
        }
    }

    @Test
    public void contentHash() throws Exception {
        File base = tmp.newFolder("base");
        SaveFolders saves = saves(base, null);
        // An empty base gives null rather than the hash of nothing.
        assertNull(saves.contentHash());
        File save = write(new File(base, "1.sav"), "abc");
        String hash = saves.contentHash();
        // The hash is 64 characters long, and changing a single byte of content changes it.
        assertEquals(64, hash.length());
        write(save, "abd");
        assertNotEquals(hash, saves.contentHash());
    }

    @Test
    public void backupKeepsTheNewestThree() throws Exception {
        File base = tmp.newFolder("base");
        File backups = tmp.newFolder("backups");
        SaveFolders saves = saves(base, null);
        // With nothing to save, backup writes no file and returns null.
        assertNull(saves.backup(backups));  // no save, no backup
        // This older backup has a small timestamp in its name, so after three newer backups it is
        // the one trimmed.
        write(new File(backups, "antes-da-nuvem-1000000000000.zip"), "oldest");
        write(new File(base, "1.sav"), "one");
        File last = null;
        for (int i = 0; i < 3; i++) {
            // The 2 ms pause gives each backup a distinct timestamped name, so the names sort in
            // creation order.
            Thread.sleep(2);
            last = saves.backup(backups);
        }
        String[] kept = backups.list();
        Arrays.sort(kept);
        // Four backups existed and only the newest three are kept; the last one made sorts last.
        assertEquals(3, kept.length);
        assertFalse(Arrays.asList(kept).contains("antes-da-nuvem-1000000000000.zip"));
        assertEquals(last.getName(), kept[2]);
    }

    @Test
    public void achievementsJsonMergesArraysAndObjects() throws Exception {
        File dir = tmp.newFolder("ach");
        // a.json is a bare array, b.json an object under conquistas, and c.JSON an object under
        // achievements with an upper-case extension. d.json is not JSON and e.txt has another
        // extension, so only a, b and c are merged.
        write(new File(dir, "a.json"), "[{\"id\":\"a\"}]");
        write(new File(dir, "b.json"), "{\"conquistas\":[{\"id\":\"b\"}]}");
        write(new File(dir, "c.JSON"), "{\"achievements\":[{\"id\":\"c\"}]}");
        write(new File(dir, "d.json"), "not json");
        write(new File(dir, "e.txt"), "[{\"id\":\"e\"}]");
        SaveFolders saves = saves(tmp.newFolder("base"), dir);
        JSONArray merged = new JSONObject(saves.achievementsJson()).getJSONArray("conquistas");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < merged.length(); i++) ids.add(merged.getJSONObject(i).getString("id"));
        Collections.sort(ids);
        assertEquals(Arrays.asList("a", "b", "c"), ids);
        // With no achievements folder the merge returns null.
        assertNull(saves(dir, null).achievementsJson());
    }
}
