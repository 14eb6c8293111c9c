/*
 * Lists the downloaded songs and reloads them whenever the player state's change notifier reports
 * an update. onCreateView builds the list and adapter, loads the downloads, then registers the
 * fragment as an observer, and onDestroy removes it. Tapping a row pauses the song if it is the
 * one playing, or otherwise counts a listen and plays it with the whole download list as the
 * playlist. The row's menu deletes a download's Realm record and its file in an async transaction,
 * then reloads the list on the main thread.
 */
package com.galmevel.musica.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.galmevel.musica.R;
import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.helper.ListenTracker;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.models.Download;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.observablelib.ChangeListener;
import com.galmevel.musica.observablelib.DownloadNotifier;
import com.galmevel.musica.manager.PlayerState;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllSongsFragment extends Fragment implements ChangeListener {

    private ListView listView;
    private AllSongsAdapter adapter;
    private DownloadNotifier observable;
    /**
     * Replaced as a whole by refreshSongs; the adapter reads this field directly rather than
     * holding its own copy, so getCount and getView always see the latest list.
     */
    private List<Download> songs = new ArrayList<>();
    public AllSongsFragment() {
    }

    /**
     * Both arguments are ignored; the result is the same as the public no-argument constructor.
     */
    public static AllSongsFragment newInstance(int sectionNumber, Context context) {
        AllSongsFragment fragment = new AllSongsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentchild_mostplay, null);
        // initViews must come before refreshSongs, which calls adapter.notifyDataSetChanged. In
        // the reverse order the adapter is still null, the resulting exception is caught and
        // printed, and the list is shown without the notify.
        initViews(view);
        refreshSongs();
        observable = PlayerState.getInstance().getChangeNotifier();
        // Registered on each view creation and removed in onDestroy through clearObservers(this).
        observable.addObserver(this);
        return view;
    }

    private void refreshSongs(){
        try {
            // If getDownloads throws, the assignment never happens and the previous list stays on
            // screen; the exception is only printed.
            this.songs = MusicRepository.getDownloads();
            adapter.notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.recycler_allSongs);

        adapter = new AllSongsAdapter(getContext());

        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        observable.clearObservers(this);
        super.onDestroy();
    }

    @Override
    public void onUpdate() {
        // The reload is posted to the main looper, so the list swap and notifyDataSetChanged run
        // on the UI thread whatever thread delivers the update.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshSongs();
            }
        });
    }

    /**
     * Loading changes do not affect this list.
     */
    @Override
    public void onLoadingChanged(boolean loading) {

    }

    /**
     * Row adapter over the fragment's songs list; each Download supplies its Song for display and
     * playback.
     */
    public class AllSongsAdapter extends BaseAdapter{

        class AllSongsViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView thumbView;
            ImageView moreIcon;
            Button downButton;
        }

        private Context context = null;
        private LayoutInflater inflater;
        /**
         * Universal Image Loader's shared singleton, so thumbnails share its memory and disk
         * caches with the rest of the app.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions displayOptions;


        public AllSongsAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);

            // The default album art covers the loading, empty-URL and failed cases. RGB_565 stores
            // 2 bytes per pixel instead of ARGB_8888's 4, halving thumbnail memory at the cost of
            // alpha.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.bg_default_album_art);
            builder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            builder.showImageOnFail(R.drawable.bg_default_album_art);

            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            displayOptions = builder.build();
        }

        @Override
        public int getCount() {
            // A null list is shown as zero rows instead of throwing.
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

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            AllSongsViewHolder holder;

            // A new row is inflated only when there is no recycled view; a recycled row reuses the
            // holder kept in its tag, which skips the findViewById lookups.
            if(view == null){

                view = inflater.inflate(R.layout.inflate_allsongsitem, null);
                holder = new AllSongsViewHolder();
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.inflate_allsong_row);
                holder.titleView = (TextView) view.findViewById(R.id.inflate_allsong_textsongname);
                holder.subtitleView = (TextView) view.findViewById(R.id.inflate_allsong_textsongArtisName_duration);
                holder.thumbView = (ImageView) view.findViewById(R.id.inflate_allsong_imgSongThumb);
                holder.moreIcon = (ImageView) view.findViewById(R.id.img_moreicon);
                // Every row here is already a download, so the overflow icon is shown and the
                // download button is hidden.
                holder.moreIcon.setVisibility(View.VISIBLE);
                holder.downButton = (Button) view.findViewById(R.id.downButton);
                holder.downButton.setVisibility(View.GONE);
                view.setTag(holder);
            }else {
                holder = (AllSongsViewHolder)view.getTag();
            }
            final Song song = songs.get(position).getSong();
            holder.subtitleView.setText(song.getArtistName());
            // The title column shows the song's title, and the second line shows the artist
            // name.
            holder.titleView.setText(song.getTitle());
            String pic = song.getThumbnailUrl();
            imageLoader.displayImage(pic, holder.thumbView, displayOptions);

            // Listeners are set again on every bind, so a recycled row acts on the position it now
            // shows and not on the one it was built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Song song = songs.get(position).getSong();
                    ((KSBaseActivity)getActivity()).onSongSelected(song);
                    // The whole download list is passed in display order with the tapped song.
                    // Tapping row 2 of 5 passes all 5 songs with row 2's song as the start.
                    List<Song> currentPlaylist = new ArrayList<Song>();
                    for(Download download : songs){
                        currentPlaylist.add(download.getSong());
                    }
                    if (null != song) {
                        // If this song is current and not paused, a tap pauses it; if another song
                        // is current or this one is paused, the tap counts a listen and starts
                        // playback from the list.
                        if (MusicPlaybackManager.getInstance().isPlayingSong(song) && !MusicPlaybackManager.getInstance().isPaused()) {
                            MusicPlaybackManager.getInstance().pause(song);
                        }else{
                            // A listen is counted when the row plays the song, not on every bind
                            // while scrolling. A song id that is not numeric is printed and skipped.
                            try{
                                ListenTracker.track(song.getSongId());
                            }catch (NumberFormatException e){
                                e.printStackTrace();
                            }
                            MusicPlaybackManager.getInstance().playFromList(currentPlaylist, song, AlbumLoader.ContentType.Download.ordinal(), -1);
                        }
                    }

                }
            });
            // The icon is tinted dark gray at full opacity. setImageAlpha exists from API 16, so
            // SDK levels above 15 use it and older ones fall back to setAlpha.
            holder.moreIcon.setColorFilter(Color.DKGRAY);
            if (Build.VERSION.SDK_INT > 15)
                holder.moreIcon.setImageAlpha(255);
            else
                holder.moreIcon.setAlpha(255);

            holder.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The listener is attached just after show(), still on the UI thread, so
                        // it is in place before any item tap can be delivered.
                        PopupMenu popup = new PopupMenu(context, v);
                        popup.getMenuInflater().inflate(R.menu.download_menu, popup.getMenu());
                        popup.show();

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();
                                // Only the delete item acts; any other item is still reported as
                                // handled by the true below.
                                if (id == R.id.menuDelete){

                                    try {
                                        // Uses the position captured when the row was bound.
                                        Download download = songs.get(position);
                                        if(download != null) {
                                            // Title, file and id are copied into finals before the async
                                            // transaction. The background thread must not touch
                                            // the managed Download object, which belongs to this
                                            // thread.
                                            final String title = download.getSong().getTitle();
                                            final File file = new File(download.getFilePath());
                                            final String songId = download.getId();

                                            // Delete the download record and its file in a background transaction.
                                            final Realm realm = Realm.getDefaultInstance();
                                            // The record is looked up by id on the background
                                            // Realm that the transaction supplies. The file is
                                            // deleted only after deleteFromRealm returns, so an
                                            // exception from the record removal also leaves the
                                            // file in place.
                                            realm.executeTransactionAsync(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm bgRealm) {
                                                    RealmQuery<Download> downloads = bgRealm.where(Download.class);
                                                    downloads.equalTo("id", songId);
                                                    Download storedDownload = downloads.findFirst();
                                                    storedDownload.deleteFromRealm();
                                                    file.delete();
                                                }
                                            }, new Realm.Transaction.OnSuccess() {
                                                @Override
                                                public void onSuccess() {
                                                    // The toast and reload are posted to the main
                                                    // looper, and the list is reloaded only after the
                                                    // delete has committed.
                                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(context, "បានលុប: " + title, Toast.LENGTH_SHORT).show();
                                                            refreshSongs();
                                                        }
                                                    });
                                                    // getDefaultInstance increments Realm's reference
                                                    // count, so closing the instance opened above
                                                    // balances it.
                                                    realm.close();
                                                }
                                            }, new Realm.Transaction.OnError() {
                                                @Override
                                                public void onError(Throwable error) {
                                                    // Closing here as well keeps the instance's open and
                                                    // close paired whether the transaction succeeds or
                                                    // fails.
                                                    realm.close();
                                                }
                                            });
                                        }
                                    }catch(Exception ex){
                                        Realm.getDefaultInstance().close();
                                        ex.printStackTrace();
                                    }
                                }
                                // Every menu click is reported as consumed, so the popup never
                                // passes it on.
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return view;
        }
    }
}
