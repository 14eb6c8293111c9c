package com.galmevel.musica.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Page for library tab position 3. LibraryFragment adds only two tab titles, so this page is not
 * shown; it is an empty page.
 */
public class ThirdTabFragment extends Fragment {

    /**
     * Both arguments are ignored; every call returns a fresh fragment without arguments.
     */
    public static ThirdTabFragment newInstance(int type, Context context) {
        // The type and context arguments are unused, and no arguments bundle is set.
        return new ThirdTabFragment();
    }
}
