package com.zenlavex.allformatplayer.videodownloader.model;

import android.net.Uri;

import java.util.ArrayList;

/**
 * The event posted on the bus. name tells the subscribers what happened and message carries its
 * value; the lists and mPosition are set only for "FloatSongChange".
 */
public class MessageEvent {
    public String name;
    public String message;
    public ArrayList<VideoModel> videoDataList;
    public ArrayList<Uri> videoUriList;
    public int mPosition;

    public MessageEvent(String name, String message) {
        this.name = name;
        this.message = message;
    }
}
