/*
 * Hosts a swipeable pager with three song-list tabs (latest, modern and classic) under a sliding
 * tab strip, and shows a progress bar while the player reports that it is loading. The pages and
 * their titles are built in onAttach, which runs before onViewCreated, where initViews hands the
 * ready adapter to the ViewPager and the tab strip. The fragment registers with PlayerState's
 * observable when its view is created and unregisters in onDestroy. Loading notifications toggle
 * the progress bar found by initViews.
 */
package com.galmevel.musica.fragments2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.fragments.SongListFragment;
import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.observablelib.ChangeListener;
import com.galmevel.musica.observablelib.ObservableSource;
import com.galmevel.musica.tablayout.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment implements ChangeListener {

    private ViewPager viewPager;
    private DashboardPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private ProgressBar progressBar;
    private ObservableSource observable;

    public DashboardFragment() {
        new TypedValue();
    }

    private void initViews(View rootView) {
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        // pagerAdapter must already exist here; onAttach built it earlier in the lifecycle.
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout)rootView.findViewById(R.id.tabs);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Every tab gets the same white indicator, whatever its position.
                return getResources().getColor(R.color.md_white_1000);
            }
        });

        // The tab strip takes its tabs and titles from the pager's adapter, so the pager needs its
        // adapter first.
        tabLayout.setViewPager(viewPager);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Repository caches are emptied on every attach, before the song pages are created and
        // query it.
        MusicRepository.clearCache();
        // The child fragment manager nests the pages inside this fragment's lifecycle.
        pagerAdapter = new DashboardPagerAdapter(getChildFragmentManager());
        // Pages are added in tab order; the title list is kept in the same order, so index i gives
        // page i and its title.
        pagerAdapter.addFragment(new SongListFragment(getContext(), SongListFragment.SongCategory.LatestSong), getString(R.string.lastestsong));
        pagerAdapter.addFragment(new SongListFragment(getContext(), SongListFragment.SongCategory.ModernSong), getString(R.string.modernsong));
        pagerAdapter.addFragment(new SongListFragment(getContext(), SongListFragment.SongCategory.ClassicSong), getString(R.string.classicsong));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
        }
        catch(Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, null);

        observable = PlayerState.getInstance().getStateObservable();

        // Registering here pairs with clearObservers in onDestroy.
        observable.addObserver(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // observable is set in onCreateView, so this relies on the view having been created.
        observable.clearObservers(this);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    public class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles= new ArrayList<>();

        public DashboardPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position indexes titles, which addFragment fills in step with fragments.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int i) {

            return fragments.get(i);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // progressBar is set in initViews, so a notification before the view exists would find it
        // null.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the bar's space in the layout, so content does not shift as loading
            // toggles.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
