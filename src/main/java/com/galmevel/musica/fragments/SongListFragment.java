/*
 * Lists one category of songs from the repository and refills it whenever the player state
 * observable reports an update. The category is stored in the fragment's arguments and decides
 * which repository query fills the shared songs list, both on view creation and in onUpdate.
 * Tapping a row pauses the current song or counts a listen and plays the category's list with a
 * matching content type. Each row's download button hands the song to DownloadManager2 and is
 * disabled once the repository has that download.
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
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.helper.ListenTracker;
import com.galmevel.musica.manager.DownloadManager2;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.observablelib.ChangeListener;
import com.galmevel.musica.observablelib.ObservableSource;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends Fragment implements ChangeListener{

    private ListView listView;
    private SongListAdapter adapter;
    /**
     * Set by the two-argument constructor, then replaced by the host's context in onCreateView.
     */
    private Context context;
    private ObservableSource observable;
    /**
     * Kept so the download button can pass the fragment's root view to DownloadManager2.
     */
    private View rootView;

    /**
     * The same list instance is kept for the fragment's life; initViews and onUpdate clear and
     * refill it in place, and the adapter reads it directly.
     */
    private List<Song> songs = new ArrayList<>();

    public SongCategory category;

    /**
     * The system re-creates the fragment on restore with this constructor; the category comes
     * back from the arguments and the context from the host, in onCreateView.
     */
    public SongListFragment() {
    }

    /**
     * The category is written into the arguments Bundle as well as the field, so onCreateView can
     * read it back after the system re-creates the fragment.
     */
    public SongListFragment(Context context, SongCategory category) {
        this.context = context;
        this.category = category;
        setArguments(new Bundle());
        getArguments().putSerializable("category", category);
    }

    /**
     * Repository query per category: LatestSong uses getAllSongs, ModernSong uses getPopularSongs,
     * and any other value, including null, uses getFeaturedSongs.
     */
    public enum SongCategory{
        LatestSong,
        ModernSong,
        ClassicSong;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentchild_dashboard_list, null);
        this.context = getContext();
        // Requires arguments holding the category key, as the two-argument constructor sets up.
        this.category = (SongCategory) getArguments().getSerializable("category");
        this.rootView = view;
        initViews(view);
        // Subscribes to the state observable; onDestroy removes the subscription through
        // clearObservers(this).
        observable = PlayerState.getInstance().getStateObservable();
        observable.addObserver(SongListFragment.this);
        return view;
    }

    @Override
    public void onDestroy() {
        observable.clearObservers(this);
        super.onDestroy();
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.recycler_dashboard_list);
        // Clearing first keeps a re-created view from appending the category's songs a second
        // time.
        songs.clear();
        if (this.category == SongCategory.LatestSong) {
            songs.addAll(MusicRepository.getAllSongs());
        } else if (this.category == SongCategory.ModernSong) {
            songs.addAll(MusicRepository.getPopularSongs());
        } else {
            songs.addAll(MusicRepository.getFeaturedSongs());
        }

        // The dataList argument is not kept; the adapter reads the fragment's songs field, which
        // is the same list here.
        adapter = new SongListAdapter(this.context, songs);
        listView.setAdapter(adapter);
    }


    @Override
    public void onLoadingChanged(boolean loading) {}

    @Override
    public void onUpdate() {
        try {
            MusicRepository.clearCache();
            // The same three-way choice as in initViews. If a query throws after this clear, the
            // list stays empty, the adapter is not notified, and the exception is only printed.
            songs.clear();
            if (this.category == SongCategory.LatestSong) {
                songs.addAll(MusicRepository.getAllSongs());
            } else if (this.category == SongCategory.ModernSong) {
                songs.addAll(MusicRepository.getPopularSongs());
            } else {
                songs.addAll(MusicRepository.getFeaturedSongs());
            }
            // Needed because the list was changed in place; without it the ListView keeps drawing
            // the old row count.
            adapter.notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public class SongListAdapter extends BaseAdapter {

        class SongListViewHolder {
            TextView titleView;
            TextView subtitleView;
            Button downButton;
            ImageView thumbView;
            ImageView moreIcon;
        }

        private Context context = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions displayOptions;


        public SongListAdapter(Context context, List<Song> dataList){
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.bg_default_album_art);
            builder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            builder.showImageOnFail(R.drawable.bg_default_album_art);

            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            this.displayOptions = builder.build();

            this.context = context;
        }

        @Override
        public int getCount() {
            // songs is created with the fragment and never reassigned, so no null check is needed.
            return songs.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            SongListViewHolder holder = null;
            View rowView = null;
            if(view == null){
                holder = new SongListViewHolder();
                // Inflating against the parent with attachToRoot false gives the row the parent's
                // layout params without adding it twice.
                rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inflate_allsongsitem, viewGroup, false);
                LinearLayout linearLayout = (LinearLayout) rowView.findViewById(R.id.inflate_allsong_row);
                holder.titleView = (TextView) rowView.findViewById(R.id.inflate_allsong_textsongname);
                holder.subtitleView = (TextView) rowView.findViewById(R.id.inflate_allsong_textsongArtisName_duration);
                holder.thumbView = (ImageView) rowView.findViewById(R.id.inflate_allsong_imgSongThumb);
                holder.moreIcon = (ImageView) rowView.findViewById(R.id.img_moreicon);
                holder.downButton = (Button) rowView.findViewById(R.id.downButton);
                rowView.setTag(holder);
            }else {
                holder = (SongListViewHolder)view.getTag();
                rowView = view;
            }
            if (songs != null) {
                final Song song = songs.get(position);
                holder.subtitleView.setText(song.getArtistName());
                holder.titleView.setText(song.getTitle());
                String pic = song.getThumbnailUrl();
                imageLoader.displayImage(pic, holder.thumbView, displayOptions);
                // The button state is set on every bind because a recycled row keeps its previous
                // state; a song whose download id is already stored gets a disabled button.
                if(MusicRepository.hasDownload(song.getDownloadId())){
                    holder.downButton.setEnabled(false);
                }else{
                    holder.downButton.setEnabled(true);
                }
                holder.downButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled at once, but a later rebind enables it again
                        // until the repository reports the download.
                        DownloadManager2.getInstance().downloadSong(song, context, rootView);
                        v.setEnabled(false);
                    }
                });

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((KSBaseActivity)getActivity()).onSongSelected(song);
                        if (null != song) {
                            if (MusicPlaybackManager.getInstance().isPlayingSong(song) && !MusicPlaybackManager.getInstance().isPaused()) {
                                MusicPlaybackManager.getInstance().pause(song);
                            }else{
                                // A listen is counted when the row plays the song, not when it is drawn.
                                try{
                                    ListenTracker.track(song.getSongId());
                                }catch (NumberFormatException e){
                                    e.printStackTrace();
                                }
                                // A snapshot of songs, so a later refill in onUpdate does not
                                // change the playlist already handed to the player.
                                final List<Song> currentPlaylist = new ArrayList<Song>();
                                currentPlaylist.addAll(songs);
                                // Each category maps to the content type of the same name; for
                                // example ModernSong passes ContentType.ModernSong.ordinal(). The
                                // default branch plays nothing.
                                switch (category) {
                                    case LatestSong:
                                        MusicPlaybackManager.getInstance().playFromList(currentPlaylist, song, AlbumLoader.ContentType.LatestSong.ordinal(), -1);
                                        break;
                                    case ModernSong:
                                        MusicPlaybackManager.getInstance().playFromList(currentPlaylist, song, AlbumLoader.ContentType.ModernSong.ordinal(), -1);
                                        break;
                                    case ClassicSong:
                                        MusicPlaybackManager.getInstance().playFromList(currentPlaylist, song, AlbumLoader.ContentType.ClassicSong.ordinal(), -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                    }
                });

                // Same tint and alpha handling as the download list: API 16 and up use
                // setImageAlpha, older levels use setAlpha.
                holder.moreIcon.setColorFilter(Color.DKGRAY);
                if (Build.VERSION.SDK_INT > 15)
                    holder.moreIcon.setImageAlpha(255);
                else
                    holder.moreIcon.setAlpha(255);

                holder.moreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PopupMenu popup = new PopupMenu(context, v);
                            popup.getMenuInflater().inflate(R.menu.list_item_option, popup.getMenu());
                            popup.show();

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Menu items have no actions here.
                                    switch (item.getItemId()) {
                                        // Every item tap is consumed without any other effect.
                                        default:
                                            return true;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });
            }

            // Either the newly inflated row or the recycled view, now bound to this position.
            return rowView;
        }
    }
}
