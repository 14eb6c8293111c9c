/*
 * Screen that lists the songs of one album or one artist, chosen by the "id" and "tagfor" intent
 * extras. onCreate reads the extras and then builds the adapter, whose constructor starts the load
 * at once. It registers a callback on AlbumLoader and asks it for the album or artist; the
 * callback replaces the song list and refreshes the rows. The collapsing header's title and image
 * come from MusicRepository. Tapping a row plays or pauses that song, and the row's button starts
 * a download.
 */
package com.galmevel.musica.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.manager.DownloadManager2;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.utility.Helper;

import java.util.ArrayList;
import java.util.List;

public class AlbumAndArtisDetailsActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private Context activityContext;
    private LayoutInflater inflater;
    /**
     * Stays -1 when the intent carries no extras.
     */
    private int itemId = -1;
    /**
     * The default -1 equals no enum ordinal, so without extras loadSongs loads nothing and the
     * list stays empty.
     */
    private long tagType = -1;
    private SongListAdapter adapter;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView headerImage;
    /**
     * A separately inflated copy of the activity layout, not the view shown by setContentView. It
     * is only passed to DownloadManager2.downloadSong.
     */
    private View headerView;

    public AlbumAndArtisDetailsActivity(){
        ImageLoader.getInstance();
    }

    /**
     * When the bundle exists but a key is missing, Bundle returns 0 for that key rather than
     * keeping the -1 default.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            itemId = extras.getInt("id");
            tagType = extras.getLong("tagfor");
        }
    }

    /**
     * The order matters. The toolbar views and the intent extras must be ready before
     * setupRecyclerView, because the adapter constructor loads songs right away and writes the
     * header title and image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityContext = this;
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(activityContext);
        View rootView = inflater.inflate(R.layout.activity_albumandartisdetails, null);
        setContentView(R.layout.activity_albumandartisdetails);
        headerView = rootView;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        collapsingToolbar.setTitle("");
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.md_text_white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.md_text_white));
        headerImage = (ImageView) findViewById(R.id.image_header);
        readIntentExtras();
        setupRecyclerView(rootView);
        super.setUp();
    }

    /**
     * Creating the adapter here is what triggers the song load.
     */
    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_album_detail);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        adapter = new SongListAdapter(activityContext);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Holds the song list for this screen and maps each song to a row with title, subtitle,
     * thumbnail and download button.
     */
    public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

        private Context context;

        /**
         * Replaced wholesale by the loader callback, and may be null if the loader delivers null;
         * getItemCount guards against that.
         */
        private List<Song> songs = new ArrayList<>();

        public SongListAdapter(Context context) {
            ImageLoader.getInstance();
            this.context = context;
            loadSongs();

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.bg_default_album_art);
            builder.showImageOnFail(R.drawable.bg_default_album_art);
            builder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.build();
        }

        /**
         * tagType is a long compared with the enum ordinal. For example, tagfor equal to Album's
         * ordinal loads that album, and any value that matches neither Album nor Artis loads
         * nothing.
         */
        public void loadSongs() {
            if (tagType == AlbumLoader.ContentType.Album.ordinal()) {
                loadAlbumSongs();
            } else if (tagType == AlbumLoader.ContentType.Artis.ordinal()) {
                loadArtistSongs();
            }
        }

        /**
         * The callback is registered before loadAlbum so that the loaded songs reach this adapter
         * and trigger a full refresh.
         */
        public void loadAlbumSongs() {
            AlbumLoader albumLoader = AlbumLoader.getInstance();
            AlbumLoader.setCallback(new AlbumLoader.SongsLoadedCallback() {
                @Override
                public void onSongsLoaded(List<Song> songList) {
                    songs = songList;
                    notifyDataSetChanged();
                }
            });
            albumLoader.loadAlbum(itemId);
            // The header is filled from the repository, separately from the song load. If no album
            // is found, the title stays the empty string set in onCreate.
            Album album = MusicRepository.getAlbumById(itemId);
            if (album != null) {
                collapsingToolbar.setTitle(album.getTitle());
                Picasso.with(context)
                        .load(album.getImageUrl())
                        .placeholder(R.drawable.bg_default_album_art)
                        .into(headerImage);
            }
        }

        /**
         * Same flow as loadAlbumSongs, but for an artist's songs and header.
         */
        public void loadArtistSongs() {
            AlbumLoader albumLoader = AlbumLoader.getInstance();
            AlbumLoader.setCallback(new AlbumLoader.SongsLoadedCallback() {
                @Override
                public void onSongsLoaded(List<Song> songList) {
                    songs = songList;
                    notifyDataSetChanged();
                }
            });
            albumLoader.loadArtist(itemId);
            Artist artist = MusicRepository.getArtistById(itemId);
            if (artist != null) {
                collapsingToolbar.setTitle(artist.getName());
                Picasso.with(context)
                        .load(artist.getImageUrl())
                        .placeholder(R.drawable.bg_default_album_art)
                        .into(headerImage);
            }
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            // A null entry leaves the row untouched.
            Song song = songs.get(position);
            if (song != null) {
                // The row title shows the song's title.
                String name = song.getTitle();
                holder.songName.setText(name);
                holder.artistDuration.setText(song.getSubtitle());
                // Checked again on every bind, so a recycled row does not keep another song's
                // button state.
                if (MusicRepository.hasDownload(song.getSongId())) {
                    holder.downloadButton.setEnabled(false);
                } else {
                    holder.downloadButton.setEnabled(true);
                }

                Picasso.with(context)
                        .load(song.getThumbnailUrl())
                        .placeholder(R.drawable.ic_album)
                        .into(holder.thumbnail);
            }
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.inflate_allsongsitem, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the callback delivered a null list.
            return songs != null ? songs.size() : 0;
        }

        /**
         * Finds the row's views once and routes taps on both the row and its download button to
         * onClick.
         */
        protected class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView songName, artistDuration;
            ImageView thumbnail;

            Button downloadButton;

            public SongViewHolder(View rowView) {
                super(rowView);
                LinearLayout songRow = (LinearLayout) rowView.findViewById(R.id.inflate_allsong_row);

                songName = (TextView) rowView.findViewById(R.id.inflate_allsong_textsongname);
                artistDuration = (TextView) rowView.findViewById(R.id.inflate_allsong_textsongArtisName_duration);
                thumbnail = (ImageView) rowView.findViewById(R.id.inflate_allsong_imgSongThumb);
                ImageView more_icon = (ImageView) rowView.findViewById(R.id.img_moreicon);

                downloadButton = (Button) rowView.findViewById(R.id.downButton);

                // The same listener serves both views; onClick tells them apart by comparing the
                // clicked view with downloadButton.
                rowView.setOnClickListener(this);
                downloadButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                try {
                    // getAdapterPosition can be -1 when the item is no longer in the adapter.
                    // get(-1) then throws, and the catch below handles it.
                    Song song = songs.get(getAdapterPosition());
                    if (view == downloadButton) {
                        // The button is disabled right after the download starts, which blocks
                        // repeat taps until the next bind re-checks the repository.
                        DownloadManager2.getInstance().downloadSong(song, context, headerView);
                        view.setEnabled(false);
                    } else if (song != null) {
                        // Pauses only when this exact song is playing and not paused. For example,
                        // if it is paused or another song is playing, it starts playback from this
                        // list at the tapped song.
                        if (MusicPlaybackManager.getInstance().isPlayingSong(song) && !MusicPlaybackManager.getInstance().isPaused()) {
                            MusicPlaybackManager.getInstance().pause(song);
                        } else {
                            MusicPlaybackManager.getInstance().playFromList(songs, song, AlbumLoader.ContentType.All.ordinal(), -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.report("AlbumAndArtisDetailsActivity", e.toString());
                }

            }
        }
    }
}
