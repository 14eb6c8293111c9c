package com.galmevel.musica.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.R;
import com.galmevel.musica.adapters.DrawerAdapter;
import com.galmevel.musica.fragments2.AlbumTownFragment;
import com.galmevel.musica.fragments2.ArtistFragment;
import com.galmevel.musica.fragments2.DashboardFragment;
import com.galmevel.musica.fragments2.LibraryFragment;
import com.galmevel.musica.fragments2.ProductionFragment;
import com.galmevel.musica.fragments2.SettingsFragment;
import com.galmevel.musica.models.DrawerItem;
import com.galmevel.musica.models.Song;

import java.util.ArrayList;

/**
 * The main screen: the drawer's sections open in content_frame (the dashboard first), the toolbar
 * search opens SearchSongActivity, and BaseActivity's player panel sits below. The statics give
 * code without a Context of its own the running screen and the application.
 */
public class KSBaseActivity extends BaseActivity {

    /**
     * instance and currentContext both hold the activity that was created last, and application
     * holds its Application; each new onCreate overwrites them.
     */
    public static Context instance;
    public static Application application;
    public static Context currentContext;

    /**
     * Drawer rows, in the order showSection numbers them.
     */
    private static final int[] SECTION_TITLES = {R.string.drawer_dashboard, R.string.drawer_library,
            R.string.drawer_production, R.string.drawer_albumtown, R.string.drawer_artist,
            R.string.drawer_settings};

    private DrawerLayout drawerLayout;
    private Fragment section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set before the layout and setUp run, so anything reached from them already
        // finds the statics filled in.
        instance = this;
        application = getApplication();
        currentContext = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setUp();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both description strings are app_name; they serve only as the drawer's open and close
        // text for accessibility.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match whether the drawer is open or closed.
        toggle.syncState();

        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        for (int title : SECTION_TITLES) {
            // Every row gets the same icon; only the titles differ.
            items.add(new DrawerItem(getString(title), ContextCompat.getDrawable(this, R.drawable.ic_album)));
        }
        final RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(new DrawerAdapter(items));
        // DrawerAdapter sets no click listener, so each row gets one while it is on screen.
        drawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View row) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the row is tapped, so a recycled row opens the
                        // section it shows now.
                        showSection(drawerList.getChildAdapterPosition(row));
                        drawerLayout.closeDrawers();
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
                // A detached row drops its listener and gets a fresh one when it is attached
                // again.
                row.setOnClickListener(null);
            }
        });

        // This runs on every create, including after a configuration change, so the dashboard
        // replaces any restored section.
        showSection(0);
    }

    /**
     * Replaces the content with the section at this drawer position and shows its title.
     */
    private void showSection(int position) {
        // Positions follow SECTION_TITLES, and the title lookup below needs position to be 0 to 5;
        // any other case value opens the dashboard.
        switch (position) {
            case 1:
                section = new LibraryFragment();
                break;
            case 2:
                section = new ProductionFragment();
                break;
            case 3:
                section = new AlbumTownFragment();
                break;
            case 4:
                section = new ArtistFragment();
                break;
            case 5:
                section = new SettingsFragment();
                break;
            default:
                section = new DashboardFragment();
                break;
        }
        setTitle(SECTION_TITLES[position]);
        // The section is kept so that the search listener can tell which fragment is showing.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, section).commit();
    }

    /**
     * Submitting searches the songs in SearchSongActivity; typing narrows the artists or
     * productions while one of those sections shows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(KSBaseActivity.this, SearchSongActivity.class);
                // The query is passed under the key "q".
                intent.putExtra("q", query);
                startActivity(intent);
                // Returning true marks the submit as handled, so the SearchView does not start its
                // own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Only the artist and production sections filter while the user types; in other
                // sections typing does nothing.
                if (section instanceof ArtistFragment) {
                    ((ArtistFragment) section).filterArtists(text);
                } else if (section instanceof ProductionFragment) {
                    ((ProductionFragment) section).filterProductions(text);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A tapped song row shows its song in the player panel; playback itself is started by the row.
     */
    public void onSongSelected(Song song) {
        updateSongInfo(song);
    }

    /**
     * Same as onSongSelected; a null song leaves the panel as it is.
     */
    public void setCurrentSong(Song song) {
        updateSongInfo(song);
    }
}
