/*
 * After each edit, runs the adapter's name filter on the search field's text.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.text.Editable;
import android.text.TextWatcher;

import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

/**
 * Filters the search screen's list with the typed text, trimmed.
 */
public class SearchTextWatcher implements TextWatcher {
    private final SearchActivity activity;

    public SearchTextWatcher(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing before the adapter exists is ignored here.
        if (activity.adapter != null) {
            // A new filter each time; Filter runs performFiltering on a worker thread and
            // publishResults on the main thread.
            activity.adapter.new VideoFilter().filter(s.toString().trim());
        }
    }
}
