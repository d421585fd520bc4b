/*
 * Shows the device's videos from the media store in a list or grid, narrowed by the search box,
 * with a popup on each item to play, rename, delete, share or show details. loadVideos rebuilds
 * videoList and a new adapter, then reapplies the current search text as a filter. On Android R
 * and above, rename and delete go through a MediaStore write or delete request, and the result
 * comes back to onActivityResult with code 20000 or 10000. Below R the file is changed directly,
 * its media store row is removed and the scanner connection is opened, where scanPending decides
 * whether the scan ends in onRenameSuccess or onDeleteSuccess. Those two methods update the saved
 * recent list and latest play, reload the list and set needsRefresh, which onBackPressed reads
 * when it leaves.
 */
package com.zenlavex.allformatplayer.videodownloader.activity;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenlavex.allformatplayer.videodownloader.R;
import com.zenlavex.allformatplayer.videodownloader.ads_data.ads_varible_temp;
import com.zenlavex.allformatplayer.videodownloader.AppState;
import com.zenlavex.allformatplayer.videodownloader.AppUtils;
import com.zenlavex.allformatplayer.videodownloader.BaseActivity;
import com.zenlavex.allformatplayer.videodownloader.DeleteConfirmListener;
import com.zenlavex.allformatplayer.videodownloader.DetailsOkListener;
import com.zenlavex.allformatplayer.videodownloader.DismissCancelListener;
import com.zenlavex.allformatplayer.videodownloader.ItemTouchListener;
import com.zenlavex.allformatplayer.videodownloader.MediaColumns;
import com.zenlavex.allformatplayer.videodownloader.MediaItem;
import com.zenlavex.allformatplayer.videodownloader.MediaUtils;
import com.zenlavex.allformatplayer.videodownloader.RefreshRunnable;
import com.zenlavex.allformatplayer.videodownloader.RenameCancelListener;
import com.zenlavex.allformatplayer.videodownloader.RenameConfirmListener;
import com.zenlavex.allformatplayer.videodownloader.RenameTextWatcher;
import com.zenlavex.allformatplayer.videodownloader.ScanCompletedListener;
import com.zenlavex.allformatplayer.videodownloader.SearchTextWatcher;
import com.zenlavex.allformatplayer.videodownloader.SpacingDecoration;
import com.zenlavex.allformatplayer.videodownloader.VideoListAdapter;
import com.zenlavex.allformatplayer.videodownloader.VideoLoadTask;
import com.zenlavex.allformatplayer.videodownloader.VideoRepository;
import com.zenlavex.allformatplayer.videodownloader.model.MessageEvent;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * onClick handles the back icon, the VideoActionListener methods are showItemMenu and onItemClick,
 * and the scanner client methods carry the below-R rename and delete flow to its end.
 */
