/*
 * Plays a list of videos in a floating window drawn over other apps, using the URIs from the start
 * intent and the matching metadata read as JSON from shared preferences. onStartCommand builds the
 * overlay and routes the buttons to onClick, and loadCurrentVideo plays the entry at currentIndex
 * from currentPosition. playNext, playPrevious and playNextOnError move the index and skip entries
 * that fail isValidVideo. videoList and videoUriList are read with the same index, so they have to
 * stay aligned. An EventBus subscription can replace the playlist while the service runs, and
 * track changes post a loadFromFloat event that carries the current entry as JSON.
 */
package com.zenlavex.allformatplayer.videodownloader.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlavex.allformatplayer.videodownloader.BaseActivity;
import com.zenlavex.allformatplayer.videodownloader.ControlsHideTask;
import com.zenlavex.allformatplayer.videodownloader.MediaUtils;
import com.zenlavex.allformatplayer.videodownloader.MoveTouchListener;
import com.zenlavex.allformatplayer.videodownloader.R;
import com.zenlavex.allformatplayer.videodownloader.ResizeTouchListener;
import com.zenlavex.allformatplayer.videodownloader.ServiceGestureListener;
import com.zenlavex.allformatplayer.videodownloader.ServiceNotificationBuilder;
import com.zenlavex.allformatplayer.videodownloader.VideoPreparedListener;
import com.zenlavex.allformatplayer.videodownloader.activity.VideoPlayerActivity;
import com.zenlavex.allformatplayer.videodownloader.AppUtils;
import com.zenlavex.allformatplayer.videodownloader.model.MessageEvent;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PopupService extends Service implements View.OnClickListener {

    /**
     * Raw X of the previous touch event seen by onTouchMove. Each move takes its difference from
     * this value as the resize delta.
     */
    public float lastRawX = 0.0F;
    public boolean isActive = true;
    public LinearLayout topControls, centerControls, bottomControls;
    public View overlayView;
    public WindowManager windowManager;
    public ArrayList<Uri> videoUriList = new ArrayList<>();
    public VideoView videoView;
    /**
     * Playback position in milliseconds. loadCurrentVideo seeks to it, pause and close store it, a
     * track change resets it to 0, and progressUpdater refreshes it every second.
     */
    public int currentPosition = 0;
    /**
     * Decides whether the play/pause button pauses or resumes, and whether updateSeekBar schedules
     * or cancels the progress updates.
     */
    public boolean isPlaying = true;
    /**
     * Index into both videoList and videoUriList.
     */
    public int currentIndex = 0;
    public AppCompatSeekBar progressSeekBar;
    public AppCompatTextView songNameText;
    public AppCompatImageView playPauseButton, resizeButton;
    public String directoryId;
    public Runnable progressUpdater;
    public AudioManager audioManager;
    public GestureDetector gestureDetector;

    /**
     * Created again on each loadCurrentVideo call. updateSeekBar posts to it, so loadCurrentVideo
     * has to run first.
     */
    public Handler mainHandler;
    public int whereFrom;
    public Handler serviceHandler;

    public static PopupService serviceInstance;

    /**
     * Placeholder bounds. onStartCommand replaces both: the minimum comes from dimension resources
     * and the maximum from the screen size. onTouchMove clamps to them.
     */
    public Point maxSize = new Point(2000, 4000);
    public Point minSize = new Point(0, 0);
    public WindowManager.LayoutParams overlayLayoutParams;
    /**
     * Filled in place by Display.getSize in onStartCommand. It is final, so the same Point object
     * is kept throughout.
     */
    public final Point screenSize = new Point(0, 0);

    public boolean audioFocusLost = false;
    /**
     * How many entries in a row failed isValidVideo. Once it reaches the list size, no entry can
     * play and the service stops.
     */
    public int skippedEntries = 0;

    /**
     * Pauses on the first focus loss; a gain never pauses. Later changes are ignored while
     * audioFocusLost stays true, until requestAudioFocus takes the focus again. Track changes
     * and completion also set it true, so the focus the video view itself takes on a new track
     * does not pause the popup.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        // Every loss (LOSS, LOSS_TRANSIENT, LOSS_TRANSIENT_CAN_DUCK) is negative.
        if (!audioFocusLost && focusChange < 0) {
            pauseVideo();
            audioFocusLost = true;
        }
    };
    /**
     * Metadata list kept parallel to videoUriList. Names and the paths used for the validity
     * checks come from here, while playback uses the URI list.
     */
    public ArrayList<VideoModel> videoList;

    /**
     * Shows the name of the entry at currentIndex, gives its URI to the video view, seeks to
     * currentPosition and starts. With a null or empty URI list, the service stops itself. The
     * prepared listener is attached before the URI is set, so it is already in place when that URI
     * finishes preparing.
     */
    public final void loadCurrentVideo() {
        if (videoUriList != null && videoUriList.size() > 0) {
            songNameText.setText(videoList.get(currentIndex).getSongName());

            mainHandler = new Handler(Looper.getMainLooper());
            videoView.setOnPreparedListener(new VideoPreparedListener(this));
            videoView.setVideoURI(videoUriList.get(currentIndex));
            videoView.requestFocus();
            videoView.seekTo(currentPosition);
            videoView.start();
            videoView.setOnCompletionListener(mediaPlayer -> {
                // Handle video completion
                audioFocusLost = true;
                // onVideoCompleted decides whether to loop the same track or move on to the next
                // one.
                onVideoCompleted();

            });
        } else stopSelf();
    }

    /**
     * Handles the five overlay buttons by view id: close, open full player, play/pause, previous
     * and next.
     */
    @Override
    public void onClick(View v) {

        /**
         * Handle click events
         */

        if (v.getId() == R.id.ivClose) {
            // Handle close button click
            if (videoList != null && videoList.size() > 0 && videoList.size() > currentIndex) {
                // On close, the current entry and its saved position are stored twice: once with
                // type 0 as the latest play under prefLatestPlay, and once with type 1 through
                // saveVideoModel. The bounds check skips saving when the list is empty or too
                // short for currentIndex.
                VideoModel videoModel = AppUtils.createVideoModel(false);
                videoModel.setSongPath(videoList.get(currentIndex).getSongPath());
                videoModel.setSongName(videoList.get(currentIndex).getSongName());
                videoModel.setSongAlbum(videoList.get(currentIndex).getSongAlbum());
                videoModel.setSongThumb(videoList.get(currentIndex).getSongThumb());
                videoModel.setSongDuration(videoList.get(currentIndex).getSongDuration());
                videoModel.setSongSize(videoList.get(currentIndex).getSongSize());
                videoModel.setDateAdded(videoList.get(currentIndex).getDateAdded());
                videoModel.setDateModified(videoList.get(currentIndex).getDateModified());
                videoModel.setCurrDuration(currentPosition);
                videoModel.setTypeVal(0);
                BaseActivity.saveLatestPlay(getApplicationContext(), "prefLatestPlay", videoModel);


                videoModel.setTypeVal(1);
                BaseActivity.saveVideoModel(getApplicationContext(), videoModel);
            }
            stopSelf();
        } else if (v.getId() == R.id.ivOpenPlayer) {

            // Hands playback to the full-screen player with the path, name, index, position,
            // origin and directory id, then stops the popup. NEW_TASK is required because the
            // activity is started from a service context.
            Intent intent = new Intent(PopupService.this, VideoPlayerActivity.class);
            intent.putExtra("path", videoList.get(currentIndex).getSongPath());
            intent.putExtra("name", videoList.get(currentIndex).getSongName());
            intent.putExtra("position", currentIndex);
            intent.putExtra("seekPosition", currentPosition);
            intent.putExtra("whereFrom", whereFrom);
            intent.putExtra("dirId", directoryId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            stopSelf();

        } else if (v.getId() == R.id.ivPlayPause) {
            // Pausing releases audio focus and stores the position, so a later resume seeks back
            // to the same point.
            if (isPlaying) {
                // Pause the video
                videoView.pause();
                getAudioManager().abandonAudioFocus(audioFocusListener);
                playPauseButton.setImageResource(R.drawable.ic_play);
                currentPosition = videoView.getCurrentPosition();
                isPlaying = false;
                updateSeekBar();
            } else {
                // Before resuming, the full-screen player is paused if it has a player, so the two
                // do not play at once. The popup then takes audio focus and restarts from
                // currentPosition.
                VideoPlayerActivity videoPlayer = VideoPlayerActivity.instance;
                if (videoPlayer.player != null) {
                    if (videoPlayer.playerControls != null) {
                        if (videoPlayer.playerControls.isActive()) {
                            videoPlayer.playerControls.deactivate();
                        }
                    }
                    videoPlayer.player.pause();
                    videoPlayer.getAudioManager().abandonAudioFocus(videoPlayer.audioFocusListener);
                    videoPlayer.playPauseButton.setImageResource(R.drawable.ic_play);
                    videoPlayer.isPlaying = false;
                    videoPlayer.updateSeekBar();
                }
                videoView.seekTo(currentPosition);
                requestAudioFocus();
                videoView.start();
                playPauseButton.setImageResource(R.drawable.ic_pause);
                isPlaying = true;
                updateSeekBar();
            }
        } else if (v.getId() == R.id.ivPrev) {

            playPrevious();
        } else if (v.getId() == R.id.ivNext) {

            playNext();
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-thread handler that runs the delayed controls-hide task.
        serviceHandler = new Handler(Looper.getMainLooper());
        // This static reference points to the running service. onDestroy clears it.
        serviceInstance = this;
        // The isRegistered check prevents a second registration of the same object, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }


    /**
     * Acts only on FloatSongChange events and ignores all other names. Both lists are replaced
     * with fresh copies of the event's lists, and the entry at mPosition plays from the start.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent messageEvent) {

        if (messageEvent.name.equalsIgnoreCase("FloatSongChange")) {
            videoList = new ArrayList<>();
            videoUriList = new ArrayList<>();

            videoList.addAll(messageEvent.videoDataList);
            videoUriList.addAll(messageEvent.videoUriList);
            currentIndex = messageEvent.mPosition;
            // The new track starts from the beginning.
            currentPosition = 0;
            audioFocusLost = true;
            loadCurrentVideo();
        }
    }

    /**
     * Restores the playlist, builds the overlay window and starts playback. START_REDELIVER_INTENT
     * means that if the system kills the service, it is restarted with the same intent, which
     * again carries the URI list and position.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new ServiceNotificationBuilder(this, "com.zenlavex.allformatplayer.videodownloaderNotificationService").build();
            startForeground(10, notification);
            stopForeground(true);
        }
        // The TypeToken gives Gson the generic element type. Without it, the stored JSON would
        // come back as maps instead of VideoModel objects.
        Type type = new TypeToken<List<VideoModel>>() {
        }.getType();
        SharedPreferences prefs = getSharedPreferences("allvideo", Context.MODE_PRIVATE);
        String videoDataListString = prefs.getString("videoDataList", "");
        videoList = new Gson().fromJson(videoDataListString, type);
        videoList.size();
        if (intent != null && intent.getExtras() != null) {
            // Reads the URI list, index, saved position (key seekPositionFloat), origin and
            // directory id. If there are no extras, these fields keep their current values.
            videoUriList = (ArrayList<Uri>) intent.getSerializableExtra("videoUriList");
            currentIndex = intent.getExtras().getInt("position", 0);
            currentPosition = intent.getExtras().getInt("seekPositionFloat", 0);
            whereFrom = intent.getExtras().getInt("whereFrom", 0);
            directoryId = intent.getExtras().getString("dirId");
        }
        // Inflate the overlay layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.layout_service_overlay, null);
        videoView = overlayView.findViewById(R.id.vvVideo);
        progressSeekBar = overlayView.findViewById(R.id.fsSeekbar);
        topControls = overlayView.findViewById(R.id.llTopControls);
        centerControls = overlayView.findViewById(R.id.llCenterControls);
        bottomControls = overlayView.findViewById(R.id.llBottomControls);
        AppCompatImageView close = overlayView.findViewById(R.id.ivClose);
        resizeButton = overlayView.findViewById(R.id.ivResize);
        AppCompatImageView ivOpenPlayer = overlayView.findViewById(R.id.ivOpenPlayer);
        AppCompatImageView ivPrev = overlayView.findViewById(R.id.ivPrev);
        playPauseButton = overlayView.findViewById(R.id.ivPlayPause);
        AppCompatImageView ivNext = overlayView.findViewById(R.id.ivNext);
        songNameText = overlayView.findViewById(R.id.tvSongName);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        close.setOnClickListener(this);
        ivOpenPlayer.setOnClickListener(this);
        ivPrev.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        ivNext.setOnClickListener(this);

        // Initialize GestureDetector
        gestureDetector = new GestureDetector(this, new ServiceGestureListener(this));
        // Schedules ControlsHideTask to run on serviceHandler after 6000 ms.
        serviceHandler.postDelayed(new ControlsHideTask(this), 6000);

        // Playback starts before the window is added. The views it touches already exist because
        // the layout was inflated above.
        loadCurrentVideo();
        int LAYOUT_FLAG;
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        Point sizePoint = new Point(Math.round(getResources().getDimension(R.dimen._180sdp)), Math.round(getResources().getDimension(R.dimen._120sdp)));
        // FLAG_NOT_FOCUSABLE keeps key input going to whatever is behind the popup. The window is
        // anchored top-left and placed 100 by 200 pixels from that corner.
        overlayLayoutParams = new WindowManager.LayoutParams(sizePoint.x, sizePoint.y, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        overlayLayoutParams.gravity = Gravity.TOP | Gravity.START;
        overlayLayoutParams.x = 100;
        overlayLayoutParams.y = 200;
        Display disp = windowManager.getDefaultDisplay();
        disp.getSize(screenSize);
        // Resize bounds: the smallest size comes from the 150sdp by 100sdp dimensions, and the
        // largest is the full screen size read just above.
        minSize = new Point(Math.round(getResources().getDimension(R.dimen._150sdp)), Math.round(getResources().getDimension(R.dimen._100sdp)));
        maxSize = new Point(screenSize.x, screenSize.y);
        windowManager.addView(overlayView, overlayLayoutParams);

        // Set up resize behavior
        resizeButton.setOnTouchListener(new ResizeTouchListener(this));

        overlayView.setOnTouchListener(new MoveTouchListener(this));

        return START_REDELIVER_INTENT;
    }


    /**
     * Advances with wraparound. With 3 entries, index 2 goes to 0 and index 0 goes to 1. Marking
     * focus as lost first keeps the focus the new track takes from pausing it.
     */
    public final void playNext() {
        audioFocusLost = true;
        if (currentIndex < videoUriList.size() - 1) {
            currentIndex++;

        } else {
            currentIndex = 0;
        }
        songNameText.setText(videoList.get(currentIndex).getSongName());
        if (videoView != null && videoView.isPlaying()) videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_pause);
        isPlaying = true;
        currentPosition = 0;

        // Invalid entries are skipped by recursing into playNext, which advances again. When every
        // entry has been skipped, nothing can play and the service stops.
        if (MediaUtils.isValidVideo(this, videoList.get(currentIndex).getSongPath())) {
            skippedEntries = 0;
            loadCurrentVideo();
        } else if (++skippedEntries < videoUriList.size()) playNext();
        else {
            skippedEntries = 0;
            stopSelf();
        }

        // Posts loadFromFloat after 20 ms. The runnable reads currentIndex when it runs, not when
        // it is posted, so it reports the entry the index points to at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new MessageEvent("loadFromFloat", new Gson().toJson(videoList.get(currentIndex))));
            }
        }, 20);

    }

    /**
     * Steps back one entry without wrapping: at index 0 it returns with nothing changed. An index
     * at or past the list end is moved to the last entry. An invalid entry is skipped by
     * recursing, which steps back again. Example with 3 entries: index 1 goes to 0, index 0 stays,
     * and index 5 becomes 2.
     */
    public final void playPrevious() {

        audioFocusLost = true;
        if (currentIndex < videoUriList.size()) {
            if (currentIndex <= 0) {
                return;
            }

            currentIndex--;
            songNameText.setText(videoList.get(currentIndex).getSongName());

            if (videoView != null && videoView.isPlaying()) videoView.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            isPlaying = true;
            currentPosition = 0;
            if (MediaUtils.isValidVideo(this, videoList.get(currentIndex).getSongPath()))
                loadCurrentVideo();
            else playPrevious();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    postLoadFromFloatEvent();
                }
            }, 20);

        } else {
            currentIndex = videoUriList.size() - 1;
            songNameText.setText(videoList.get(currentIndex).getSongName());
            videoView.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            isPlaying = true;
            currentPosition = 0;
            if (MediaUtils.isValidVideo(this, videoList.get(currentIndex).getSongPath()))
                loadCurrentVideo();
            else playPrevious();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    postLoadFromFloatEvent();
                }
            }, 20);
        }

    }

    /**
     * Tells other subscribers which entry the popup is playing, sending it as JSON.
     */
    public void postLoadFromFloatEvent() {
        EventBus.getDefault().post(new MessageEvent("loadFromFloat", new Gson().toJson(videoList.get(currentIndex))));
    }

    /**
     * Fetches the system audio service on first use and returns the cached instance after that.
     */
    public final AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * The loop setting is read from VideoPlayerActivity's static flag. When it is set, the track
     * restarts from 0 and audio focus is taken again; otherwise playNextOnError moves forward.
     * Exceptions are printed and swallowed, so a failure here does not crash the service.
     */
    public void onVideoCompleted() {
        try {
            if (VideoPlayerActivity.isLoopEnabled) {
                currentPosition = 0;
                videoView.seekTo(0);
                requestAudioFocus();
                videoView.start();
                updateSeekBar();
            } else {
                playNextOnError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the seek bar maximum to the video duration. It then either schedules a runnable that
     * copies the position into the seek bar every second, or, when paused, removes every pending
     * message on mainHandler. The seek bar listener is installed again on each call.
     */
    public void updateSeekBar() {
        progressSeekBar.setMax(videoView.getDuration());

        if (isPlaying) {
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    currentPosition = videoView.getCurrentPosition();
                    progressSeekBar.setProgress(currentPosition);
                    mainHandler.postDelayed(this, 1000);
                }
            };
            mainHandler.postDelayed(progressUpdater, 1);
        } else {
            mainHandler.removeCallbacks(progressUpdater);
            mainHandler.removeCallbacksAndMessages(null);
        }

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the video. The runnable's own setProgress calls arrive with
                // fromUser false, so they do not feed back into seekTo.
                if (fromUser) {
                    updateSeekBar();
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar pauses the video but leaves isPlaying unchanged, so releasing
                // it resumes only if playback was on before the drag.
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.ic_play);
                updateSeekBar();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    videoView.start();
                    updateSeekBar();

                }
            }
        });
    }


    public final boolean requestAudioFocus() {
        audioFocusLost = false;
        // audioFocusLost is cleared before the request so the listener reacts to the next loss.
        // The method returns true only when full focus on the music stream is granted.
        int result = getAudioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Moves forward with modulo wraparound: with 4 entries, index 3 becomes 4 % 4 = 0. The URI is
     * set before the validity check, but playback starts only for a valid entry.
     */
    public final void playNextOnError() {
        currentIndex++;
        currentIndex = currentIndex % videoUriList.size();
        videoView.setVideoURI(videoUriList.get(currentIndex));
        songNameText.setText(videoList.get(currentIndex).getSongName());
        currentPosition = 0;
        videoView.seekTo(0);
        if (MediaUtils.isValidVideo(this, videoList.get(currentIndex).getSongPath())) {
            skippedEntries = 0;
            videoView.start();
        } else {
            Toast.makeText(this, getString(R.string.corrupted_video_message), Toast.LENGTH_SHORT).show();
            // An entry that fails isValidVideo shows a toast and moves on to the next one. When
            // every entry has failed, nothing can play and the service stops.
            if (++skippedEntries < videoUriList.size()) playNextOnError();
            else {
                skippedEntries = 0;
                stopSelf();
            }
        }
    }

    /**
     * Resizes the overlay from horizontal drags. Events other than moves only record the X
     * position. Each move adds deltaX to the width and half of it to the height; for example, 400
     * by 300 dragged 40 pixels right becomes 440 by 320. The method always returns true, so it
     * consumes every event.
     */
    public boolean onTouchMove(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_MOVE) {
            lastRawX = event.getRawX();
        } else {
            float deltaX = event.getRawX() - lastRawX;
            lastRawX = event.getRawX();

            int currentWidth = overlayLayoutParams.width;
            // The stored size can be a non-positive constant such as MATCH_PARENT or WRAP_CONTENT,
            // so the measured size is used in that case.
            if (currentWidth <= 0) {
                currentWidth = overlayView.getMeasuredWidth();
            }
            int currentHeight = overlayLayoutParams.height;
            if (currentHeight <= 0) {
                currentHeight = overlayView.getMeasuredHeight();
            }
            float targetWidth = currentWidth + deltaX;
            float targetHeight = currentHeight + deltaX / 2;

            int screenWidth = screenSize.x;
            // A move whose target width reaches or passes the screen width is ignored completely,
            // and the window stays as it was.
            if (screenWidth > targetWidth) {
                int minHeight = minSize.y;
                if (targetHeight < minHeight) {
                    targetHeight = minHeight;
                }

                int maxHeight = maxSize.y;
                if (maxHeight < targetHeight) {
                    targetHeight = maxHeight;
                }

                int screenHeight = screenSize.y;
                if (screenHeight < targetHeight) {
                    targetHeight = screenHeight;
                }

                int minWidth = minSize.x;
                if (targetWidth < minWidth) {
                    targetWidth = minWidth;
                }
                int maxWidth = maxSize.x;
                if (maxWidth < targetWidth) {
                    targetWidth = maxWidth;
                }
                if (screenWidth < targetWidth) {
                    targetWidth = screenWidth;
                }

                // The casts drop fractional pixels from the float targets.
                overlayLayoutParams.height = (int) targetHeight;
                overlayLayoutParams.width = (int) targetWidth;
                windowManager.updateViewLayout(overlayView, overlayLayoutParams);
            }
        }
        return true;

    }

    /**
     * Called by the focus listener on a focus loss. It leaves isPlaying and currentPosition
     * unchanged. The null checks cover a focus change arriving before the views exist.
     */
    public void pauseVideo() {
        if (videoView != null && playPauseButton != null) {
            videoView.pause();
            getAudioManager().abandonAudioFocus(audioFocusListener);
            playPauseButton.setImageResource(R.drawable.ic_play);
        }

    }

    @Override
    public void onDestroy() {
        // Clears the static reference, removes the window, unregisters from EventBus and stops the
        // progress updates. windowManager is set only in onStartCommand, so the cleanup runs only
        // if that method ran.
        super.onDestroy();
        serviceInstance = null;
        if (windowManager != null) {
            windowManager.removeView(overlayView);
            EventBus.getDefault().unregister(this);

            if (mainHandler != null && progressUpdater != null) {
                mainHandler.removeCallbacks(progressUpdater);
                mainHandler.removeCallbacksAndMessages(null);
            }
        }
    }
}
