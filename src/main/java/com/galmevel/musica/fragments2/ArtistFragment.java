/*
 * Shows every artist as a two-column grid with name, song count and image, and opens the shared
 * detail screen for the tapped artist. The fragment inflates its layout, and initViews attaches a
 * grid layout manager and an ArtistAdapter whose constructor loads all artists from
 * MusicRepository. filterArtists later swaps the shared artists list for search results or the
 * full list and tells the adapter to redraw. Binding and clicks both read that same list, so a
 * click resolves the artist shown at the tapped position.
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
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.utility.Helper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column grid of artists, filled from the repository's artist list and narrowed by
 * filterArtists.
 */
public class ArtistFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    /**
     * Shared by the fragment, the adapter and the view holders; it is reassigned by loading and
     * filtering, never edited in place.
     */
    private List<Artist> artists = new ArrayList<Artist>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_artist, null);

        initViews(rootView, savedInstanceState);

        return rootView;
    }

    public void initViews(View rootView, Bundle savedInstanceState) {

        recyclerView = rootView.findViewById(R.id.recycler_artist);
        // Two spans, so each artist cell takes half the grid width.
        GridLayoutManager glm=new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(glm);

        // The constructor fills the list immediately, so artists are shown without any filter
        // applied.
        adapter = new ArtistAdapter(getActivity());
        recyclerView.setAdapter(adapter);

    }

    /**
     * Requires onCreateView to have run, since adapter is created there, and a non-null filter. An
     * empty filter restores the full list: "" leads to getAllArtists, while "ab" leads to
     * searchArtists("ab"), whose matching rules live in MusicRepository.
     */
    public void filterArtists(String filter) {

        if (filter.isEmpty()) {

            artists = MusicRepository.getAllArtists();

        }
        else {
            artists = MusicRepository.searchArtists(filter);
        }

        // Redraws the whole grid because the list was replaced wholesale, not adjusted item by
        // item.
        adapter.notifyDataSetChanged();

    }

    public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {

        private Context context;

        public ArtistAdapter(Context context) {
            ImageLoader.getInstance();
            this.context = context;

            loadArtists();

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

        /**
         * Replaces whatever filtered list was in place with every artist.
         */
        public void loadArtists() {

            artists = MusicRepository.getAllArtists();

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ArtistViewHolder artistViewHolder, int i) {

            Artist artist = artists.get(i);

            if (artist != null) {

                String name = artist.getName();

                artistViewHolder.nameView.setText(name);
                // Joins the count, a space and the localized word, for example 12 songs shows as
                // "12 " followed by the song string; getString needs the fragment to be attached.
                artistViewHolder.songCountView.setText(artist.getSongCount() + " " + getString(R.string.song) );

                // Loaded asynchronously, with ic_album shown until the image arrives.
                RequestCreator requestCreator = Picasso.with(context).load(artist.getImageUrl());

                requestCreator.placeholder(R.drawable.ic_album);

                requestCreator.into(artistViewHolder.coverView);
            }

        }

        @Override
        public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The parent supplies layout parameters only; the RecyclerView attaches the cell
            // itself.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_grid_item, parent, false);
            ArtistViewHolder holder = new ArtistViewHolder(view);

            return holder;
        }

        @Override
        public int getItemCount() {
            // Guards against a repository call having stored a null list.
            return artists != null ? artists.size() : 0;
        }

        protected class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView coverView;
            TextView nameView;
            TextView songCountView;

            public ArtistViewHolder(final View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.line1);
                // The artist cell fills the second line with the song count.
                songCountView = (TextView) itemView.findViewById(R.id.line2);
                coverView = (ImageView) itemView.findViewById(R.id.icon);
                coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                try {

                    // Uses the holder's current position so the id matches the list at tap time,
                    // including after a filter change.
                    int id = artists.get(this.getAdapterPosition()).getId();

                    Intent mIntent = new Intent(context, AlbumAndArtisDetailsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("id", id);
                    // The Artis ordinal under "tagfor" tells the detail activity that "id" is an
                    // artist id rather than an album id.
                    extras.putLong("tagfor",
                            AlbumLoader.ContentType.Artis.ordinal());
                    mIntent.putExtras(extras);
                    ((Activity)context).startActivity(mIntent);

                    ((Activity)context).overridePendingTransition(0, 0);

                } catch (Exception ex) {
                    // Failures such as a stale position or a non-Activity context are printed and
                    // reported under this fragment's tag instead of crashing.
                    ex.printStackTrace();
                    Helper.report("FragmentArtist", ex.toString());
                }
            }
        }
    }

}
