/*
 * Wraps one view and treats its visibility as the on/off state of the controls.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.View;

/**
 * The full player's control bar.
 */
public class PlayerControls {
    private final View bar;

    public PlayerControls(View bar) {
        this.bar = bar;
    }

    public boolean isActive() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public void activate() {
        bar.setVisibility(View.VISIBLE);
    }

    public void deactivate() {
        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        bar.setVisibility(View.GONE);
    }
}
