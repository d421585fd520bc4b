/*
 * Cancel button of the rename dialog; passes its inflated layout back to the search screen's
 * closeRenameDialog.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.View;

import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

public class RenameCancelListener implements View.OnClickListener {
    private final SearchActivity activity;
    private final View layout;

    public RenameCancelListener(SearchActivity activity, View layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        activity.closeRenameDialog(layout);
    }
}
