/*
 * Watches the rename field and, after every edit, recomputes whether the confirm button may be
 * used, dimming it when not.
 */
package com.zenlavex.allformatplayer.videodownloader;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.zenlavex.allformatplayer.videodownloader.activity.SearchActivity;

/**
 * Rename is allowed only for a name that is not empty and differs from the current one.
 */
public class RenameTextWatcher implements TextWatcher {
    private final SearchActivity activity;
    private final TextInputEditText field;
    private final AppCompatButton button;

    public RenameTextWatcher(SearchActivity activity, TextInputEditText field, AppCompatButton button) {
        this.activity = activity;
        this.field = field;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes all-blank input count as empty, and "clip " against a current "clip"
        // counts as unchanged.
        String name = field.getText().toString().trim();
        // equals is case-sensitive, so changing "clip" to "Clip" enables the button.
        boolean enabled = !name.isEmpty() && !name.equals(activity.renameText);
        button.setEnabled(enabled);
        // Alpha 0.4 marks the disabled state, the same dim value the player's loop button uses
        // when off.
        button.setAlpha(enabled ? 1f : 0.4f);
    }
}
