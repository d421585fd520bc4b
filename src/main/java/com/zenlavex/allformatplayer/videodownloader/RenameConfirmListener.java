/*
 * Confirm button of the rename dialog: forwards the layout, the file to rename and the name field
 * to the search screen's renameFile, which does the work.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

import java.io.File;

public class RenameConfirmListener implements View.OnClickListener {
    private final SearchActivity activity;
    private final View layout;
    private final File file;
    private final TextInputEditText field;

    public RenameConfirmListener(SearchActivity activity, View layout, File file, TextInputEditText field) {
        this.activity = activity;
        this.layout = layout;
        this.file = file;
        this.field = field;
    }

    @Override
    public void onClick(View v) {
        // The field is passed rather than its text, so the new name is read when the button is
        // pressed.
        activity.renameFile(layout, file, field);
    }
}
