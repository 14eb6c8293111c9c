/*
 * Shows albums in a two-column grid whose adapter starts loading as soon as it is built. The
 * adapter registers a listener on the shared AlbumLoader and then requests a load. When the list
 * arrives, it replaces the adapter's list and refreshes the grid. Each cell shows the album title,
 * a subtitle and the artwork, which Picasso fetches from the album's artwork URL with a
 * placeholder while it loads.
 */
package com.galmevel.musica.fragments;

import android.content.Context;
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
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.models.Album;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends Fragment {

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;

    public static AlbumFragment newInstance(int type, Context context) {
        AlbumFragment albumFragment = new AlbumFragment();
        return albumFragment;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters declared on the root element are not
        // applied against the container.
        View view = inflater.inflate(R.layout.fragmentchild_album, null);
        initViews(view, savedInstanceState);
        return view;
    }

    private void initViews(View view, Bundle savedInstanceState) {

        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview_grid);
        // Two spans, so albums fill the grid two per row in list order.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));

        adapter = new AlbumAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

        /**
         * Starts empty so counting and binding work before the loader reports back; the loader
         * callback then replaces the whole list.
         */
        private List<Album> albums = new ArrayList<>();
        private Context context;

        public AlbumAdapter(Context context) {
            ImageLoader.getInstance();

            this.context = context;

            // Loading starts during construction; the result arrives later through the listener
            // set in loadAlbums.
            loadAlbums();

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


        public void loadAlbums() {
            final AlbumLoader albumLoader = AlbumLoader.getInstance();
            // The listener is set before the load is requested, so a result delivered right away
            // still reaches this adapter.
            albumLoader.setAlbumsListener(new AlbumLoader.AlbumsListener() {
                @Override
                public void onAlbumsLoaded(List<Album> theAlbums) {
                    // The list from the loader replaces the old one rather than being merged with
                    // it.
                    albums = theAlbums;
                    notifyDataSetChanged();
                }
            });
            albumLoader.loadAlbums();
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            Album album = albums.get(position);
            // A null entry is skipped, so its cell keeps whatever text and image it last bound.
            if (album != null) {
                holder.titleText.setText(album.getTitle());

                String albumSubTitle = "300 Albums";
                holder.subtitleText.setText(albumSubTitle);

                // Picasso shows the ic_album placeholder until the artwork loads into the recycled
                // image view.
                RequestCreator requestCreator = Picasso.with(context).load(album.getArtworkUrl());
                requestCreator.placeholder(R.drawable.ic_album);
                requestCreator.into(holder.artworkView);
            }
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_grid_item, parent, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list from the loader counts as zero albums.
            return albums != null ? albums.size() : 0;
        }

        protected class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            TextView titleText;
            TextView subtitleText;
            ImageView artworkView;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView)itemView.findViewById(R.id.line1);
                subtitleText = (TextView)itemView.findViewById(R.id.line2);
                artworkView = (ImageView)itemView.findViewById(R.id.icon);
                // Center crop fills the whole image view and trims the overflow instead of leaving
                // empty bands.
                artworkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

            }
        }
    }
}
