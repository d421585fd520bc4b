/*
 * Runs the app's launcher screen under Robolectric against media rows built from real files, then
 * prints either the empty-state text or one line per row with name, duration and size. The content
 * provider is registered first, the rows are added next, and only then is the launcher resolved
 * from the manifest and taken through its lifecycle.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: mvn -q test -Dtest=AppStart -Dvideos=FOLDER. Fills the media stand-in with the files
 * of FOLDER, launches the app's launcher screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The folder defaults to "." when the property is absent; listFiles returns null for a
        // missing or unreadable folder, and the ternary turns that into an empty array so the app
        // starts with no videos instead of failing.
        File[] files = new File(System.getProperty("videos", ".")).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            MediaStoreProvider.addFile(app, file);
        }
        // The launcher comes from the package manager, so no activity class is named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Draining the main looper lets posted work, such as loading the list, finish before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rvVideos);
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        // When the no-data layout is visible, the list is not read at all.
        if (activity.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE) {
            // Relies on the first child of llNoData being a TextView.
            System.out.println("  the no-data layout: " + ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.llNoData)).getChildAt(0)).getText());
            return;
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound straight through the adapter, with no layout pass, so
            // every item is printed even though the list was never measured.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            System.out.println("  " + text(row.itemView, R.id.tvName) + " | " + text(row.itemView, R.id.tvDuration) + " | " + text(row.itemView, R.id.tvSize));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