public class SearchActivity extends BaseActivity
        implements View.OnClickListener, VideoListAdapter.VideoActionListener,
        MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Android widget definations
     */
    public CoordinatorLayout mainContainer;
    public RecyclerView videosRecycler;
    public LinearLayout noDataLayout;
    public TextInputEditText searchEdit;
    public AlertDialog renameDialog;
    public VideoListAdapter adapter;
    /**
     * Holds every queried video, unfiltered; selectedIndex indexes into this list for the menu
     * actions and both success handlers.
     */
    public ArrayList<VideoModel> videoList;
    /**
     * Set by showItemMenu by matching the chosen model's path, and by onItemClick to the adapter
     * position; it keeps its old value, starting at 0, when no path matches.
     */
    public int selectedIndex = 0;
    /**
     * The file being renamed, stored before the write request or the below-R rename so that
     * onActivityResult, onRenameSuccess and onMediaScannerConnected can read it later.
     */
    public File renamingFile;
    /**
     * Target of the rename, built in renameFile from the sanitized name plus the old extension.
     */
    public File renamedFile;
    public MediaScannerConnection mediaScanner;
    /**
     * True after a below-R rename and false after a below-R delete; onMediaScannerConnected and
     * onScanCompleted branch on it, so it must be set before mediaScanner.connect().
     */
    public boolean scanPending = false;
    /**
     * Set once a rename or delete succeeds, so onBackPressed posts RefreshRunnable when the
     * activity closes.
     */
    public boolean needsRefresh = false;
    /**
     * Name shown in the rename field, which is the file name with its last extension removed.
     */
    public String renameText;
    public int spareIndex = 0;
    public FirebaseAnalytics mFirebaseAnalytics ;

    public FrameLayout adContainer;



    /**
     * Clears videoList and refills it from the repository query, mapping each MediaItem into a
     * VideoModel with typeVal 1. Every call creates a new adapter and runs its filter with the
     * trimmed search text, so a reload after a rename or delete still matches what the user typed.
     * An empty result hides the list and shows the no-data layout.
     */
    public void loadVideos() {
        videoList.clear();
        ArrayList<MediaItem> list = new ArrayList<>(VideoRepository.getInstance(this).query(MediaColumns.VIDEO_PROJECTION, MediaUtils.getVideoSelection(this)));
        for (MediaItem item : list) {
            VideoModel mVideoModel = AppUtils.createVideoModel(false);
            mVideoModel.setSongPath(item.path);
            mVideoModel.setSongName(item.name);
            mVideoModel.setSongAlbum(item.album);
            // The thumbnail source is the video's own path.
            mVideoModel.setSongThumb(item.path);
            // Duration and id are narrowed to int because the model's setters take ints.
            mVideoModel.setSongDuration((int) item.duration);
            mVideoModel.setSongSize(item.size);
            mVideoModel.setDateAdded(item.dateAdded);
            mVideoModel.setDateModified(item.dateModified);
            mVideoModel.setTypeVal(1);
            mVideoModel.setVideoId((int) item.id);
            videoList.add(mVideoModel);
        }
        if (videoList != null && videoList.size() > 0) {
            // The click listener is set right after the adapter is created, because each reload
            // replaces the adapter.
            adapter = new VideoListAdapter(SearchActivity.this, videoList, "");
            videosRecycler.setAdapter(adapter);
            adapter.itemClickListener = this;
            videosRecycler.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // VideoFilter is an inner class, so it is created from this adapter instance and
            // filters that adapter's data.
            Filter filter = adapter.new VideoFilter();
            filter.filter(searchEdit.getText().toString().trim());
        } else {
            videosRecycler.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the keyboard through the given view's window token before dismissing, so the keyboard
     * does not stay up after the dialog closes.
     */
    public void closeRenameDialog(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        renameDialog.dismiss();
    }

    /**
     * Every result clears the search box, so the reload that follows shows the whole list. Any
     * result other than RESULT_OK shows the denied message, whatever the request code. Code 20000
     * comes from the write request in renameFile and code 10000 from the delete requests.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        searchEdit.clearFocus();
        searchEdit.getText().clear();

        if (resultCode != RESULT_OK) {
            Toast.makeText(this, getString(R.string.message_denied_delete_permission), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 20000) {
            if (renameDialog != null && renameDialog.isShowing()) {
                renameDialog.dismiss();
            }
            // renamingFile must already be set; renameFile stores it before it sends the write
            // request.
            Uri mediaUri = MediaUtils.getMediaUri(renamingFile.getAbsolutePath(), SearchActivity.this);
            int updatedRows = 0;
            ContentValues values = new ContentValues();
            // On Q and above the row is first marked pending. The second update clears the flag
            // and sets the display name to the new file name, and updatedRows counts the rows of
            // that second update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                getContentResolver().update(mediaUri, values, null, null);
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, renamedFile.getName());
                updatedRows = getContentResolver().update(mediaUri, values, null, null);
            } else {
                updatedRows = getContentResolver().update(mediaUri, values, null, null);

                values.put(MediaStore.Images.Media.DISPLAY_NAME, renamedFile.getName());

            }
            getContentResolver().notifyChange(mediaUri, null);


            // The scan is run on the old absolute path after the row is updated.
            MediaScannerConnection.scanFile(this, new String[]{renamingFile.getAbsolutePath()}, null, ScanCompletedListener.instance);


            // The saved lists are only updated when at least one row changed.
            if (updatedRows > 0) {
                onRenameSuccess();
            }
        } else if (requestCode == 10000) {
            onDeleteSuccess();
        }
    }

    /**
     * Finishes directly instead of calling super. When something was renamed or deleted,
     * RefreshRunnable is posted to the main looper 70 ms later, so it runs after this activity has
     * started finishing.
     */
    @Override
    public void onBackPressed() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SearchActivity.this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("VD_Player_Search_onback", bundle);


        if (needsRefresh)
            new Handler(Looper.getMainLooper()).postDelayed(RefreshRunnable.instance, 70);


        finish();
    }

    /**
     * Sets up the views, picks the layout from prefViewAs and posts the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        final AppCompatImageView ivBack = findViewById(R.id.ivBack);

        mainContainer = findViewById(R.id.clMainContainer);

        videosRecycler = findViewById(R.id.rvVideos);
        noDataLayout = findViewById(R.id.llNoData);
        searchEdit = findViewById(R.id.edtSearch);
        ivBack.setOnClickListener(this);

        // Value 0 gives a vertical list, 1 a two-column grid, and any other value a vertical list
        // with SpacingDecoration added.
        int viewAs = getSharedPreferences("VideoPlayerPrefs", Context.MODE_PRIVATE).getInt("prefViewAs", 0);
        if (viewAs == 0) {
            videosRecycler.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));
        } else if (viewAs == 1) {
            videosRecycler.setLayoutManager(new GridLayoutManager(SearchActivity.this, 2));
        } else {
            final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false);
            videosRecycler.addItemDecoration(new SpacingDecoration(SearchActivity.this, 1));
            videosRecycler.setLayoutManager(mLinearLayoutManager);
        }

        videosRecycler.addOnItemTouchListener(new ItemTouchListener(this));

        // The scanner is only created here; deleteVideo and renameFile call connect() when they
        // need a scan.
        mediaScanner = new MediaScannerConnection(SearchActivity.this, this);
        videoList = new ArrayList<>();
        // The Handler uses the current looper, so VideoLoadTask runs after onCreate returns and
        // the views are attached.
        Handler handler = new Handler(Looper.myLooper());
        handler.post(new VideoLoadTask(this));
        // The search watcher is attached after videoList exists.
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        adContainer = findViewById(R.id.frame);

        // Resets the small-ad flags each time this screen is created.
        ads_varible_temp.iscall_small = false;
        ads_varible_temp.isloaded_small = false;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SearchActivity.this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("VD_Player_SEARCHACTIVITY", bundle);
    }

    /**
     * Unregisters from EventBus here, while onStart registers, so the activity keeps receiving
     * events while stopped until it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.inForeground = false;
        EventBus.getDefault().unregister(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SearchActivity.this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("VD_Player_Search_onDestroy", bundle);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The isRegistered check stops a second register call when onStart runs again after a
        // stop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SearchActivity.this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("VD_Player_Search_onStart", bundle);

    }

    /**
     * Only events named "callEmptyVideoList" (case ignored) are handled. Message "1" shows the
     * list and notifies the adapter, so the adapter must exist by then; it is created only when
     * loadVideos finds at least one video. Any other message shows the empty layout.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.name.equalsIgnoreCase("callEmptyVideoList")) {
            if (event.message.equalsIgnoreCase("1")) {
                videosRecycler.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                videosRecycler.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The back icon is the only view routed here.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivBack) {
            onBackPressed();
        }
    }

    /**
     * The index passed in is not used. The position is found again in videoList by comparing
     * paths, ignoring case, so menu actions index the unfiltered list. For example, a match at
     * position 4 of videoList sets selectedIndex to 4 even if the row shown was the first one in
     * the filtered list.
     */
    @Override
    public void showItemMenu(final int index, final VideoModel model, View view) {
        this.selectedVideo = model;
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getSongPath().equalsIgnoreCase(model.getSongPath())) {
                selectedIndex = i;
                break;
            }
        }
        PopupMenu popup = new PopupMenu(this, view, Gravity.END);
        popup.inflate(R.menu.menu_inside_videos);
        // Rename and delete are shown only for paths containing "/storage/emulated/"; a null path
        // leaves the menu's own visibility unchanged.
        if (model.getSongPath() != null) {
            if (model.getSongPath().contains("/storage/emulated/")) {
                popup.getMenu().findItem(R.id.actionRename).setVisible(true);
                popup.getMenu().findItem(R.id.actionDelete).setVisible(true);
            } else {
                popup.getMenu().findItem(R.id.actionRename).setVisible(false);
                popup.getMenu().findItem(R.id.actionDelete).setVisible(false);
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.actionPlay:
                        // Play uses source 1 and the full videoList with selectedIndex as the
                        // start position.
                        VideoPlayerActivity.playSource = 1;
                        openPlayer(SearchActivity.this,selectedIndex, videoList, videoList.get(selectedIndex), "", "");
                        break;
                    // Builds the rename dialog with the name prefilled. The Rename button starts
                    // disabled at 40% opacity, and RenameTextWatcher receives the button so it can
                    // change it as the text is edited. RenameConfirmListener gets the original
                    // file and the field.
                    case R.id.actionRename: {
                        String videoPath = videoList.get(selectedIndex).getSongPath();
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View dialogLayout = layoutInflater.inflate(R.layout.layout_rename, mainContainer, false);
                        dialog.setView(dialogLayout);
                        final AppCompatButton btnCancel = dialogLayout.findViewById(R.id.btnCancel);
                        final AppCompatButton btnRename = dialogLayout.findViewById(R.id.btnRename);
                        final TextInputEditText etName = dialogLayout.findViewById(R.id.etRename);

                        btnRename.setAlpha(0.4f);
                        btnRename.setEnabled(false);

                        etName.setHint(getString(R.string.please_enter_video_name));
                        final File file = new File(videoPath);
                        renameText = file.getName();
                        // This drops the extension at the last dot. For example, "clip.v2.mp4"
                        // gives "clip.v2". A name without a dot is kept whole.
                        if (renameText.contains(".")) {
                            renameText = renameText.substring(0, renameText.lastIndexOf("."));
                        }
                        etName.setText(renameText);
                        etName.setHighlightColor(ContextCompat.getColor(SearchActivity.this, R.color.colorAccent));
                        etName.requestFocus();
                        etName.addTextChangedListener(new RenameTextWatcher(SearchActivity.this, etName, btnRename));
                        btnCancel.setOnClickListener(new RenameCancelListener(SearchActivity.this, dialogLayout));
                        btnRename.setOnClickListener(new RenameConfirmListener(SearchActivity.this, dialogLayout, file, etName));
                        renameDialog = dialog.create();
                        // ALWAYS_VISIBLE opens the keyboard together with the dialog, since the
                        // field already has focus.
                        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        renameDialog.show();
                    }
                    break;
                    // On R and above the system delete dialog is used, and its result returns with
                    // code 10000. Below R a confirm dialog with DeleteConfirmListener is shown. A
                    // missing file only produces a toast.
                    case R.id.actionDelete: {
                        File file = new File(videoList.get(selectedIndex).getSongPath());
                        if (file.exists()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ArrayList<Uri> uriArrayList = new ArrayList<>();
                                uriArrayList.add(MediaUtils.getMediaUri(file.getAbsolutePath(), SearchActivity.this));
                                try {
                                    PendingIntent intent = MediaStore.createDeleteRequest(getContentResolver(), uriArrayList);
                                    startIntentSenderForResult(intent.getIntentSender(), 10000, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
                                dialog.setTitle(getString(R.string.lbl_delete));
                                dialog.setMessage(getString(R.string.msg_delete));
                                dialog.setPositiveButton(getString(R.string.lbl_ok), new DeleteConfirmListener(SearchActivity.this));
                                dialog.setNegativeButton(getString(R.string.lbl_cancel), DismissCancelListener.instance);
                                dialog.show();

                            }
                        } else {
                            Toast.makeText(SearchActivity.this, getString(R.string.delete_file_not_exist), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    case R.id.actionShare:
                        File file = new File(videoList.get(selectedIndex).getSongPath());
                        Uri uri;
                        // From Android N a content URI from FileProvider with this authority is
                        // shared, and below N a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(SearchActivity.this, "com.zenlavex.allformatplayer.videodownloader.fileprovider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.lbl_share_using)));
                        break;
                    // Fills the details dialog from the model plus resolution read from the file.
                    // All three exits set the same fields and return true.
                    case R.id.actionDetails: {
                        String filePath = videoList.get(selectedIndex).getSongPath();
                        File file2 = new File(filePath);
                        if (file2.exists()) {
                            // This final local copy shadows the field, so the lines below use the
                            // index as it was when the dialog opened.
                            final int selectedIndex = SearchActivity.this.selectedIndex;
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
                            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View dialogLayout = layoutInflater.inflate(R.layout.layout_details, mainContainer, false);
                            dialog.setView(dialogLayout);
                            final AppCompatTextView tvName = dialogLayout.findViewById(R.id.tvNameVal);
                            final AppCompatTextView tvDuration = dialogLayout.findViewById(R.id.tvDurationVal);
                            final AppCompatTextView tvSize = dialogLayout.findViewById(R.id.tvSizeVal);
                            final AppCompatTextView tvResolution = dialogLayout.findViewById(R.id.tvResolutionVal);
                            final AppCompatTextView tvFormat = dialogLayout.findViewById(R.id.tvFormatVal);
                            final AppCompatTextView tvDateModified = dialogLayout.findViewById(R.id.tvDateModified);
                            final AppCompatTextView tvPath = dialogLayout.findViewById(R.id.tvPathVal);
                            final AppCompatButton btnOk = dialogLayout.findViewById(R.id.btnOk);

                            String path = videoList.get(selectedIndex).getSongPath();
                            // The format is the text after the last dot in the path, for example
                            // "mp4" for "/x/clip.mp4". A path with no dot gives index -1 + 1 = 0,
                            // so the format is the whole path.
                            String lblFormat = path.substring(path.lastIndexOf(".") + 1);

                            MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
                            try {
                                mediaRetriever.setDataSource(path);

                                // requireNonNull throws when the width key is missing, and
                                // parseInt throws on non-numeric text. Either goes to the outer
                                // catch, which shows the resolution as 0 x 0.
                                int width = Integer.parseInt(Objects.requireNonNull(mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                                try {
                                    int height = Integer.parseInt(Objects.requireNonNull(mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                                    mediaRetriever.release();
                                    tvResolution.setText(getString(R.string.arg_resolution_val, String.valueOf(width), String.valueOf(height)));
                                } catch (Exception e) {
                                    mediaRetriever.release();
                                    tvResolution.setText(getString(R.string.arg_resolution_val, "0", "0"));
                                    e.printStackTrace();
                                    tvName.setText(videoList.get(selectedIndex).getSongName());
                                    tvDuration.setText(formatDuration(videoList.get(selectedIndex).getSongDuration()));
                                    tvSize.setText(formatSize(videoList.get(selectedIndex).getSongSize()));
                                    tvDateModified.setText(formatDate(videoList.get(selectedIndex).getDateModified(), "yyyy-MM-dd"));
                                    tvPath.setText(path);
                                    tvFormat.setText(lblFormat);
                                    final AlertDialog details = dialog.create();
                                    details.show();
                                    btnOk.setOnClickListener(new DetailsOkListener(SearchActivity.this, details));
                                    return true;
                                }
                            } catch (Exception e) {
                                try {
                                    // release has its own try, so a failure there still lets the
                                    // dialog open.
                                    mediaRetriever.release();
                                } catch (Exception ignored) {
                                }
                                tvResolution.setText(getString(R.string.arg_resolution_val, "0", "0"));
                                e.printStackTrace();
                                tvName.setText(videoList.get(selectedIndex).getSongName());
                                tvDuration.setText(formatDuration(videoList.get(selectedIndex).getSongDuration()));
                                tvSize.setText(formatSize(videoList.get(selectedIndex).getSongSize()));
                                tvDateModified.setText(formatDate(videoList.get(selectedIndex).getDateModified(), "yyyy-MM-dd"));
                                final AlertDialog details = AppUtils.createDetailsDialog(tvPath, path, tvFormat, lblFormat, dialog);
                                btnOk.setOnClickListener(new DetailsOkListener(SearchActivity.this, details));
                                return true;
                            }
                            // Normal path: the resolution was set above and the retriever is
                            // already released.
                            tvName.setText(videoList.get(selectedIndex).getSongName());
                            tvDuration.setText(formatDuration(videoList.get(selectedIndex).getSongDuration()));
                            tvSize.setText(formatSize(videoList.get(selectedIndex).getSongSize()));
                            tvDateModified.setText(formatDate(videoList.get(selectedIndex).getDateModified(), "yyyy-MM-dd"));
                            final AlertDialog details = AppUtils.createDetailsDialog(tvPath, path, tvFormat, lblFormat, dialog);
                            btnOk.setOnClickListener(new DetailsOkListener(SearchActivity.this, details));
                        } else {
                            Toast.makeText(SearchActivity.this, "File Not Exist!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                // Every menu item reports the click as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * On R and above this sends the same system delete request, code 10000. Below R it deletes the
     * file, removes the video row whose DATA column equals the absolute path, broadcasts a scan,
     * sets scanPending to false and connects the scanner. onMediaScannerConnected then scans
     * videoList at selectedIndex, so path and selectedIndex must refer to the same video.
     * onScanCompleted then calls onDeleteSuccess.
     */
    public void deleteVideo(String path) {
        File selFile = new File(path);
        if(!selFile.exists()){
            Toast.makeText(this,getString(R.string.delete_file_not_exist),Toast.LENGTH_SHORT).show();
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ArrayList<Uri> uriArrayList = new ArrayList<>();
                uriArrayList.add(MediaUtils.getMediaUri(selFile.getAbsolutePath(), SearchActivity.this));
                try {
                    PendingIntent intent = MediaStore.createDeleteRequest(getContentResolver(), uriArrayList);
                    startIntentSenderForResult(intent.getIntentSender(), 10000, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                searchEdit.clearFocus();
                searchEdit.getText().clear();
                // A file that could not be deleted keeps its row and is not reported as deleted.
                if (!selFile.delete()) {
                    Toast.makeText(this, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                String where = MediaStore.Images.Media.DATA + "=?";
                String[] selectionArgs = new String[]{selFile.getAbsolutePath()};
                ContentResolver contentResolver = getContentResolver();
                Uri filesUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                contentResolver.delete(filesUri, where, selectionArgs);


                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + selFile)));
                scanPending = false;
                mediaScanner.connect();
            }
        }
    }
    /**
     * Hides the keyboard and dismisses the dialog, then builds the new path 50 ms later on the
     * main looper. It stores renamingFile and renamedFile before branching, because both the R
     * request and the below-R scan read them afterwards.
     */
    public void renameFile(View v, final File file, final TextInputEditText et) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        renameDialog.dismiss();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                File oldFolder = file.getParentFile();
                String oldPath = oldFolder.getAbsolutePath();
                // The extension is taken from the file name, so a dot in a folder name is not
                // read as one. A name without a dot has no extension.
                String ext = file.getName();
                ext = ext.contains(".") ? ext.substring(ext.lastIndexOf(".")) : "";
                // The new file stays in the same folder as the old one.
                StringBuilder pathBuilder = new StringBuilder(oldPath).append("/");
                String nameStr = et.getText().toString();
                StringBuilder name = new StringBuilder();
                char[] nameArray = nameStr.toCharArray();
                // characters not allowed in a file name are replaced with '_'
                for (int i = 0; i < nameArray.length; i++) {
                    char c = '_';
                    char ch = nameArray[i];
                    if (ch == '/') {
                        nameArray[i] = c;
                    }
                    if (ch == '?') {
                        nameArray[i] = c;
                    }
                    if (ch == '*') {
                        nameArray[i] = c;
                    }
                    if (ch == ':') {
                        nameArray[i] = c;
                    }
                    if (ch == '|') {
                        nameArray[i] = c;
                    }
                    if (ch == '"') {
                        nameArray[i] = c;
                    }
                    name.append(nameArray[i]);
                }
                // A leading dot gets a "_" prefix, so ".x" becomes "_.x" and the result does not
                // start with a dot.
                if (name.toString().startsWith(".")) {
                    name = new StringBuilder("_").append(name.toString());
                }
                pathBuilder.append(name.toString()).append(ext);
                File newFile = new File(pathBuilder.toString());
                int messageResource;
                if (file.exists()) {
                    renamingFile = file;
                    renamedFile = newFile;
                    // On R and above a write request is sent and this method stops;
                    // onActivityResult with code 20000 completes the rename.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ArrayList<Uri> uriArrayList = new ArrayList<>();
                        uriArrayList.add(MediaUtils.getMediaUri(renamingFile.getAbsolutePath(), SearchActivity.this));
                        try {
                            PendingIntent intent = MediaStore.createWriteRequest(getContentResolver(), uriArrayList);
                            startIntentSenderForResult(intent.getIntentSender(), 20000, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // Below R, a successful renameTo clears the search, deletes the old path's row
                    // from the external Files table, sets scanPending to true and connects. The
                    // scan of renamedFile then leads to onRenameSuccess.
                    if (file.renameTo(newFile)) {
                        searchEdit.clearFocus();

                        searchEdit.getText().clear();
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        Uri uri = MediaStore.Files.getContentUri("external");
                        resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                        scanPending = true;
                        mediaScanner.connect();
                        return;
                    }
                    messageResource = R.string.rename_fail;
                } else {
                    messageResource = R.string.rename_file_not_exist;
                }
                // Shows rename_fail when renameTo returns false, and rename_file_not_exist when
                // the original file is gone.
                Toast.makeText(SearchActivity.this, getString(messageResource), Toast.LENGTH_SHORT).show();
            }
        }, 50);
    }
    /**
     * needsRefresh is set at once, while the list work runs 50 ms later. The recent list drops its
     * first entry matching selectedVideo's path (case ignored), and the latest play is removed and
     * saved as null when its path equals videoList at selectedIndex. Both values come from
     * showItemMenu.
     */
    public final void onDeleteSuccess() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                recentVideos = loadVideoList(SearchActivity.this, "prefRecentVideoList");
                for (int i = 0; i < recentVideos.size(); i++) {
                    if (recentVideos.get(i).getSongPath().equalsIgnoreCase(selectedVideo.getSongPath())) {
                        recentVideos.remove(i);
                        saveVideoList(SearchActivity.this, "prefRecentVideoList", recentVideos);
                        break;
                    }
                }
                VideoModel latestPlay = getLatestPlay(SearchActivity.this, "prefLatestPlay");
                if (latestPlay != null && latestPlay.getSongPath().equals(videoList.get(selectedIndex).getSongPath())) {
                    removeLatestPlay(SearchActivity.this, "prefLatestPlay");
                    saveLatestPlay(SearchActivity.this, "prefLatestPlay", null);
                }
                Toast.makeText(SearchActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                // videoList still holds the pre-delete contents here; loadVideos right after sets
                // the visibility again from the new query.
                if (videoList.size() <= 0){
                    noDataLayout.setVisibility(View.VISIBLE);
                    videosRecycler.setVisibility(View.GONE);
                }
                loadVideos();
            }
        }, 50);
        needsRefresh = true;
    }

    /**
     * The model that showItemMenu was opened for; onDeleteSuccess matches recent entries against
     * its path.
     */
    public VideoModel selectedVideo;

    /**
     * Builds a model for the new path and copies album, duration, size and dates from videoList at
     * selectedIndex. This works because the list is not reloaded until the runnable at the end.
     * The name stops at the first dot, so "clip.v2.mp4" becomes "clip", unlike the rename dialog,
     * which cuts at the last dot.
     */
    public final void onRenameSuccess() {
        VideoModel vm = AppUtils.createVideoModel(false);
        vm.setSongPath(renamedFile.getAbsolutePath());
        vm.setSongThumb(renamedFile.getAbsolutePath());
        String songName = renamedFile.getName();
        if (songName.contains(".")) {
            songName = songName.split("\\.")[0];
        }
        vm.setSongName(songName);
        vm.setSongAlbum(videoList.get(selectedIndex).getSongAlbum());
        vm.setSongDuration(videoList.get(selectedIndex).getSongDuration());
        vm.setSongSize(videoList.get(selectedIndex).getSongSize());
        vm.setDateAdded(videoList.get(selectedIndex).getDateAdded());
        vm.setDateModified(videoList.get(selectedIndex).getDateModified());

        recentVideos = loadVideoList(SearchActivity.this, "prefRecentVideoList");

        // The first recent entry with the old path is replaced and keeps its own typeVal.
        for (int i = 0; i < recentVideos.size(); i++) {
            if (recentVideos.get(i).getSongPath().equals(videoList.get(selectedIndex).getSongPath())) {
                vm.setTypeVal(recentVideos.get(i).getTypeVal());
                recentVideos.set(i, vm);
                saveVideoList(SearchActivity.this, "prefRecentVideoList", recentVideos);
                break;
            }
        }

        VideoModel latestVideo = getLatestPlay(SearchActivity.this, "prefLatestPlay");
        if (latestVideo != null) {
            // The latest play is only rewritten when it points at the old file, but it is saved
            // again whenever one exists.
            if (latestVideo.getSongPath().equals(renamingFile.getAbsolutePath())) {
                latestVideo.setBoolean_selected(false);
                latestVideo.setSongPath(renamedFile.getAbsolutePath());
                latestVideo.setSongThumb(renamedFile.getAbsolutePath());
                songName = renamedFile.getName();
                if (songName.contains(".")) {
                    songName = songName.split("\\.")[0];
                }
                latestVideo.setSongName(songName);
            }
            saveLatestPlay(SearchActivity.this, "prefLatestPlay", latestVideo);
        }
        // The toast and reload run 50 ms later on the main looper, while needsRefresh is set right
        // away.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(SearchActivity.this, getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                loadVideos();
            }
        }, 50);
        needsRefresh = true;
    }

    /**
     * The scanner connects only from the rename and delete paths below R. A rename scans
     * renamedFile, and a delete scans the deleted video's path.
     */
    @Override
    public void onMediaScannerConnected() {
        mediaScanner.scanFile(scanPending ? String.valueOf(renamedFile) : videoList.get(selectedIndex).getSongPath(), null);
    }

    /**
     * Disconnects first, so the next connect() from a later rename or delete starts a new session.
     * scanPending then picks the success handler.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        mediaScanner.disconnect();
        if (scanPending) {
            onRenameSuccess();
        } else {
            onDeleteSuccess();
        }
    }

    /**
     * The position indexes the adapter's static videos list, not videoList, and playback uses
     * source 13 with the "insideVideos" tag.
     */
    @Override
    public void onItemClick(int position, VideoModel videoModel) {
        selectedIndex = position;
        VideoPlayerActivity.playSource = 13;
        openPlayer(SearchActivity.this, position, VideoListAdapter.videos, VideoListAdapter.videos.get(position),
                "insideVideos", "");
    }

    public static final int defaultFlag = 0;
}
