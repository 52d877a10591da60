/*
 * Serves a local folder to tests as a document tree under the authority test.folders. Each
 * document id is an absolute file path. tree builds the URI a folder picker would return, query
 * lists a folder's children with id, name, MIME type and size, and openFile opens a file. The
 * insert, delete and update methods change nothing.
 */
package io.github.obleno.shovelknightpc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

/**
 * The host's document provider, which Robolectric lacks: serves a local folder as a document
 * tree. A document's id is its file's path.
 */
public class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "test.folders";

    /**
     * The tree's root document id is the folder's absolute path.
     */
    static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    /** .../tree/{tree}/document/{id}[/children]: the id is the fourth segment. */
    private static File file(Uri uri) {
        // getPathSegments returns decoded segments, so an absolute path encoded as a single id
        // segment comes back whole.
        return new File(uri.getPathSegments().get(3));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
        // MatrixCursor.RowBuilder.add by column name skips any column not in the projection, so
        // the rows hold only what the caller asked for.
        MatrixCursor c = new MatrixCursor(projection);
        for (File f : file(uri).listFiles()) {
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            // Folders get MIME_TYPE_DIR so callers can descend into them; files get a generic
            // binary type.
            row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // The file is opened read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
