/*
 * Moves Shovel Knight save files between the game's folder inside the app's files directory and
 * user-picked documents. Export zips the top-level files of that folder to a URI. Both imports
 * first copy files into a staging folder in the cache, flattening their names, and then place()
 * backs up the current folder and moves the staged files in. A read error returns before place(),
 * so the existing saves stay untouched. Each public operation returns null on success or a message
 * for the user.
 */
package io.github.obleno.shovelknightpc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class Saves {

    /** Where the game keeps its saves inside the wine prefix. */
    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(),
            "drive_c/Users/player/AppData/Roaming/Yacht Club Games/Shovel Knight");
    }

    static boolean any(Context ctx) {
        // listFiles() gives null when the folder does not exist, so a fresh install counts as
        // having no saves.
        File[] files = dir(ctx).listFiles();
        return files != null && files.length > 0;
    }

    /** Packs the save folder and writes it, as a zip, to 'uri'. Returns a message on failure or when there are no saves, or null on success. */
    static String export(Context ctx, Uri uri) {
        File[] files = dir(ctx).listFiles();
        if (files == null || files.length == 0) return "Ainda não há saves.";
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri, "w");
             ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] buf = new byte[65536];
            for (File f : files) {
                // Only regular files are written; subfolders are skipped rather than walked.
                if (!f.isFile()) continue;
                // The "Shovel Knight/" prefix is harmless on re-import, because importZip keeps
                // only the last path part of each entry name.
                zip.putNextEntry(new ZipEntry("Shovel Knight/" + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int read;
                    while ((read = in.read(buf)) > 0) zip.write(buf, 0, read);
                }
                zip.closeEntry();
            }
        } catch (Exception e) {
            return "Erro ao exportar: " + e.getMessage();
        }
        return null;
    }

    /** Moves the current save folder to a backup, replacing any earlier backup. */
    private static void backup(Context ctx) {
        File dir = dir(ctx);
        File backup = new File(dir.getParentFile(), "Shovel Knight.bak");
        Importer.deleteTree(backup);
        if (dir.exists()) dir.renameTo(backup);
        dir.mkdirs();
    }

    /** Reads save files from the zip at 'uri' and places them into the game's folder. Returns a message on failure, or null on success. */
    static String importZip(Context ctx, Uri uri) {
        File staged = new File(ctx.getCacheDir(), "saves.tmp");
        int placed = 0;
        Importer.deleteTree(staged);
        staged.mkdirs();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Backslashes become slashes so that Windows-style entry paths also flatten. For
                // example, "Shovel Knight\\sav_slot1.sav" yields "sav_slot1.sav". This also keeps
                // every staged file inside the staging folder.
                String name = new File(e.getName().replace('\\', '/')).getName();
                // Dot-names are skipped, and with them any hidden entries.
                if (name.isEmpty() || name.startsWith(".")) continue;
                try (OutputStream os = new FileOutputStream(new File(staged, name))) {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
                // The count includes entries whose flattened names repeat, even though a later
                // entry overwrites the earlier staged file.
                placed++;
            }
        } catch (Exception e) {
            Importer.deleteTree(staged);
            return "Erro ao ler o .zip: " + e.getMessage();
        }
        return place(ctx, staged, placed);
    }

    /** Copies the files of a picked document tree into the game's save folder. Returns a message on failure, or null on success. */
    static String importFolder(Context ctx, Uri treeUri) {
        File staged = new File(ctx.getCacheDir(), "saves.tmp");
        Importer.deleteTree(staged);
        staged.mkdirs();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        int placed = 0;
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor c = ctx.getContentResolver().query(children, cols, null, null, null)) {
            byte[] buf = new byte[65536];
            // query() may return null; the loop then simply ends with placed at 0.
            while (c != null && c.moveToNext()) {
                // Column indices 0, 1 and 2 follow the order of 'cols': document id, display name
                // and MIME type.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) continue;
                // Display names are flattened the same way as zip entry names, so a name cannot
                // point outside the staging folder.
                String name = new File(c.getString(1).replace('\\', '/')).getName();
                if (name.isEmpty() || name.equals(".") || name.equals("..")) continue;
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0));
                try (InputStream in = ctx.getContentResolver().openInputStream(doc);
                     OutputStream os = new FileOutputStream(new File(staged, name))) {
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                placed++;
            }
        } catch (Exception e) {
            Importer.deleteTree(staged);
            return "Erro ao copiar: " + e.getMessage();
        }
        return place(ctx, staged, placed);
    }

    /**
     * Finishes both imports from the shared staging folder; 'placed' is the number of files copied
     * there.
     */
    private static String place(Context ctx, File staged, int placed) {
        // Returning before backup() means an empty zip or folder leaves the current saves in
        // place.
        if (placed == 0) {
            Importer.deleteTree(staged);
            return "Nenhum arquivo de save encontrado.";
        }
        // The backup runs only after staging succeeded, so it replaces the previous backup only
        // when new saves are actually going in.
        backup(ctx);
        File[] files = staged.listFiles();
        if (files != null)
            for (File f : files) f.renameTo(new File(dir(ctx), f.getName()));
        Importer.deleteTree(staged);
        return null;
    }
}
