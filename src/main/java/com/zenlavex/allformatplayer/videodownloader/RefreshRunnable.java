package com.zenlavex.allformatplayer.videodownloader;

import com.zenlavex.allformatplayer.videodownloader.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the screens that list videos to load them again, after a rename or delete.
 */
public class RefreshRunnable implements Runnable {
    public static final RefreshRunnable instance = new RefreshRunnable();

    @Override
    public void run() {
        EventBus.getDefault().post(new MessageEvent("refreshVideoList", "1"));
    }
}
