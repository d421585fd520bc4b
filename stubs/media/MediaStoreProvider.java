package media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric has none of.
 * Every MediaStore URI reads and writes one SQLite table of video rows. As on a device, a query
 * leaves out pending rows, an update of _display_name renames the file, and a delete removes it.
 * call() answers MediaStore.createWriteRequest and createDeleteRequest with the PendingIntent of
 * the user's confirmation (action "media.action." + method, the URIs as its ClipData); whoever
 * plays the user carries out a confirmed delete through ContentResolver.delete.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media") and fill it
 * with addFile.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, album TEXT,"
                + " duration INTEGER DEFAULT 0, _size INTEGER, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /**
     * Adds a row for a real file: path, name, size and dates from the file, its folder as album,
     * and the duration the decoder reads (0 when it reads none).
     */
    public static Uri addFile(Context context, File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("album", file.getParentFile().getName());
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getAbsolutePath());
            values.put("duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (Exception unreadable) {
            values.put("duration", 0);
        }
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        String where = selection == null ? "1" : "(" + selection + ")";
        return hasId(uri) ? where + " AND _id = ?" : where;
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        if (!hasId(uri)) {
            return args;
        }
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("video", projection, where(uri, selection) + " AND is_pending = 0", whereArgs(uri, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name != null) {
            try (Cursor rows = db.query("video", new String[]{"_id", "_data"}, where(uri, selection), whereArgs(uri, args), null, null, null)) {
                while (rows.moveToNext()) {
                    File from = new File(rows.getString(1));
                    File to = new File(from.getParentFile(), name);
                    if (!from.renameTo(to)) {
                        return 0;
                    }
                    ContentValues moved = new ContentValues();
                    moved.put("_data", to.getAbsolutePath());
                    db.update("video", moved, "_id = ?", new String[]{rows.getString(0)});
                }
            }
        }
        return db.update("video", values, where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try (Cursor rows = db.query("video", new String[]{"_data"}, where(uri, selection), whereArgs(uri, args), null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete("video", where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        return "video/*";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.startsWith("create_")) {
            return null;
        }
        ClipData uris = extras.getParcelable("clip_data");
        Intent confirm = new Intent("media.action." + method, uris.getItemAt(0).getUri());
        confirm.setClipData(uris);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
