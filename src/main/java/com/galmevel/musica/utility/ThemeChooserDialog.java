/*
 * Builds an item-list dialog with ten numbered labels and turns a tap on one of them into two
 * calls on the single listener set through setListener. That listener must be set before the user
 * taps, because onClick calls it without checking for null.
 */
package com.galmevel.musica.utility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lists the themes 1..10. Picking one hands its number to the listener and then asks it to
 * restart, so the new theme is applied.
 */
public class ThemeChooserDialog extends DialogFragment {

    public interface ThemeChooserListener {
        void onThemeSelected(int themeID);

        void onRestart();
    }

    /**
     * Sets both the number of rows and the highest theme number that can be reported.
     */
    private static final int THEME_COUNT = 10;

    private ThemeChooserListener listener;

    public void setListener(ThemeChooserListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] themes = new String[THEME_COUNT];
        for (int i = 0; i < THEME_COUNT; i++) {
            // The label for index i reads i + 1, so every label matches the number that tapping it
            // reports.
            themes[i] = "Theme " + (i + 1);
        }
        return new AlertDialog.Builder(requireActivity())
                .setItems(themes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based row index; the third row (which = 2) reports
                        // theme 3. The selection is reported first, so the restart that follows
                        // sees the new theme.
                        listener.onThemeSelected(which + 1);
                        listener.onRestart();
                    }
                })
                .create();
    }
}
