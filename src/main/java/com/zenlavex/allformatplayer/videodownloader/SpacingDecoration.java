/*
 * Adds a fixed bottom offset to every row of a RecyclerView.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A gap of the given dp under each row.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(Context context, int dp) {
        // dp is converted once to pixels and rounded: 8 dp at density 2.625 is 21 px.
        spacing = Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the bottom is set, so the last row gets the gap too.
        outRect.bottom = spacing;
    }
}
