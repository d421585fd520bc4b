/*
 * Toggles the popup's controls on tap, using the service's isActive flag as the single record of
 * whether they are shown.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

/**
 * A tap on the popup hides its controls when they show, else shows them.
 */
public class ServiceGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final PopupService service;

    public ServiceGestureListener(PopupService service) {
        this.service = service;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (service.isActive) {
            // Reuses the hide task so hiding touches the same three rows and clears the same flag.
            new ControlsHideTask(service).run();
        } else {
            service.topControls.setVisibility(View.VISIBLE);
            service.centerControls.setVisibility(View.VISIBLE);
            service.bottomControls.setVisibility(View.VISIBLE);
            service.isActive = true;
        }
        // True marks the tap as handled.
        return true;
    }
}
