/*
 * Plays one entry of a stored playlist in a VideoView, with play/pause, loop and a control bar
 * toggled by tapping the video, and can hand playback to the popup service. onCreate reads the
 * list and start index, seeks, then starts. startPlayer and pausePlayer keep audio focus, the
 * button icon, isPlaying and the seek-bar refresh loop in step.
 */
package com.zenlavex.allformatplayer.videodownloader.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlavex.allformatplayer.videodownloader.BaseActivity;
import com.zenlavex.allformatplayer.videodownloader.PlayerControls;
import com.zenlavex.allformatplayer.videodownloader.R;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;
import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

import java.io.File;
import java.util.ArrayList;

/**
 * The full-screen player. It plays the list saved under "videoDataList" in the "allvideo"
 * preferences, from extra "position" at extra "seekPosition" milliseconds, and hands it on to the
 * popup player.
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Where the playback was started from, set by the caller before it opens this screen.
     */
    public static int playSource = 0;
    /**
     * The latest player created; the popup pauses it before it resumes itself.
     */
    public static VideoPlayerActivity instance;
    /**
     * Static, so the loop choice carries over to later player screens in the same process.
     */
    public static boolean isLoopEnabled = false;

    public VideoView player;
    public PlayerControls playerControls;
    public AppCompatImageView playPauseButton;
    private AppCompatImageView loopButton;
    private AppCompatSeekBar seekBar;
    /**
     * The single record of play state: the click toggle, the focus listener and the seek-bar loop
     * all read it.
     */
    public boolean isPlaying = false;
    private ArrayList<VideoModel> videoList;
    private int position;
    private AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One stored Runnable, so removeCallbacks cancels exactly the pending update.
     */
    private final Runnable progressUpdater = this::updateSeekBar;

    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        // Negative codes are the loss kinds (loss, transient loss, loss with ducking); any of them
        // pauses, and regaining focus does not resume.
        if (focusChange < 0 && isPlaying) {
            pausePlayer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_video_player);
        player = findViewById(R.id.vvPlayer);
        playerControls = new PlayerControls(findViewById(R.id.llControls));
        playPauseButton = findViewById(R.id.ivPlayPause);
        loopButton = findViewById(R.id.ivLoop);
        seekBar = findViewById(R.id.sbPlayer);
        player.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        findViewById(R.id.ivPopup).setOnClickListener(this);
        // Shows the static loop flag as an earlier screen may have left it.
        loopButton.setAlpha(isLoopEnabled ? 1f : 0.4f);

        // Relies on the caller, such as BaseActivity.openPlayer, having saved the list first;
        // position must be a valid index into it.
        videoList = new Gson().fromJson(getSharedPreferences("allvideo", Context.MODE_PRIVATE).getString("videoDataList", "[]"),
                new TypeToken<ArrayList<VideoModel>>() {
                }.getType());
        position = getIntent().getIntExtra("position", 0);
        player.setVideoPath(videoList.get(position).getSongPath());
        // The seek is set before start; the default 0 plays from the beginning.
        player.seekTo(getIntent().getIntExtra("seekPosition", 0));
        // Loop restarts the same entry, not the next one in the list.
        player.setOnCompletionListener(mediaPlayer -> {
            if (isLoopEnabled) {
                player.seekTo(0);
                player.start();
            }
        });
        startPlayer();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivPlayPause) {
            if (isPlaying) {
                pausePlayer();
            } else {
                startPlayer();
            }
        } else if (id == R.id.ivLoop) {
            isLoopEnabled = !isLoopEnabled;
            loopButton.setAlpha(isLoopEnabled ? 1f : 0.4f);
        } else if (id == R.id.ivPopup) {
            openPopup();
        } else if (id == R.id.vvPlayer) {
            // Tapping the video shows the control bar if hidden and hides it if shown.
            if (playerControls.isActive()) {
                playerControls.deactivate();
            } else {
                playerControls.activate();
            }
        }
    }

    public void startPlayer() {
        // Focus is requested on each start and released on each pause, so the listener only reacts
        // to losses while playing.
        getAudioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        playPauseButton.setImageResource(R.drawable.ic_pause);
        isPlaying = true;
        // Runs after isPlaying is set, so the once-a-second refresh is scheduled.
        updateSeekBar();
    }

    public void pausePlayer() {
        player.pause();
        getAudioManager().abandonAudioFocus(audioFocusListener);
        playPauseButton.setImageResource(R.drawable.ic_play);
        isPlaying = false;
        // Runs after isPlaying is cleared, so it draws the paused position once and schedules
        // nothing.
        updateSeekBar();
    }

    /**
     * Without the overlay permission its settings screen opens; with it the popup takes over the
     * list at the same entry and position, and this screen closes.
     */
    public void openPopup() {
        // Returns without starting the popup; the button must be pressed again once the permission
        // is granted.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        ArrayList<Uri> videoUriList = new ArrayList<>();
        for (VideoModel video : videoList) {
            // Paths become file URIs in the same order, so position still points at the current
            // entry.
            videoUriList.add(Uri.fromFile(new File(video.getSongPath())));
        }
        Intent intent = new Intent(this, PopupService.class);
        intent.putExtra("videoUriList", videoUriList);
        intent.putExtra("position", position);
        // The current time in milliseconds, so the popup resumes where this screen stood.
        intent.putExtra("seekPositionFloat", player.getCurrentPosition());
        intent.putExtra("whereFrom", getIntent().getIntExtra("whereFrom", 0));
        intent.putExtra("dirId", getIntent().getStringExtra("dirId"));
        // Paused first, releasing audio focus, so the two players never play at once; finish then
        // closes this screen.
        pausePlayer();
        startService(intent);
        finish();
    }

    public final AudioManager getAudioManager() {
        // Fetched once on first use and reused afterwards.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Shows the position on the seek bar, once a second while playing.
     */
    public void updateSeekBar() {
        // Max is set on every tick because VideoView reports -1 for the duration until the video
        // is prepared.
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getCurrentPosition());
        // Removing first keeps at most one update pending, however often this is called.
        handler.removeCallbacks(progressUpdater);
        if (isPlaying) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending update so it never runs after the screen is destroyed.
        handler.removeCallbacks(progressUpdater);
    }
}
