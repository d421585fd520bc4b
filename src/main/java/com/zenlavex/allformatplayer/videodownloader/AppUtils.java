package com.zenlavex.allformatplayer.videodownloader;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;

public class AppUtils {

    public static VideoModel createVideoModel(boolean selected) {
        return new VideoModel(selected);
    }

    /**
     * Fills the path and format of the details layout, then creates and shows its dialog.
     */
    public static AlertDialog createDetailsDialog(AppCompatTextView tvPath, String path, AppCompatTextView tvFormat, String lblFormat, AlertDialog.Builder builder) {
        tvPath.setText(path);
        tvFormat.setText(lblFormat);
        AlertDialog details = builder.create();
        details.show();
        return details;
    }
}
