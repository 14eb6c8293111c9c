/*
 * Shows the songs that match a search text and lets the user play, pause or download each one. The
 * first query comes from the launching Intent's "q" extra and runs in onCreate. Later queries come
 * from the toolbar SearchView, on submit only. Both paths replace the activity's songs field and
 * notify the adapter. The adapter and its holders read that shared field directly, so the rows
 * always follow the latest search. Row taps go to the playback manager and download taps go to the
 * download manager.
 */
package com.galmevel.musica.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.manager.DownloadManager2;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.utility.Helper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class SearchSongActivity extends BaseActivity{

    private Context activityContext;
    private View rootView;
    /**
     * Starts empty so loadSongs has a value when the Intent has no extras. If extras exist but
     * hold no "q" key, getString returns null and that null is what gets searched.
     */
    private String query = "";
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * Shared with SongAdapter and its view holders, which index into this field at bind and click
     * time. Assigning a new list here is what changes the rows shown.
     */
    private List<Song> songs;
    private LayoutInflater inflater;

    public SearchSongActivity() {
        ImageLoader.getInstance();
        // An empty list keeps getItemCount at 0 until the first search has run.
        this.songs = new ArrayList<>();
    }

    private void readQueryFromIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) this.query = extras.getString("q");
    }

    private void loadSongs() {
        // Needs setupRecyclerView to have run first, because adapter is null until then.
        this.songs = MusicRepository.searchSongs(this.query);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so the inflater, layout manager and adapter all share the activity as their
        // context.
        this.activityContext = this;
        super.onCreate(savedInstanceState);
        this.inflater = LayoutInflater.from(this.activityContext);
        // This separately inflated copy becomes rootView, which is handed to the download manager.
        // The views on screen come from the setContentView call below.
        View inflatedView = this.inflater.inflate(R.layout.activity_searchsong, null);
        setContentView(R.layout.activity_searchsong);
        this.rootView = inflatedView;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Order matters: the query must be read and the adapter created before loadSongs runs the
        // search and notifies.
        readQueryFromIntent();
        setupRecyclerView(inflatedView);
        super.setUp();
        loadSongs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Returning false leaves typing to the SearchView, so no search runs on each
                // keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Null or empty submissions are ignored, so the current results stay on screen.
                if ((text != null) && (!text.isEmpty())) {
                    songs = MusicRepository.searchSongs(text);
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void setupRecyclerView(View view) {
        this.recyclerView =((RecyclerView) findViewById(R.id.recycler_searchsong_detail));
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activityContext));
        this.adapter = new SongAdapter(this.activityContext);
        this.recyclerView.setAdapter(this.adapter);
    }

    public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

        private Context context;

        public SongAdapter(Context context) {
            ImageLoader.getInstance();
            this.context = context;
            init();
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.bg_default_album_art);
            builder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            builder.showImageOnFail(R.drawable.bg_default_album_art);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.build();
        }

        public void init() {
        }

        @Override
        public void onBindViewHolder(SearchSongActivity.SongAdapter.SongViewHolder holder, int position) {
            // The position indexes straight into the activity's current songs list.
            Song song = songs.get(position);
            if (song != null) {
                holder.titleText.setText(song.getTitle());
                holder.subtitleText.setText(song.getSubtitle());
                // Both branches are needed because rows are recycled. A reused row must have its
                // button turned back on when the new song has no download.
                if (MusicRepository.hasDownload(song.getSongId())) {
                    holder.downloadButton.setEnabled(false);
                } else {
                    holder.downloadButton.setEnabled(true);
                }
                // Picasso shows ic_album until the thumbnail URL loads.
                RequestCreator request = Picasso.with(context).load(song.getThumbnailUrl());
                request.placeholder(R.drawable.ic_album);
                request.into(holder.thumbnail);
            }
        }

        @Override
        public SearchSongActivity.SongAdapter.SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_allsongsitem, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null list shows as zero rows instead of throwing.
            if (songs != null) {
                return songs.size();
            }
            return 0;
        }

        protected class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView titleText;
            TextView subtitleText;
            ImageView thumbnail;
            Button downloadButton;

            public SongViewHolder(View view) {
                super(view);
                LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.inflate_allsong_row);
                this.titleText = ((TextView) view.findViewById(R.id.inflate_allsong_textsongname));
                this.subtitleText = ((TextView) view.findViewById(R.id.inflate_allsong_textsongArtisName_duration));
                this.thumbnail = ((ImageView) view.findViewById(R.id.inflate_allsong_imgSongThumb));
                ImageView moreIcon = (ImageView) view.findViewById(R.id.img_moreicon);
                this.downloadButton = ((Button) view.findViewById(R.id.downButton));

                // One listener serves both the whole row and the download button. onClick tells
                // them apart by comparing the clicked view.
                view.setOnClickListener(this);
                downloadButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                try {
                    // If the holder is no longer bound, getAdapterPosition gives -1. The get then
                    // throws, and the catch below handles it.
                    Song song = songs.get(getAdapterPosition());
                    if (view == downloadButton) {
                        DownloadManager2.getInstance().downloadSong(song,context,rootView);
                        // The button is disabled at once so a second tap cannot start the download
                        // again. onBindViewHolder resets it later from the repository.
                        view.setEnabled(false);
                        return;
                    }
                    if (song != null) {
                        // Pauses only when this song is the current one and not already paused.
                        // Otherwise it plays the whole result list starting from this song, with
                        // content type All and -1.
                        if ((MusicPlaybackManager.getInstance().isPlayingSong(song)) && (!MusicPlaybackManager.getInstance().isPaused())) {
                            MusicPlaybackManager.getInstance().pause(song);
                        } else {
                            MusicPlaybackManager.getInstance().playFromList(songs, song, AlbumLoader.ContentType.All.ordinal(), -1);
                        }
                    }
                } catch (Exception exp) {
                    // Any failure in a click is printed and reported under this activity's tag
                    // instead of crashing the list.
                    exp.printStackTrace();
                    Helper.report("SearchSongActivity", exp.toString());
                }
            }
        }
    }

}
