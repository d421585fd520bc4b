/*
 * Runnable that runs the search screen's loadVideos on whatever thread executes it.
 */
package com.zenlavex.allformatplayer.videodownloader;

import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

public class VideoLoadTask implements Runnable {
    private final SearchActivity activity;

    public VideoLoadTask(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadVideos();
    }
}
