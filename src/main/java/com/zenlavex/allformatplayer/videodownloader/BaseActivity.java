/*
 * Static helpers shared by the screens: Gson-backed JSON storage of video lists and single videos
 * in private preferences, a most-recent-first history keyed by path, text formatting for
 * durations, sizes and dates, and the launch of the full player. openPlayer must write the
 * playlist before it starts the player, because the player reads that list back from preferences
 * in its onCreate.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlavex.allformatplayer.videodownloader.activity.VideoPlayerActivity;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The screens' base. Lists and single videos are kept as JSON in the "VideoPlayerPrefs"
 * preferences; the playlist handed to the players is kept under "videoDataList" in "allvideo".
 */
public class BaseActivity extends AppCompatActivity {

    public ArrayList<VideoModel> recentVideos;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("VideoPlayerPrefs", Context.MODE_PRIVATE);
    }

    public static ArrayList<VideoModel> loadVideoList(Context context, String key) {
        // A missing key falls back to "[]" and gives an empty list; the null check covers stored
        // JSON that parses to null.
        ArrayList<VideoModel> list = new Gson().fromJson(getPrefs(context).getString(key, "[]"), new TypeToken<ArrayList<VideoModel>>() {
        }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static void saveVideoList(Context context, String key, ArrayList<VideoModel> list) {
        getPrefs(context).edit().putString(key, new Gson().toJson(list)).apply();
    }

    public static VideoModel getLatestPlay(Context context, String key) {
        // When nothing is stored under key, the default null reaches Gson and the result is null,
        // so callers must handle null.
        return new Gson().fromJson(getPrefs(context).getString(key, null), VideoModel.class);
    }

    public static void removeLatestPlay(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    public static void saveLatestPlay(Context context, String key, VideoModel model) {
        getPrefs(context).edit().putString(key, new Gson().toJson(model)).apply();
    }

    /**
     * Puts the model first in the recent list; an older entry of the same path is dropped.
     */
    public static void saveVideoModel(Context context, VideoModel model) {
        ArrayList<VideoModel> recent = loadVideoList(context, "prefRecentVideoList");
        // Walks backwards so that removing index i does not shift entries still to be checked;
        // every match is removed, not only the first, and case is ignored, so "/a/B.mp4" and
        // "/a/b.mp4" count as one video.
        for (int i = recent.size() - 1; i >= 0; i--) {
            if (recent.get(i).getSongPath().equalsIgnoreCase(model.getSongPath())) {
                recent.remove(i);
            }
        }
        // Newest goes first; the list has no length cap here.
        recent.add(0, model);
        saveVideoList(context, "prefRecentVideoList", recent);
    }

    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // From one hour up, hours are unpadded: 3,725,000 ms is 3725 s, which gives 1:02:05.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour minutes stay below 60: 125,000 ms gives 02:05, and leftover milliseconds
        // are dropped, so 999 ms shows 00:00.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSize(long bytes) {
        // Below 1 KiB the raw count is shown, e.g. 512 B.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB: 5,242,880 bytes is
        // 5120.0 KB, then 5.00 MB; beyond TB the number simply grows.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    public static String formatDate(long millis, String pattern) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * Hands the list to the player through the "allvideo" preferences and opens it at position.
     */
    public static void openPlayer(Context context, int position, ArrayList<VideoModel> list, VideoModel model, String whereFrom, String dirId) {
        // apply() updates the in-memory preferences at once, so the player's read in onCreate sees
        // this list even before the disk write ends.
        context.getSharedPreferences("allvideo", Context.MODE_PRIVATE).edit()
                .putString("videoDataList", new Gson().toJson(list)).apply();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("path", model.getSongPath());
        intent.putExtra("name", model.getSongName());
        // position indexes list itself; the player calls get(position) on the list stored above.
        intent.putExtra("position", position);
        intent.putExtra("whereFrom", whereFrom);
        intent.putExtra("dirId", dirId);
        context.startActivity(intent);
    }
}
