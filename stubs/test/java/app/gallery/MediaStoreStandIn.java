/*
 * Rows are rebuilt from DCIM on every query and matched by lowercase extension. They are numbered
 * from 1, newest first, so a file's _ID shifts as files come and go, unlike the platform's.
 */
package app.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in, on the Robolectric host, for the system MediaStore provider (authority "media") that
 * MediaLoader queries for images and videos. Rows are the files found under DCIM at query time.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Replaces whatever provider Robolectric holds for "media"; call it once the test has started.
     */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selection and selectionArgs are ignored, whereas the platform provider filters by them.
        String extensions = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri) ? " mp4 3gp mkv webm "
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri) ? " jpg jpeg png " : null;
        if (extensions == null) {
            return null;
        }
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), extensions, files);
        // Newest first, which also answers the "date_added DESC" order the video query asks for.
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case MediaStore.MediaColumns._ID: row[c] = i + 1; break;
                    case MediaStore.MediaColumns.DATA: row[c] = file.getAbsolutePath(); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[c] = file.getName(); break;
                    case MediaStore.MediaColumns.SIZE: row[c] = file.length(); break;
                    case MediaStore.MediaColumns.DATE_ADDED:
                    case MediaStore.MediaColumns.DATE_MODIFIED: row[c] = file.lastModified() / 1000; break;
                    default: row[c] = null; // DURATION: not known without decoding the file
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, String extensions, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child, extensions, files);
            } else if (name.contains(".") && extensions.contains(" " + name.substring(name.lastIndexOf('.') + 1) + " ")) {
                files.add(child);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes change nothing here; a file shows up in queries only once it is placed under
        // DCIM.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
