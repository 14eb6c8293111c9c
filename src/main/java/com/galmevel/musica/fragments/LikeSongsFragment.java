/*
 * Lists the favorite songs and keeps that list current while the fragment is alive. On view
 * creation it builds the list adapter, asks the shared AlbumLoader for songs, and subscribes to
 * the player's change notifier so that each onUpdate reloads them; onDestroy unsubscribes. Each
 * row shows title, subtitle and thumbnail, and enables its download button only when the song has
 * no stored download. A tap on a row toggles or starts playback, and the more icon opens an
 * options popup. Playback receives the whole list as its queue, tagged with the Favorite content
 * type.
 */
package com.galmevel.musica.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.galmevel.musica.R;
import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.helper.ListenTracker;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.manager.DownloadManager2;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.models.PlaylistEntry;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.observablelib.ChangeListener;
import com.galmevel.musica.observablelib.DownloadNotifier;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LikeSongsFragment extends Fragment implements ChangeListener {

    private ListView listView;
    private SongsAdapter adapter;
    /**
     * Replaced whole by each loader callback. getView and the row click handler read it when they
     * run, so a tap builds its queue from the latest list.
     */
    private List<PlaylistEntry> songs = new ArrayList<>();
    private View view;

    private DownloadNotifier changeNotifier;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentchild_likesongs, null);
        initViews(view);
        // Kept so the download button can pass this root view to DownloadManager2.
        this.view = view;
        // Must follow initViews, because the loader callback calls notifyDataSetChanged on the
        // adapter created there.
        loadSongs();

        // Reload the list whenever the notifier reports a change
        changeNotifier = PlayerState.getInstance().getChangeNotifier();
        // The notifier comes from the PlayerState singleton and outlives this fragment, so
        // onDestroy detaches the fragment from it again.
        changeNotifier.addObserver(this);

        return view;
    }

    @Override
    public void onDestroy(){
        // Assumes onCreateView ran; otherwise changeNotifier is null here.
        changeNotifier.clearObservers(this);
        super.onDestroy();
    }

    private void loadSongs() {
        final AlbumLoader albumLoader = AlbumLoader.getInstance();
        // The listener is registered on AlbumLoader itself before the load is requested, so a
        // result delivered right away still reaches this fragment's adapter.
        AlbumLoader.setSongsListener(new AlbumLoader.SongsLoadedListener() {
            @Override
            public void onSongsLoaded(List<PlaylistEntry> theSongs) {
                songs = theSongs;
                adapter.notifyDataSetChanged();
            }
        });
        albumLoader.loadSongs();
    }
    public static LikeSongsFragment newInstance(int type, Context context) {
        LikeSongsFragment likeSongsFragment = new LikeSongsFragment();
        return likeSongsFragment;
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.recycler_likesongs);
        adapter = new SongsAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onUpdate() {
        // Every update triggers a full reload rather than an incremental change.
        loadSongs();
    }

    public class SongsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Built once per adapter. The default album art stands in while loading, for an empty path
         * and on failure, and images are cached in memory and on disk in RGB_565.
         */
        private DisplayImageOptions imageOptions;

        public SongsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.bg_default_album_art);
            builder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            builder.showImageOnFail(R.drawable.bg_default_album_art);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            imageOptions = builder.build();
        }


        @Override
        public int getCount() {
            // A null list from the loader counts as an empty list.
            return songs != null ? songs.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        class SongViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView artworkView;
            ImageView moreIconView;
            Button downloadButton;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {


            final SongViewHolder holder;
            // A row is inflated and its views cached in a tagged holder only when the list offers
            // no view to recycle; otherwise the holder comes back from the tag. Every field below
            // is set again on each call, so a recycled row does not keep another song's state.
            if (convertView == null) {
                holder = new SongViewHolder();
                convertView = inflater.inflate(R.layout.inflate_allsongsitem, null);

                LinearLayout mainContainer = (LinearLayout) convertView.findViewById(R.id.inflate_allsong_row);

                holder.titleView = (TextView) convertView.findViewById(R.id.inflate_allsong_textsongname);

                holder.subtitleView = (TextView) convertView.findViewById(R.id.inflate_allsong_textsongArtisName_duration);
                holder.artworkView = (ImageView) convertView.findViewById(R.id.inflate_allsong_imgSongThumb);
                holder.moreIconView = (ImageView) convertView.findViewById(R.id.img_moreicon);
                holder.downloadButton = (Button) convertView.findViewById(R.id.downButton);

                convertView.setTag(holder);
            } else {
                holder = (SongViewHolder) convertView.getTag();
            }

            // Resolved once and captured by the click handlers below, so each handler acts on the
            // song bound in this call.
            final Song song = songs.get(position).getSong();

            holder.subtitleView.setText(song.getSubtitle());
            // The title view shows the song's title.
            holder.titleView.setText(song.getTitle());
            String imagePath = song.getThumbnailUrl();
            imageLoader.displayImage(imagePath, holder.artworkView, imageOptions);

            // Set in both branches because a recycled row may still carry the disabled state from
            // another song.
            if(MusicRepository.hasDownload(song.getSongId())) {
                holder.downloadButton.setEnabled(false);
            } else {
                holder.downloadButton.setEnabled(true);
            }

            // Disabling the button right after the request stops a second tap on this row; the
            // next bind works out the state again from MusicRepository.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadManager2.getInstance().downloadSong(song, context, view);
                    v.setEnabled(false);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {

                    // The queue is rebuilt from the current list on each tap, keeping the order
                    // shown.
                    List<Song> songList = new ArrayList<Song>();
                    for (PlaylistEntry entry: songs) {
                        songList.add(entry.getSong());
                    }

                    ((KSBaseActivity)getActivity()).setCurrentSong(song);

                    if(song == null)
                        return;

                    // Tapping the song that is already loaded toggles it: a playing song is
                    // paused, and a paused one is passed to playFromList again. Any other song is
                    // recorded as a listen and then played. For example, tapping row 2 while it
                    // plays pauses it, and tapping it again calls playFromList with the same list.
                    if (MusicPlaybackManager.getInstance().isPlayingSong(song)) {
                        if(!MusicPlaybackManager.getInstance().isPaused()) {
                            MusicPlaybackManager.getInstance().pause(song);
                        } else {
                            MusicPlaybackManager.getInstance().playFromList(songList, song, AlbumLoader.ContentType.Favorite.ordinal(), -1);
                        }
                    } else {
                        try{
                            // A listen is recorded when the row starts the song, not on every
                            // bind; an id that is not a number is only logged.
                            ListenTracker.track(Long.valueOf(song.getIdString()));
                        } catch (NumberFormatException e) {e.printStackTrace();}

                        // Plays the tapped song with the full favorites list as its queue.
                        MusicPlaybackManager.getInstance().playFromList(songList, song, AlbumLoader.ContentType.Favorite.ordinal(), -1);
                    }

                }
            });


            holder.moreIconView.setColorFilter(Color.DKGRAY);
            // Full opacity goes through setImageAlpha on API 16 and later, and through the older
            // setAlpha below that.
            if (Build.VERSION.SDK_INT > 15) {
                holder.moreIconView.setImageAlpha(255);
            } else {
                holder.moreIconView.setAlpha(255);
            }

            holder.moreIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception while building or showing the popup is only printed, so a
                    // failed menu does not stop the list.
                    try {
                        //creating a popup menu
                        PopupMenu popup = new PopupMenu(context, view);
                        //inflating menu from xml resource
                        popup.getMenuInflater().inflate(R.menu.list_item_option, popup.getMenu());
                        //displaying the popup
                        popup.show();
                        //adding click listener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    default:
                                        break;
                                }
                                // Returning true marks every selection as handled.
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The same row view is returned whether it was inflated here or recycled.
            return convertView;
        }
    }

}
