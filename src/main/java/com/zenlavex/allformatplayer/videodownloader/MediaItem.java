package com.zenlavex.allformatplayer.videodownloader;

/**
 * One row of the video query. Dates are in milliseconds.
 */
public class MediaItem {
    public long id;
    public String path;
    public String name;
    public String album;
    public long duration;
    public long size;
    public long dateAdded;
    public long dateModified;
}
