/*
 * Stand-in for the device's media library: Android's MediaStore provider for the authority
 * "media", which Robolectric lacks. It serves the external image and audio collections and their
 * items from an SQLite table. Each row is made by insert() from a real file, given as the "_data"
 * column, and every other column the plugin reads is taken from that file.
 */
package online.syvetia.app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT,"
            + " _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
            + " duration INTEGER)");
        return true;
    }

    /** Adds the file named by the "_data" value to the collection that the URI names. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        ContentValues row = new ContentValues();
        row.put("collection", uri.getPathSegments().get(1));
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // date_added comes from the file's modification time in seconds, while MediaStore records
        // when the item was added.
        row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        // A duration is known only for WAV files and is 0 for others, while MediaStore reads it
        // from the audio's metadata.
        row.put(MediaStore.MediaColumns.DURATION, wavDurationMs(file));
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = "collection = ?";
        args.add(uri.getPathSegments().get(1));
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        if (selection != null) where += " AND (" + selection + ")";
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) throw new FileNotFoundException("No item " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private String column(Uri uri, String name) {
        try (Cursor c = query(uri, new String[] { name }, null, null, null)) {
            return uri.getPathSegments().size() > 3 && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A WAV file's length from its header: data bytes over the byte rate; 0 for other files. */
    private static long wavDurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE")) return 0;
            long byteRate = 0;
            byte[] id = new byte[4];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id);
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.seek(in.getFilePointer() - 12);
                } else if (chunk.equals("data")) {
                    return byteRate == 0 ? 0 : size * 1000 / byteRate;
                }
                in.seek(in.getFilePointer() + size + (size & 1));
            }
        } catch (Exception e) {
            // A file whose header can't be read has no known duration.
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete always throw here, while MediaStore supports both.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
