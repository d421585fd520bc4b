/*
 * Singleton that queries MediaStore's external video table and maps each row to a MediaItem, most
 * recently modified first. getInstance stores the application context rather than the caller's, so
 * the singleton keeps no screen alive, and query depends on getInstance having set that context.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's videos from MediaStore, one MediaItem a row.
 */
public class VideoRepository {

    private static VideoRepository instance;
    private Context context;

    public static synchronized VideoRepository getInstance(Context context) {
        if (instance == null) {
            instance = new VideoRepository();
        }
        // Refreshed on every call, but it is the same application context each time.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The projection must hold the columns of MediaColumns.VIDEO_PROJECTION.
     */
    public List<MediaItem> query(String[] projection, String selection) {
        List<MediaItem> items = new ArrayList<>();
        // Sorted by DATE_MODIFIED descending; a null cursor gives an empty list.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                MediaItem item = new MediaItem();
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                // Strips only the last extension: "clip.v2.mp4" becomes "clip.v2", and a name
                // without a dot stays whole.
                item.name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                // MediaStore keeps these dates in seconds; times 1000 gives milliseconds, e.g.
                // 1,000 s becomes 1,000,000 ms.
                item.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000;
                item.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
                items.add(item);
            }
        }
        return items;
    }
}
