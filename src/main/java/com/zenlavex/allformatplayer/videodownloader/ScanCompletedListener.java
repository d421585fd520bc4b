package com.zenlavex.allformatplayer.videodownloader;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * The callback of the scan that follows a rename: MediaStore has the row already, so it only logs.
 */
public class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    public static final ScanCompletedListener instance = new ScanCompletedListener();

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("ScanCompletedListener", "scanned " + path + " -> " + uri);
    }
}
