package com.zenlavex.allformatplayer.videodownloader;

import android.media.MediaPlayer;

import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

/**
 * Once the popup's video is prepared: takes the audio focus and starts the seek bar.
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    private final PopupService service;

    public VideoPreparedListener(PopupService service) {
        this.service = service;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        service.requestAudioFocus();
        service.updateSeekBar();
    }
}
