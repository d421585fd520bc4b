/*
 * The column set VideoRepository.query reads by name; each column listed must stay, or its
 * getColumnIndexOrThrow call fails.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.provider.MediaStore;

public class MediaColumns {
    public static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED
    };
}
