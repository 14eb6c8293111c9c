package com.galmevel.musica.utility;

import android.widget.ImageView;

import com.galmevel.musica.R;

/**
 * Sets a play/pause button's icon from the playing state.
 */
public class PlayButtonUtils {

    /**
     * While playing the button offers pause; otherwise it offers play.
     */
    public static void setPlaying(ImageView button, boolean playing) {
        button.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
