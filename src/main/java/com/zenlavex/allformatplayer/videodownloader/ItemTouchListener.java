/*
 * Intercept hook on the search list that hides the soft keyboard of the search field whenever the
 * list receives a touch.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

/**
 * Hides the keyboard when the list is touched; the touch itself goes on to the list.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final SearchActivity activity;

    public ItemTouchListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.searchEdit.getWindowToken(), 0);
        // Returning false never claims the gesture, so scrolling and item clicks work as usual;
        // because intercept is asked for every event while not intercepting, the hide call repeats
        // on each move as well.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
