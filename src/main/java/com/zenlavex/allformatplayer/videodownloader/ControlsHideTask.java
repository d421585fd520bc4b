/*
 * Runnable that hides the popup service's top, center and bottom control rows and clears its
 * isActive flag, so the next tap in ServiceGestureListener shows them again.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.View;

import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

/**
 * Hides the popup's three control rows.
 */
public class ControlsHideTask implements Runnable {
    private final PopupService service;

    public ControlsHideTask(PopupService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.topControls.setVisibility(View.GONE);
        service.centerControls.setVisibility(View.GONE);
        service.bottomControls.setVisibility(View.GONE);
        service.isActive = false;
    }
}
