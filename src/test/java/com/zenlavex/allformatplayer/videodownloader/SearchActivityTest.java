/*
 * Robolectric tests for the video search screen. Each test writes three videos under a temporary
 * external storage root and registers them with the media content provider. SearchActivity is then
 * launched and driven through its search field, row taps and each row's popup menu (play, rename,
 * delete, share, details). Filtering finishes off the main thread, so searches poll
 * VideoListAdapter.videos while idling the looper. Rename and delete wait on an IntentSender
 * request whose result the test sends back with callOnActivityResult, and captured MessageEvents
 * show whether going back posts a refresh.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;
import com.zenlavex.allformatplayer.videodownloader.activity.VideoPlayerActivity;
import com.zenlavex.allformatplayer.videodownloader.model.MessageEvent;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the shadows for dialogs, popup menus, toasts and the metadata
 * retriever used below.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * The Movies folder under storage/emulated/0 inside the temporary root; the last test expects
     * rename and delete to be offered only for paths under storage/emulated.
     */
    private File dir;
    /**
     * Kept so each relaunch and tearDown can destroy the previous activity first.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;
    public final List<MessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // With external storage at the temporary root, paths such as storage/emulated/0/Movies
        // resolve inside it.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        dir = new File(tmp.getRoot(), "storage/emulated/0/Movies");
        // The names without extension (Holiday, Birthday, Cat clip) are the song names the tests
        // search for and tap.
        video(dir, "Holiday.mp4");
        video(dir, "Birthday.mp4");
        video(dir, "Cat clip.mp4");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.destroy();
    }

    private File video(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        // 2048 bytes is what the details dialog shows as 2.00 KB.
        Files.write(file.toPath(), new byte[2048]);
        // Adds the file as a row in the media provider, so the activity's query finds it.
        MediaStoreProvider.addFile(app, file);
        return file;
    }

    private void launch() {
        // The previous activity is destroyed before a new one is built, and each launch reads
        // preferences and the provider again.
        if (controller != null) controller.destroy();
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = controller.get();
        // idle(0) lets the first list load, posted on the main looper, finish.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Filtering runs on a worker thread and publishes on the main looper. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with a 10 ms sleep, about 2 seconds, and idles the main looper
        // each round so results posted from the worker are applied; the final assert fails on
        // timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void search(String text, int matches) throws InterruptedException {
        activity.searchEdit.setText(text);
        // VideoListAdapter.videos is static, so this reads the filtered list of whichever adapter
        // set it last.
        await(() -> VideoListAdapter.videos.size() == matches);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // activity.videoList is the full, unfiltered list, unlike VideoListAdapter.videos.
        for (VideoModel video : activity.videoList) names.add(video.getSongName());
        return names;
    }

    private View row(String name) {
        // A measure and layout pass in a 2000 px tall area gives these few rows view holders,
        // which findViewHolderForAdapterPosition needs.
        activity.videosRecycler.measure(0, 0);
        activity.videosRecycler.layout(0, 0, 320, 2000);
        for (int i = 0; i < VideoListAdapter.videos.size(); i++) {
            if (VideoListAdapter.videos.get(i).getSongName().equals(name)) {
                return activity.videosRecycler.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Fails, naming the row, when no filtered entry has that name.
        throw new AssertionError(name);
    }

    private void menu(String name, int action) {
        row(name).findViewById(R.id.ivMore).performClick();
        // Runs the menu item on the latest popup menu, which the click just opened.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0);
        idle(0);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void renameTo(String current, String name) {
        menu(current, R.id.actionRename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etRename)).setText(name);
        dialog.findViewById(R.id.btnRename).performClick();
        // Advances 60 ms until the rename reaches its IntentSender request (code 20000), answers
        // that request with RESULT_OK, then advances 120 ms for the file rename and the list
        // update.
        idle(60);
        assertEquals(20000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(20000, Activity.RESULT_OK, null);
        idle(120);
    }

    @Test
    public void opensTheVideosAsListGridOrSpacedListAndNoDataWithout() {
        launch();
        assertEquals(3, activity.videosRecycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.videosRecycler.getVisibility());
        assertFalse(activity.videosRecycler.getLayoutManager() instanceof GridLayoutManager);

        // With the key unset the list is linear, 1 gives a grid, and 2 gives a list with one item
        // decoration; commit writes at once, so the next launch reads the new value.
        app.getSharedPreferences("VideoPlayerPrefs", 0).edit().putInt("prefViewAs", 1).commit();
        launch();
        assertTrue(activity.videosRecycler.getLayoutManager() instanceof GridLayoutManager);
        app.getSharedPreferences("VideoPlayerPrefs", 0).edit().putInt("prefViewAs", 2).commit();
        launch();
        assertEquals(1, activity.videosRecycler.getItemDecorationCount());

        // Once the provider is emptied, the no-data layout shows and the list is hidden.
        app.getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        launch();
        assertEquals(View.VISIBLE, activity.noDataLayout.getVisibility());
        assertEquals(View.GONE, activity.videosRecycler.getVisibility());
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndShowsNoDataWithoutMatch() throws Exception {
        launch();
        // Spaces at both ends are trimmed and case is ignored, so " cat " matches Cat clip.
        search(" cat ", 1);
        assertEquals(1, VideoListAdapter.videos.size());
        assertEquals("Cat clip", VideoListAdapter.videos.get(0).getSongName());
        // For a query with no match, the switch to the no-data layout is awaited apart from the
        // adapter size.
        search("nothing like it", 0);
        await(() -> activity.noDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.videosRecycler.getVisibility());
        // An empty query brings back all three videos.
        search("", 3);
        assertEquals(3, activity.videosRecycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.videosRecycler.getVisibility());
    }

    @Test
    public void tapOpensThePlayerOnTheFilteredEntry() throws Exception {
        launch();
        // Tapping a filtered row sends position 0, sets playSource to 13 and saves only the
        // filtered list under allvideo/videoDataList.
        search("BIRTH", 1);
        row("Birthday").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("position", -1));
        assertEquals(13, VideoPlayerActivity.playSource);
        VideoModel[] list = new Gson().fromJson(app.getSharedPreferences("allvideo", 0).getString("videoDataList", ""), VideoModel[].class);
        assertEquals(1, list.length);
        assertEquals("Birthday", list[0].getSongName());
    }

    @Test
    public void menuPlayOpensThePlayerOnTheFullList() throws Exception {
        launch();
        search("cat", 1);
        // Unlike a tap, menu play uses the full list: the position indexes the unfiltered
        // videoList, and all three entries are saved.
        menu("Cat clip", R.id.actionPlay);
        Intent open = shadowOf(activity).getNextStartedActivity();
        int position = open.getIntExtra("position", -1);
        assertEquals("Cat clip", activity.videoList.get(position).getSongName());
        VideoModel[] list = new Gson().fromJson(app.getSharedPreferences("allvideo", 0).getString("videoDataList", ""), VideoModel[].class);
        assertEquals(3, list.length);
        assertEquals("Cat clip", list[position].getSongName());
    }

    @Test
    public void renameEnablesOnlyANewNameAndRenamesFileRowAndPreferences() throws Exception {
        launch();
        String old = new File(dir, "Holiday.mp4").getAbsolutePath();
        VideoModel recent = AppUtils.createVideoModel(false);
        recent.setSongPath(old);
        recent.setTypeVal(1);
        BaseActivity.saveVideoList(app, "prefRecentVideoList", new ArrayList<>(List.of(recent)));
        BaseActivity.saveLatestPlay(app, "prefLatestPlay", recent);

        // The field starts with the current name, and the button stays disabled for that name, for
        // blank input and for the name with a trailing space; disabled shows alpha 0.4, enabled 1.
        menu("Holiday", R.id.actionRename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView field = dialog.findViewById(R.id.etRename);
        View button = dialog.findViewById(R.id.btnRename);
        assertEquals("Holiday", field.getText().toString());
        assertFalse(button.isEnabled());
        field.setText("  ");
        assertFalse(button.isEnabled());
        assertEquals(0.4f, button.getAlpha(), 0.001);
        field.setText("Holiday ");
        assertFalse(button.isEnabled());
        field.setText("Trip");
        assertTrue(button.isEnabled());
        assertEquals(1f, button.getAlpha(), 0.001);
        button.performClick();
        idle(60);
        // Answers the write request with code 20000.
        shadowOf(activity).callOnActivityResult(20000, Activity.RESULT_OK, null);
        idle(120);

        // The file is renamed on disk, the list shows Trip, and both the recent list and the
        // latest play now hold the new path.
        assertFalse(new File(old).exists());
        assertTrue(new File(dir, "Trip.mp4").exists());
        assertEquals(app.getString(R.string.rename_success), toast());
        assertTrue(names().contains("Trip"));
        assertFalse(names().contains("Holiday"));
        String renamed = new File(dir, "Trip.mp4").getAbsolutePath();
        assertEquals(renamed, BaseActivity.loadVideoList(app, "prefRecentVideoList").get(0).getSongPath());
        assertEquals(renamed, BaseActivity.getLatestPlay(app, "prefLatestPlay").getSongPath());

        // If the file disappears between opening the dialog and confirming, the rename reports
        // rename_file_not_exist.
        menu("Birthday", R.id.actionRename);
        new File(dir, "Birthday.mp4").delete();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etRename)).setText("Party");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRename).performClick();
        idle(60);
        assertEquals(app.getString(R.string.rename_file_not_exist), toast());
    }

    @Test
    public void renameReplacesForbiddenCharactersAndALeadingDotAndTakesANameWithoutADot() throws Exception {
        // A file with no extension also has none after the rename.
        video(dir, "Notes");
        launch();
        // Each of / ? * : | and the double quote becomes an underscore, and the .mp4 extension is
        // kept.
        renameTo("Holiday", "a/b?c*d:e|f\"g");
        assertTrue(new File(dir, "a_b_c_d_e_f_g.mp4").exists());
        // A leading dot gets an underscore in front, giving _.secret.mp4.
        renameTo("Birthday", ".secret");
        assertTrue(new File(dir, "_.secret.mp4").exists());
        renameTo("Notes", "Memo");
        assertTrue(new File(dir, "Memo").exists());
    }

    @Test
    public void deleteRemovesTheVideoAfterConfirmationAndBackPostsARefresh() throws Exception {
        launch();
        File file = new File(dir, "Birthday.mp4");
        VideoModel recent = AppUtils.createVideoModel(false);
        recent.setSongPath(file.getAbsolutePath());
        BaseActivity.saveVideoList(app, "prefRecentVideoList", new ArrayList<>(List.of(recent)));
        BaseActivity.saveLatestPlay(app, "prefLatestPlay", recent);

        // Delete asks through an IntentSender with code 10000; RESULT_CANCELED keeps the file and
        // shows the denied toast.
        menu("Holiday", R.id.actionDelete);
        assertEquals(10000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.message_denied_delete_permission), toast());
        assertTrue(new File(dir, "Holiday.mp4").exists());

        menu("Birthday", R.id.actionDelete);
        // The provider row is removed before OK is sent back; the activity then deletes the file,
        // drops the entry and clears the recent list and latest play that pointed to it.
        Uri row = MediaUtils.getMediaUri(file.getAbsolutePath(), app);
        app.getContentResolver().delete(row, null, null);
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_OK, null);
        idle(120);
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.delete_success), toast());
        assertEquals(2, names().size());
        assertFalse(names().contains("Birthday"));
        assertTrue(BaseActivity.loadVideoList(app, "prefRecentVideoList").isEmpty());
        assertNull(BaseActivity.getLatestPlay(app, "prefLatestPlay"));

        // Deleting a file that is already gone shows delete_file_not_exist.
        new File(dir, "Holiday.mp4").delete();
        menu("Holiday", R.id.actionDelete);
        assertEquals(app.getString(R.string.delete_file_not_exist), toast());

        // After a delete, back finishes the activity, and 100 ms are advanced before checking that
        // refreshVideoList was posted.
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
        idle(100);
        assertTrue(events.stream().anyMatch(e -> e.name.equals("refreshVideoList")));
    }

    @Test
    public void backWithoutChangesFinishesWithoutRefresh() {
        launch();
        activity.findViewById(R.id.ivBack).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        // Without a change, back posts no refresh.
        assertFalse(events.stream().anyMatch(e -> e.name.equals("refreshVideoList")));
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() {
        launch();
        // Share puts an ACTION_SEND in a chooser, with a content URI from the app's FileProvider
        // authority.
        menu("Holiday", R.id.actionShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.zenlavex.allformatplayer.videodownloader.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("Holiday.mp4"));
    }

    @Test
    public void detailsShowOneDialogWithTheVideosFacts() {
        String path = new File(dir, "Holiday.mp4").getAbsolutePath();
        // Width and height come from the metadata retriever and are shown as width x height.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        launch();
        menu("Holiday", R.id.actionDetails);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Holiday", text(dialog.getWindow().getDecorView(), R.id.tvNameVal));
        assertEquals("2.00 KB", text(dialog.getWindow().getDecorView(), R.id.tvSizeVal));
        assertEquals("1920 x 1080", text(dialog.getWindow().getDecorView(), R.id.tvResolutionVal));
        assertEquals("mp4", text(dialog.getWindow().getDecorView(), R.id.tvFormatVal));
        assertEquals(path, text(dialog.getWindow().getDecorView(), R.id.tvPathVal));
        // The file time is cut to whole seconds first, so 1234567 ms becomes 1234000 and the
        // expected date matches one built from seconds.
        assertEquals(BaseActivity.formatDate(new File(path).lastModified() / 1000 * 1000, "yyyy-MM-dd"),
                text(dialog.getWindow().getDecorView(), R.id.tvDateModified));
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void detailsWithoutWidthOrHeightShowOneDialogWithZeroByZero() {
        String path = new File(dir, "Birthday.mp4").getAbsolutePath();
        // Only Birthday gets a width; with either dimension missing the resolution reads 0 x 0,
        // and each details action still adds exactly one dialog.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        launch();
        menu("Holiday", R.id.actionDetails);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("0 x 0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvResolutionVal));
        menu("Birthday", R.id.actionDetails);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("0 x 0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvResolutionVal));
    }

    @Test
    public void renameAndDeleteAreOfferedOnlyUnderStorageEmulated() throws Exception {
        // A video under sdcard, outside storage/emulated, has no rename or delete item.
        video(new File(tmp.getRoot(), "sdcard/Movies"), "Outside.mp4");
        launch();
        row("Outside").findViewById(R.id.ivMore).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionRename).isVisible());
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionDelete).isVisible());
        row("Holiday").findViewById(R.id.ivMore).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionRename).isVisible());
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionDelete).isVisible());
    }
}
