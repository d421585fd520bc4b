/*
 * Robolectric tests for the floating popup player and for the full-screen player that hands
 * playback to it. Each test makes three temporary files, the middle one without video metadata. It
 * opens VideoPlayerActivity through BaseActivity.openPlayer, optionally presses the popup button,
 * and starts PopupService from the intent the player sent. The class subscribes to the default
 * EventBus to record MessageEvents, and timed behaviour such as hiding the controls is driven by
 * advancing the paused main looper. The static flag isLoopEnabled is reset in setUp, and one test
 * uses the static VideoPlayerActivity.instance.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.zenlavex.allformatplayer.videodownloader.activity.VideoPlayerActivity;
import com.zenlavex.allformatplayer.videodownloader.model.MessageEvent;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;
import com.zenlavex.allformatplayer.videodownloader.services.PopupService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the shadows for the window manager, VideoView, audio manager and
 * metadata retriever used below.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Filled in setUp in the order a, b, c; openPlayer and the assertions both index into it.
     */
    private final ArrayList<VideoModel> list = new ArrayList<>();
    /**
     * File URIs in the same order as list; the popup intent is expected to carry exactly this
     * list.
     */
    private final ArrayList<Uri> uris = new ArrayList<>();
    /**
     * Kept so tearDown can destroy the service; a test that destroys it itself sets this to null.
     */
    private ServiceController<PopupService> controller;
    /**
     * Every MessageEvent posted on the default bus is appended here in order.
     */
    public final List<MessageEvent> events = new ArrayList<>();

    /**
     * EventBus calls this by reflection, so it has to stay public and annotated.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    /** Three videos; the middle one has no video track, so the popup skips it. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"a", "b", "c"}) {
            File file = tmp.newFile(name + ".mp4");
            // The bytes are never decoded; the file only has to exist, because the next and
            // completion paths skip entries whose file is gone.
            Files.write(file.toPath(), new byte[64]);
            // b gets no METADATA_KEY_HAS_VIDEO entry, so the popup treats index 1 as corrupt and
            // skips it.
            if (!name.equals("b")) {
                ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            }
            VideoModel video = AppUtils.createVideoModel(false);
            video.setSongPath(file.getAbsolutePath());
            video.setSongName(name);
            list.add(video);
            uris.add(Uri.fromFile(file));
        }
        // Overlay permission is granted by default; the first test revokes it briefly to check the
        // redirect to settings.
        ShadowSettings.setCanDrawOverlays(true);
        // This static flag outlives a test, so it is reset here to keep a loop set by one test
        // from changing completion in the next.
        VideoPlayerActivity.isLoopEnabled = false;
        // Registered here and unregistered in tearDown, so no subscription carries over to the
        // next test on the shared default bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Destroying the service runs its teardown; the close test shows that this takes the
        // overlay off the window manager.
        if (controller != null) controller.destroy();
    }

    private void idle(long millis) {
        // Robolectric keeps the main looper paused, so delayed posts such as the control auto-hide
        // run only when time is advanced here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private VideoPlayerActivity openPlayer(int position) {
        // A bare Activity acts as the caller; the intent that openPlayer starts from it is
        // captured and used to build the real player.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.openPlayer(host, position, list, list.get(position), "insideVideos", "");
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private PopupService startPopup(int position, int seekMillis) {
        VideoPlayerActivity player = openPlayer(position);
        // Seeking before the popup button is pressed fixes the position the player sends as
        // seekPositionFloat.
        player.player.seekTo(seekMillis);
        player.findViewById(R.id.ivPopup).performClick();
        // startCommand(0, 1) means flags 0 and start id 1, as for a first start; the service gets
        // the player's intent with its extras.
        controller = Robolectric.buildService(PopupService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // idle(0) runs the work posted during start without moving time, so the auto-hide is still
        // pending (the overlay test places it between 5900 and 6100 ms).
        idle(0);
        return controller.get();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0; x and y are taken relative to
        // the view that receives the event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String playing(PopupService service) {
        // Reads the URI last given to the shadow VideoView, so it shows what setVideoURI got, not
        // what actually played.
        return shadowOf(service.videoView).getVideoURIString();
    }

    private static int icon(android.widget.ImageView view) {
        // Icons are compared by the drawable resource they were created from, which works only for
        // drawables loaded by resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerPlaysTheEntryTogglesAndHandsTheListToThePopup() {
        // Position 2 is c, and the player is expected to load c's file path.
        VideoPlayerActivity player = openPlayer(2);
        assertEquals(list.get(2).getSongPath(), shadowOf(player.player).getVideoPath());
        assertTrue(player.player.isPlaying());
        player.findViewById(R.id.ivPlayPause).performClick();
        assertFalse(player.player.isPlaying());
        assertEquals(R.drawable.ic_play, icon(player.playPauseButton));
        player.findViewById(R.id.ivPlayPause).performClick();
        assertTrue(player.isPlaying);
        player.findViewById(R.id.ivLoop).performClick();
        assertTrue(VideoPlayerActivity.isLoopEnabled);

        // Without overlay permission, the popup button opens the system overlay-permission screen
        // and the player stays open.
        ShadowSettings.setCanDrawOverlays(false);
        player.findViewById(R.id.ivPopup).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(player).getNextStartedActivity().getAction());
        assertFalse(player.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // The 1500 ms seek has to reach the popup intent as seekPositionFloat, together with the
        // URI list and index 2, and the player finishes so only the popup plays.
        player.player.seekTo(1500);
        player.findViewById(R.id.ivPopup).performClick();
        Intent popup = shadowOf(app).getNextStartedService();
        assertEquals(PopupService.class.getName(), popup.getComponent().getClassName());
        assertEquals(uris, popup.getSerializableExtra("videoUriList"));
        assertEquals(2, popup.getIntExtra("position", -1));
        assertEquals(1500, popup.getIntExtra("seekPositionFloat", -1));
        assertTrue(player.isFinishing());
    }

    @Test
    public void popupStartsOverlayPlaysFromPositionAndHidesControls() {
        PopupService service = startPopup(2, 1500);
        ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
        assertTrue(windows.getViews().contains(service.overlayView));
        // The default overlay size is the _180sdp by _120sdp dimensions rounded to whole pixels.
        assertEquals(Math.round(app.getResources().getDimension(R.dimen._180sdp)), service.overlayLayoutParams.width);
        assertEquals(Math.round(app.getResources().getDimension(R.dimen._120sdp)), service.overlayLayoutParams.height);
        assertEquals(uris.get(2).toString(), playing(service));
        assertEquals(1500, service.videoView.getCurrentPosition());
        assertTrue(service.videoView.isPlaying());
        // The service posts foreground notification id 10 and then leaves the foreground state,
        // and the notification channel must still exist.
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("com.zenlavex.allformatplayer.videodownloaderNotificationService"));

        // The controls are still shown at 5900 ms, and all three groups are gone at 6100 ms, so
        // the auto-hide delay falls in that window.
        idle(5900);
        assertEquals(View.VISIBLE, service.centerControls.getVisibility());
        idle(200);
        assertEquals(View.GONE, service.topControls.getVisibility());
        assertEquals(View.GONE, service.centerControls.getVisibility());
        assertEquals(View.GONE, service.bottomControls.getVisibility());
        // A tap (down then up at the same point) shows the controls, and a second tap 400 ms later
        // hides them again, so a tap toggles the controls.
        touch(service.overlayView, MotionEvent.ACTION_DOWN, 5, 10);
        touch(service.overlayView, MotionEvent.ACTION_UP, 5, 10);
        assertEquals(View.VISIBLE, service.bottomControls.getVisibility());
        idle(400);
        touch(service.overlayView, MotionEvent.ACTION_DOWN, 5, 10);
        touch(service.overlayView, MotionEvent.ACTION_UP, 5, 10);
        assertEquals(View.GONE, service.bottomControls.getVisibility());
    }

    @Test
    public void playPausePausesThePopupAndResumesItOverTheFullPlayer() {
        PopupService service = startPopup(0, 0);
        VideoPlayerActivity player = VideoPlayerActivity.instance;
        // Pausing stores the video's position, 4000 here, in currentPosition.
        service.videoView.seekTo(4000);
        service.playPauseButton.performClick();
        assertFalse(service.videoView.isPlaying());
        assertEquals(4000, service.currentPosition);
        assertEquals(R.drawable.ic_play, icon(service.playPauseButton));

        // The full player is restarted while the popup is paused; resuming the popup must stop it,
        // clear its isPlaying flag and deactivate its controls so that only one of them plays.
        player.startPlayer();
        // Seeking the view to 0 first shows that the popup resumes from the saved 4000 and not
        // from the view's own position.
        service.videoView.seekTo(0);
        service.playPauseButton.performClick();
        assertFalse(player.player.isPlaying());
        assertFalse(player.isPlaying);
        assertFalse(player.playerControls.isActive());
        assertTrue(service.videoView.isPlaying());
        assertEquals(4000, service.videoView.getCurrentPosition());
        assertEquals(R.drawable.ic_pause, icon(service.playPauseButton));
    }

    @Test
    public void nextWrapsAndSkipsInvalidPreviousStopsAtStartAndPostsTheEntry() {
        PopupService service = startPopup(0, 0);
        // From index 0, next skips b, which has no video track, and lands on 2; one more next
        // wraps round to 0.
        service.overlayView.findViewById(R.id.ivNext).performClick();
        assertEquals(2, service.currentIndex);
        assertEquals(uris.get(2).toString(), playing(service));
        // The loadFromFloat event arrives only after a short delay, hence the 20 ms; its message
        // is the new entry as Gson JSON.
        idle(20);
        MessageEvent last = events.get(events.size() - 1);
        assertEquals("loadFromFloat", last.name);
        assertEquals(list.get(2).getSongPath(), new Gson().fromJson(last.message, VideoModel.class).getSongPath());
        service.overlayView.findViewById(R.id.ivNext).performClick();
        assertEquals(0, service.currentIndex);

        // At index 0, previous stays at 0 and does not wrap.
        service.overlayView.findViewById(R.id.ivPrev).performClick();
        assertEquals(0, service.currentIndex);
        // From 2, previous skips b and reaches 0; from 7, beyond the end, it walks down to the
        // last valid entry, 2.
        service.currentIndex = 2;
        service.overlayView.findViewById(R.id.ivPrev).performClick();
        assertEquals(0, service.currentIndex);
        service.currentIndex = 7;
        service.overlayView.findViewById(R.id.ivPrev).performClick();
        assertEquals(2, service.currentIndex);
        assertEquals(uris.get(2).toString(), playing(service));

        // Once all three files are deleted, no entry can play, and next stops the service.
        for (VideoModel video : list) new File(video.getSongPath()).delete();
        service.overlayView.findViewById(R.id.ivNext).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void closeSavesLatestPlayAndRecentEntryAndRemovesTheOverlay() {
        // older has c's path, so closing must replace it: the recent list ends with two entries, c
        // first with typeVal 1, then a.
        VideoModel older = AppUtils.createVideoModel(false);
        older.setSongPath(list.get(2).getSongPath());
        BaseActivity.saveVideoList(app, "prefRecentVideoList", new ArrayList<>(List.of(list.get(0), older)));
        PopupService service = startPopup(2, 3000);
        service.overlayView.findViewById(R.id.ivClose).performClick();

        // Close saves the popup's entry as the latest play, with its 3000 ms position and typeVal
        // 0.
        VideoModel latest = BaseActivity.getLatestPlay(app, "prefLatestPlay");
        assertEquals(list.get(2).getSongPath(), latest.getSongPath());
        assertEquals(3000, latest.getCurrDuration());
        assertEquals(0, latest.getTypeVal());
        ArrayList<VideoModel> recent = BaseActivity.loadVideoList(app, "prefRecentVideoList");
        assertEquals(2, recent.size());
        assertEquals(list.get(2).getSongPath(), recent.get(0).getSongPath());
        assertEquals(1, recent.get(0).getTypeVal());
        assertEquals(list.get(0).getSongPath(), recent.get(1).getSongPath());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Set to null so tearDown does not destroy the service a second time; after destroy the
        // overlay is no longer attached.
        controller.destroy();
        controller = null;
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.overlayView));
    }

    @Test
    public void openPlayerContinuesTheSameEntryAndPositionInThePlayer() {
        PopupService service = startPopup(2, 2500);
        // Open-player starts VideoPlayerActivity and stops the popup; a player built from the sent
        // intent must resume c at 2500 ms.
        service.overlayView.findViewById(R.id.ivOpenPlayer).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
        assertEquals(list.get(2).getSongPath(), shadowOf(player.player).getVideoPath());
        assertEquals(2500, player.player.getCurrentPosition());
    }

    @Test
    public void dragMovesTheWindowAndResizeStaysWithinBounds() {
        PopupService service = startPopup(0, 0);
        // A drag of (30, 50) moves the window to (130, 250), so the popup starts at x 100, y 200.
        touch(service.overlayView, MotionEvent.ACTION_DOWN, 5, 10);
        touch(service.overlayView, MotionEvent.ACTION_MOVE, 35, 60);
        assertEquals(130, service.overlayLayoutParams.x);
        assertEquals(250, service.overlayLayoutParams.y);

        int width = service.overlayLayoutParams.width, height = service.overlayLayoutParams.height;
        // A 40 px move to the right on the resize handle adds 40 to the width and 20 to the
        // height.
        touch(service.resizeButton, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.resizeButton, MotionEvent.ACTION_MOVE, 40, 0);
        assertEquals(width + 40, service.overlayLayoutParams.width);
        assertEquals(height + 20, service.overlayLayoutParams.height);

        // A move that would make the width larger than the screen is ignored, and the size stays
        // as it was.
        touch(service.resizeButton, MotionEvent.ACTION_MOVE, 40 + service.screenSize.x, 0);
        assertEquals(width + 40, service.overlayLayoutParams.width);
        // A large negative move sets both sides to minSize.
        touch(service.resizeButton, MotionEvent.ACTION_MOVE, -2000, 0);
        assertEquals(service.minSize.x, service.overlayLayoutParams.width);
        assertEquals(service.minSize.y, service.overlayLayoutParams.height);
        // The height is forced above the screen here, and the next move brings it back to
        // screenSize.y.
        service.overlayLayoutParams.height = service.screenSize.y + 500;
        touch(service.resizeButton, MotionEvent.ACTION_MOVE, -1999, 0);
        assertEquals(service.screenSize.y, service.overlayLayoutParams.height);
    }

    @Test
    public void seekAndCompletionLoopOrMoveOnSkippingCorruptEntries() {
        PopupService service = startPopup(0, 0);
        // Calling onPrepared by hand makes the service request audio focus with its own listener.
        shadowOf(service.videoView).getOnPreparedListener().onPrepared(null);
        assertSame(service.audioFocusListener, shadowOf(service.getAudioManager()).getLastAudioFocusRequest().listener);
        // A seek-bar change made by the user (fromUser true) seeks the video to the progress
        // value, 5000 ms here.
        shadowOf(service.progressSeekBar).getOnSeekBarChangeListener().onProgressChanged(service.progressSeekBar, 5000, true);
        assertEquals(5000, service.videoView.getCurrentPosition());

        // With looping on, completion restarts the same entry from 0.
        VideoPlayerActivity.isLoopEnabled = true;
        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(0, service.currentIndex);
        assertEquals(0, service.videoView.getCurrentPosition());
        assertTrue(service.videoView.isPlaying());

        // With looping off, completion at 0 skips b, shows the corrupted-video toast and plays c;
        // completion at c wraps back to 0.
        VideoPlayerActivity.isLoopEnabled = false;
        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(2, service.currentIndex);
        assertEquals(app.getString(R.string.corrupted_video_message), ShadowToast.getTextOfLatestToast());
        assertEquals(uris.get(2).toString(), playing(service));
        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(0, service.currentIndex);

        // Once no file exists, completion stops the service.
        for (VideoModel video : list) new File(video.getSongPath()).delete();
        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void songChangeEventReplacesThePlaylistAndFocusLossPausesOncePerFocusTaken() {
        PopupService service = startPopup(0, 1500);
        // FloatSongChange swaps the playlist for b and c; mPosition 1 is c in the new list, and
        // playback starts at 0 instead of the earlier 1500.
        MessageEvent change = new MessageEvent("FloatSongChange", "");
        change.videoDataList = new ArrayList<>(list.subList(1, 3));
        change.videoUriList = new ArrayList<>(uris.subList(1, 3));
        change.mPosition = 1;
        EventBus.getDefault().post(change);
        assertEquals(uris.get(2).toString(), playing(service));
        assertEquals(0, service.videoView.getCurrentPosition());
        assertEquals(2, service.videoList.size());

        // Each focus request allows one pause: a transient loss pauses and shows the play icon,
        // and a later loss with no new request leaves playback running.
        service.requestAudioFocus();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.getAudioManager()).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.videoView.isPlaying());
        assertEquals(R.drawable.ic_play, icon(service.playPauseButton));
        service.videoView.start();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.videoView.isPlaying());

        // onPrepared requests focus again, so after the gain the next loss pauses once more.
        shadowOf(service.videoView).getOnPreparedListener().onPrepared(null);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.videoView.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.videoView.isPlaying());
    }
}
