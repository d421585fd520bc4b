/*
 * Stateless dialog button handler that only dismisses, shared through one static instance.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.DialogInterface;

public class DismissCancelListener implements DialogInterface.OnClickListener {
    public static final DismissCancelListener instance = new DismissCancelListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
