/*
 * Binds a list of videos into RecyclerView rows and filters them by name. The constructor copies
 * the given list twice: allVideos stays fixed as the source of every filter pass, while the static
 * videos list holds what is shown. Row taps and the more button are forwarded to
 * itemClickListener, which must be set before a row is tapped. Each filter result replaces videos,
 * refreshes every row and posts an event saying whether anything matched.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.allformatplayer.videodownloader.model.MessageEvent;
import com.zenlavex.allformatplayer.videodownloader.model.VideoModel;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Shows videos, the list as filtered by the last VideoFilter; allVideos keeps the full list.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoHolder> {

    public interface VideoActionListener {
        void showItemMenu(int index, VideoModel model, View view);

        void onItemClick(int position, VideoModel videoModel);
    }

    /**
     * Static, so every adapter instance shares it: building a new adapter, or filtering any
     * adapter, replaces the list they all show.
     */
    public static ArrayList<VideoModel> videos = new ArrayList<>();
    public VideoActionListener itemClickListener;
    private final Context context;
    /**
     * Never changed after construction; each pass starts from the full list, so clearing the query
     * brings back every video.
     */
    private final ArrayList<VideoModel> allVideos;

    public VideoListAdapter(Context context, ArrayList<VideoModel> list, String from) {
        this.context = context;
        this.allVideos = new ArrayList<>(list);
        videos = new ArrayList<>(list);
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
        VideoModel video = videos.get(position);
        holder.tvName.setText(video.getSongName());
        holder.tvDuration.setText(BaseActivity.formatDuration(video.getSongDuration()));
        holder.tvSize.setText(BaseActivity.formatSize(video.getSongSize()));
        // The position is read at click time through getAdapterPosition, which gives NO_POSITION
        // (-1) while the row is being removed; the model bound to this row is passed as well.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(holder.getAdapterPosition(), video));
        holder.ivMore.setOnClickListener(v -> itemClickListener.showItemMenu(holder.getAdapterPosition(), video, v));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView tvName, tvDuration, tvSize;
        final AppCompatImageView ivMore;

        VideoHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvDuration = view.findViewById(R.id.tvDuration);
            tvSize = view.findViewById(R.id.tvSize);
            ivMore = view.findViewById(R.id.ivMore);
        }
    }

    /**
     * Keeps the videos whose name holds the text, ignoring case. The result is announced as
     * "callEmptyVideoList": "1" when something matches, else "0".
     */
    public class VideoFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Null counts as no text, and contains with no text matches every name, so an empty
            // query keeps all videos; lowercasing uses the default locale.
            String text = constraint == null ? "" : constraint.toString().toLowerCase();
            ArrayList<VideoModel> matches = new ArrayList<>();
            for (VideoModel video : allVideos) {
                // Videos with a null name are skipped, even for an empty query.
                if (video.getSongName() != null && video.getSongName().toLowerCase().contains(text)) {
                    matches.add(video);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list becomes the new match list itself, not a copy of allVideos.
            videos = (ArrayList<VideoModel>) results.values;
            notifyDataSetChanged();
            // Posted after the refresh; "0" means no match, as for a query that matches nothing or
            // an empty source list.
            EventBus.getDefault().post(new MessageEvent("callEmptyVideoList", videos.isEmpty() ? "0" : "1"));
        }
    }
}
