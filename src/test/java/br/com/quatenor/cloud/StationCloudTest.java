/*
 * Runs StationCloud and StationOnline where the check gets no answer. check returns "none";
 * restore, lastBackup, the footer mode and the room all report nothing. sync must leave the save's
 * hash unchanged and create no backup folder. The other tests build Check and StationOnline.Room
 * directly from Bundles to show their defaults and parsing.
 */
package br.com.quatenor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationCloudTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void withoutStationZ() throws Exception {
        SaveFolders saves = SaveFolders.fromManifest(ctx);
        // A one-byte save makes contentHash non-null, so any rewrite by sync would show up as a
        // new hash.
        File save = new File(saves.base, "sk1.sav");
        save.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(save)) {
            out.write(1);
        }
        String hash = saves.contentHash();

        assertEquals("none", StationCloud.check(ctx, saves).decision);
        assertFalse(StationCloud.restore(ctx, saves));
        assertNull(StationCloud.lastBackup(ctx));
        assertEquals(StationCloud.FOOTER_NONE, StationCloud.footerMode(ctx));
        assertNull(StationOnline.room(ctx));
        StationCloud.sync(ctx);
        assertEquals(hash, saves.contentHash());
        assertFalse(StationCloud.backupDir(ctx).exists());
    }

    @Test
    public void checkWithNoAnswerIsNone() {
        // A null Bundle and an empty one both default to "none", and a null one leaves title null.
        assertEquals("none", new StationCloud.Check(null).decision);
        assertEquals("none", new StationCloud.Check(new Bundle()).decision);
        assertNull(new StationCloud.Check(null).title);
    }

    @Test
    public void roomFromABundle() {
        Bundle b = new Bundle();
        b.putString("my_ip", "peer-a");
        // Without peers the CSV is empty, and without room_game the room does not count as another
        // game's.
        assertEquals("", new StationOnline.Room(b).peersCsv());
        assertFalse(new StationOnline.Room(b).isForOtherGame("io.github.obleno.shovelknightpc"));

        b.putStringArray("peers", new String[]{"peer-b", "peer-c"});
        b.putString("room_game", "io.github.obleno.shovelknightpc");
        StationOnline.Room room = new StationOnline.Room(b);
        // Peers are joined with commas and no spaces.
        assertEquals("peer-b,peer-c", room.peersCsv());
        assertFalse(room.isForOtherGame("io.github.obleno.shovelknightpc"));
        // Once room_game is set, any other package id counts as another game.
        assertTrue(room.isForOtherGame("com.other.game"));
    }
}
