/*
 * Dialog OK handler that dismisses the dialog and then deletes the file of the search screen's
 * entry at selectedIndex.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.DialogInterface;

import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

/**
 * The delete dialog's OK: deletes the video chosen in the menu.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final SearchActivity activity;

    public DeleteConfirmListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The path is looked up at click time, so selectedIndex must still index videoList when OK
        // is pressed.
        activity.deleteVideo(activity.videoList.get(activity.selectedIndex).getSongPath());
    }
}
