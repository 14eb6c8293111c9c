/*
 * Shows the music library as swipeable pages under a tab strip. onCreateView fills tabTitles,
 * inflates the layout and calls setupViews, which gives the ViewPager a LibraryPagerAdapter and
 * then binds the SlidingTabLayout to that pager. The adapter takes its page count and titles from
 * tabTitles, so the pager asks only for positions below the number of titles. Each page the
 * adapter builds is also kept in one of the fragment's page fields.
 */
package com.galmevel.musica.fragments2;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galmevel.musica.R;
import com.galmevel.musica.fragments.AllSongsFragment;
import com.galmevel.musica.fragments.AlbumFragment;
import com.galmevel.musica.fragments.LikeSongsFragment;
import com.galmevel.musica.fragments.ThirdTabFragment;
import com.galmevel.musica.tablayout.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends Fragment {

	private ViewPager viewPager;

	private SlidingTabLayout slidingTabs;

	/**
	 * Filled afresh in onCreateView, so recreating the view keeps two tabs.
	 */
	private List<String> tabTitles                = new ArrayList<String>();
	/**
	 * Holds the page last built for position 0. It is overwritten each time the adapter builds
	 * that page again.
	 */
	private AllSongsFragment downloadedSongsFragment;
	private LikeSongsFragment likedSongsFragment;
	private AlbumFragment albumFragment;
	private ThirdTabFragment thirdTabFragment;

	/**
	 * A public no-argument constructor, which the framework needs to recreate the fragment on its
	 * own after a configuration change or a restore.
	 */
	public LibraryFragment() {
		new TypedValue();
	}

	/**
	 * Declared inner, not static, so it reads the outer fragment's tabTitles and getActivity and
	 * writes the outer page fields.
	 */
	public class LibraryPagerAdapter extends FragmentStatePagerAdapter {

		public LibraryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returning null means no page states are saved with the pager, so after a restore each
		 * page is built afresh through getItem instead of from saved state.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// on notifyDataSetChange, calling this causes the view to be recreated
			// and schedules all fragments to get discarded.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return tabTitles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles.get(position);
		}

		/**
		 * Builds a new page for a position, passing the position and the host activity to that
		 * page's factory. For example, i = 1 yields LikeSongsFragment.newInstance(1, activity),
		 * which is also stored in likedSongsFragment. Positions outside 0 to 3 fall through to the
		 * final return of null.
		 */
		@Override
		public Fragment getItem(int i) {
			switch (i) {
				case 0: {
					downloadedSongsFragment = AllSongsFragment.newInstance(i, getActivity());
					return downloadedSongsFragment;
				}
				case 1: {
					likedSongsFragment = LikeSongsFragment.newInstance(i, getActivity());
					return likedSongsFragment;
				}
				case 2: {
					albumFragment = AlbumFragment.newInstance(i, getActivity());
					return albumFragment;
				}
				case 3: {
					thirdTabFragment = ThirdTabFragment.newInstance(i, getActivity());
					return thirdTabFragment;
				}
				default:
					break;
			}

			return null;

		}
	}// end pager adapter

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tabTitles.clear();
		tabTitles.add(getString(R.string.downloadsongs));
		tabTitles.add(getString(R.string.likesongs));

		// Inflated with a null parent, so the root view's layout parameters are not resolved
		// against the container.
		View rootView = inflater.inflate(R.layout.fragment_library, null);
		setupViews(rootView);

		return rootView;
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
    }

	private void setupViews(View v) {
		viewPager = (ViewPager)v.findViewById(R.id.pager);
		// Passes the child manager, so the pages are owned by this fragment and go with it.
		LibraryPagerAdapter adapter = new LibraryPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);

		slidingTabs = (SlidingTabLayout)v.findViewById(R.id.tabs);
		slidingTabs.setDistributeEvenly(false);
		// Every tab gets the same white indicator color, whatever its position.
		slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.md_white_1000);
			}

		});
		slidingTabs.setViewPager(viewPager);

	}


} // end LibraryFragment
