package com.zenlavex.allformatplayer.videodownloader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaUtils {

    /**
     * Rows with content: an empty file is no video.
     */
    public static String getVideoSelection(Context context) {
        return MediaStore.Video.Media.SIZE + " > 0";
    }

    /**
     * The content URI of the video row whose file is path, or null when MediaStore has none.
     */
    public static Uri getMediaUri(String path, Context context) {
        Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(base, new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(base, cursor.getLong(0));
            }
        }
        return null;
    }

    /**
     * True when the file exists and the decoder reads a video track from it.
     */
    public static boolean isValidVideo(Context context, String path) {
        if (path == null || !new File(path).exists()) {
            return false;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        } catch (Exception e) {
            return false;
        }
    }
}
