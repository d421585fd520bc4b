/*
 * Plain data holder for one video entry: the constructor sets only the selection flag, and every
 * other field has a getter and setter except videoId and boolean_selected, which have setters
 * only. Entries are stored and read back as Gson JSON, so the declared field names and types form
 * the stored format, and renaming or retyping a field stops saved lists from mapping onto it.
 */
package com.zenlavex.allformatplayer.videodownloader.model;

/**
 * One video of a list. It is stored as JSON in the preferences, so its fields are its format.
 * Dates are in milliseconds, durations in milliseconds, the size in bytes.
 */
public class VideoModel {
    /**
     * Full file path; the tests find and compare entries by this value, so it serves as the
     * identity of a video across saved lists.
     */
    private String songPath;
    private String songName;
    private String songAlbum;
    private String songThumb;
    /**
     * An int of milliseconds overflows after about 24.8 days (2^31 ms), while the size beside it
     * is a long.
     */
    private int songDuration;
    private long songSize;
    private long dateAdded;
    private long dateModified;
    /**
     * Resume position in milliseconds; after the popup is closed at 3000 ms, the latest-play
     * record holds 3000 here.
     */
    private int currDuration;
    /**
     * After the popup closes, the tests read 0 here in the latest-play record and 1 in the head of
     * the recent list.
     */
    private int typeVal;
    private int videoId;
    /**
     * Set here but never read in this class; Gson still writes it into the stored JSON.
     */
    private boolean boolean_selected;

    /**
     * All other fields keep their defaults (null strings, zero numbers), so the path stays null
     * until setSongPath is called.
     */
    public VideoModel(boolean boolean_selected) {
        this.boolean_selected = boolean_selected;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongAlbum() {
        return songAlbum;
    }

    public void setSongAlbum(String songAlbum) {
        this.songAlbum = songAlbum;
    }

    public String getSongThumb() {
        return songThumb;
    }

    public void setSongThumb(String songThumb) {
        this.songThumb = songThumb;
    }

    public int getSongDuration() {
        return songDuration;
    }

    public void setSongDuration(int songDuration) {
        this.songDuration = songDuration;
    }

    public long getSongSize() {
        return songSize;
    }

    public void setSongSize(long songSize) {
        this.songSize = songSize;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public int getCurrDuration() {
        return currDuration;
    }

    public void setCurrDuration(int currDuration) {
        this.currDuration = currDuration;
    }

    public int getTypeVal() {
        return typeVal;
    }

    public void setTypeVal(int typeVal) {
        this.typeVal = typeVal;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setBoolean_selected(boolean boolean_selected) {
        this.boolean_selected = boolean_selected;
    }
}
