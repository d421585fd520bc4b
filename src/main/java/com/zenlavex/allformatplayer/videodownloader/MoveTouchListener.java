/*
 * Drags the floating player window by adding the finger's travel to the layout params saved at
 * touch-down and pushing them to the window manager.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.view.MotionEvent;
import android.view.View;

import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

/**
 * Drags the popup window with the finger; every event also goes to the gesture detector.
 */
public class MoveTouchListener implements View.OnTouchListener {
    private final PopupService service;
    /**
     * Window position and raw finger point saved at ACTION_DOWN; every move is measured from
     * these, not from the last move.
     */
    private int startX, startY;
    private float touchX, touchY;

    public MoveTouchListener(PopupService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fed first, so taps still reach ServiceGestureListener even though this listener consumes
        // every event.
        service.gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = service.overlayLayoutParams.x;
                startY = service.overlayLayoutParams.y;
                touchX = event.getRawX();
                touchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used since the view itself moves: window at 100, down
                // at 300, finger now at 340 gives x 140.
                service.overlayLayoutParams.x = startX + Math.round(event.getRawX() - touchX);
                service.overlayLayoutParams.y = startY + Math.round(event.getRawY() - touchY);
                service.windowManager.updateViewLayout(service.overlayView, service.overlayLayoutParams);
                break;
        }
        // Always true; otherwise no MOVE events would follow the DOWN.
        return true;
    }
}
