/*
 * Shows the albums that belong to the first Production record in the database as a two-column grid
 * of cover images with titles, and opens the album detail screen when a cell is tapped. The
 * fragment inflates its layout, then initViews attaches a grid layout manager and creates
 * AlbumAdapter, whose constructor loads the album list at once. The fragment's albums field is
 * shared with the adapter and its view holders: loadAlbums replaces it, binding reads from it, and
 * a click looks up the tapped album's id in it. Cover images are fetched asynchronously by
 * Picasso.
 */
package com.galmevel.musica.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.R;
import com.galmevel.musica.activities.AlbumAndArtisDetailsActivity;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Production;
import com.galmevel.musica.utility.Helper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class AlbumTownFragment extends Fragment {

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    /**
     * Starts as an empty list so getItemCount reports 0 until loadAlbums runs; it is replaced as a
     * whole, never changed in place.
     */
    private List<Album> albums = new ArrayList<Album>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_albumtown, null);

        initViews(rootView, savedInstanceState);

        return rootView;
    }

    public void initViews(View rootView, Bundle savedInstanceState) {

        recyclerView = rootView.findViewById(R.id.recycler_albumtown);
        // Two spans, so each album cell takes half the grid width.
        GridLayoutManager glm=new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(glm);

        // Creating the adapter loads the albums synchronously, so the grid's data is read while
        // the view is being created; the Activity passed here is later cast back to Activity to
        // start the detail screen.
        adapter = new AlbumAdapter(getActivity());
        recyclerView.setAdapter(adapter);

    }

    public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

        private Context context;

        public AlbumAdapter(Context context) {
            ImageLoader.getInstance();
            this.context = context;

            loadAlbums();

            DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
            displayOptionsBuilder.showImageOnLoading(R.drawable.bg_default_album_art);
            displayOptionsBuilder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            displayOptionsBuilder.showImageOnFail(R.drawable.bg_default_album_art);
            displayOptionsBuilder.cacheInMemory(true);
            displayOptionsBuilder.cacheOnDisk(true);
            displayOptionsBuilder.considerExifParams(true);
            displayOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            displayOptionsBuilder.build();

        }

        public void loadAlbums() {
            // Only the id of this Production is used afterwards, to select its albums.
            Production productionTown = MusicRepository.getRealm().where(Production.class).findFirst();

            MusicRepository.closeRealm();

            // With no Production in the database the list keeps its earlier contents, which on
            // first load is the empty list, so the grid stays empty.
            if (productionTown != null) {

                albums = MusicRepository.getAlbumsByProduction(productionTown.getId());

            }

            // Called from the constructor before the adapter is attached, so there is nothing to
            // redraw yet; a later call refreshes every visible cell.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder albumViewHolder, int i) {

            // The position comes from the RecyclerView and lies in 0 to getItemCount() - 1.
            Album album = albums.get(i);

            if (album != null) {

                String name = album.getName();

                albumViewHolder.titleView.setText(name);

                // Picasso loads the image asynchronously; pointing a recycled holder's ImageView
                // at a new request replaces any earlier request still pending for that view.
                RequestCreator requestCreator = Picasso.with(context).load(album.getImageUrl());

                requestCreator.placeholder(R.drawable.ic_album);

                requestCreator.into(albumViewHolder.coverView);

            }

        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The parent is passed only for layout parameters; false leaves attaching the cell to
            // the RecyclerView.
            final View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_grid_item, parent, false);

            AlbumViewHolder holder = new AlbumViewHolder(sView);

            return holder;
        }

        @Override
        public int getItemCount() {
            // Guards against loadAlbums having stored a null list.
            return albums != null ? albums.size() : 0;
        }

        protected class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView coverView;
            TextView titleView;

            public AlbumViewHolder(final View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.line1);
                coverView = (ImageView) itemView.findViewById(R.id.icon);
                coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The whole cell, not just the cover, opens the album.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                try {

                    // The holder's current adapter position is used, so the id matches the list as
                    // it is now; if the position is -1 (item no longer in the adapter) the lookup
                    // throws and the catch below reports it.
                    int id = albums.get(this.getAdapterPosition()).getId();

                    Intent mIntent = new Intent(context, AlbumAndArtisDetailsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("id", id);
                    // The enum ordinal under "tagfor" tells the detail activity that "id" is an
                    // album id; the artist grid sends the Artis ordinal under the same key.
                    extras.putLong("tagfor",
                            AlbumLoader.ContentType.Album.ordinal());
                    mIntent.putExtras(extras);
                    ((Activity)context).startActivity(mIntent);

                    ((Activity)context).overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    // Any failure here, including a context that is not an Activity, is printed
                    // and reported under this fragment's tag rather than crashing the click.
                    ex.printStackTrace();
                    Helper.report("FragmentAlbumTown", ex.toString());
                }
            }
        }
    }
}
