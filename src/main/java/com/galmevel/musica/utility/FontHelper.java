package com.galmevel.musica.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Applies the bundled Khmer font to text views, and shows toasts.
 */
public class FontHelper {

    private static final String KHMER_FONT = "fonts/Kh-Battambang.ttf";
    /**
     * Loaded from the assets on first use and shared afterwards.
     */
    private static Typeface khmerTypeface;

    public static void setFont(TextView textView) {
        if (khmerTypeface == null) {
            // The first caller's context supplies the assets; later calls reuse the typeface for
            // any view.
            khmerTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), KHMER_FONT);
        }
        textView.setTypeface(khmerTypeface);
    }

    /**
     * Same as setFont.
     */
    public static void applyFont(TextView textView) {
        setFont(textView);
    }

    public static void showToast(Context context, String message, int duration) {
        // duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, message, duration).show();
    }
}
