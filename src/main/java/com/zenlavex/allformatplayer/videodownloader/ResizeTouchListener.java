/*
 * Passes every touch on the resize handle to the popup service's onTouchMove, whose return value
 * decides whether the event is consumed.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.MotionEvent;
import android.view.View;

import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

public class ResizeTouchListener implements View.OnTouchListener {
    private final PopupService service;

    public ResizeTouchListener(PopupService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return service.onTouchMove(event);
    }
}
