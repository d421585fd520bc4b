/*
 * Click handler that only closes the dialog it was given.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * The details dialog's OK: closes it.
 */
public class DetailsOkListener implements View.OnClickListener {
    private final Dialog dialog;

    /**
     * The activity argument is not kept; only the dialog is stored.
     */
    public DetailsOkListener(Activity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
