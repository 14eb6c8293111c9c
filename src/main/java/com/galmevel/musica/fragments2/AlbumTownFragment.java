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

import d.d.a.b.c_2;
import d.d.a.b.d_2;
import d.f.a.t;
import d.f.a.x;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column grid of the albums that belong to the first stored Production record.
 */
public class AlbumTownFragment extends Fragment {

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private List<Album> albums = new ArrayList<Album>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_albumtown, null);

        initViews(rootView, savedInstanceState);

        return rootView;
    }

    public void initViews(View rootView, Bundle savedInstanceState) {

        recyclerView = rootView.findViewById(R.id.recycler_albumtown);
        GridLayoutManager glm=new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(glm);

        adapter = new AlbumAdapter(getActivity());
        recyclerView.setAdapter(adapter);

    }

    public class AlbumAdapter extends RecyclerView.g<AlbumAdapter.AlbumViewHolder> {

        private Context context;

        public AlbumAdapter(Context context) {
            d_2.b();
            this.context = context;

            loadAlbums();

            c_2.b_2 displayOptionsBuilder = new c_2.b_2();
            displayOptionsBuilder.c(R.drawable.bg_default_album_art);
            displayOptionsBuilder.a(R.drawable.bg_default_album_art);
            displayOptionsBuilder.b(R.drawable.bg_default_album_art);
            displayOptionsBuilder.a(true);
            displayOptionsBuilder.b(true);
            displayOptionsBuilder.c(true);
            displayOptionsBuilder.a(Bitmap.Config.RGB_565);
            displayOptionsBuilder.a();

        }

        public void loadAlbums() {
            // Only the first Production record is used. If there is none, albums keeps its earlier
            // contents, which start out as an empty list.
            Production productionTown = (Production) MusicRepository.getRealm().c(Production.class).b();

            MusicRepository.closeRealm();

            if (productionTown != null) {

                albums = MusicRepository.getAlbumsByProduction(productionTown.getId());

            }

            d();
        }

        @Override
        public void b(AlbumViewHolder albumViewHolder, int i) {

            // A null entry binds nothing, so a recycled holder keeps the title and image it showed
            // before.
            Album album = albums.get(i);

            if (album != null) {

                String name = album.getName();

                albumViewHolder.titleView.setText(name);

                x requestCreator = t.a(context).a(album.getImageUrl());

                requestCreator.a(R.drawable.ic_album);

                requestCreator.a(albumViewHolder.coverView);

            }

        }

        @Override
        public AlbumViewHolder b(ViewGroup parent, int viewType) {

            final View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_grid_item, parent, false);

            AlbumViewHolder holder = new AlbumViewHolder(sView);

            return holder;
        }

        @Override
        public int a() {
            // A null list is counted as empty.
            return albums != null ? albums.size() : 0;
        }

        protected class AlbumViewHolder extends RecyclerView.c0 implements View.OnClickListener {

            ImageView coverView;
            TextView titleView;

            public AlbumViewHolder(final View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.line1);
                coverView = (ImageView) itemView.findViewById(R.id.icon);
                coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                try {

                    // The list belongs to the fragment and is read at click time. Any failure
                    // here, such as an index out of range, is reported under FragmentAlbumTown
                    // instead of crashing.
                    int id = albums.get(this.f()).getId();

                    Intent mIntent = new Intent(context, AlbumAndArtisDetailsActivity.class);
                    Bundle extras = new Bundle();
                    // The detail activity reads "id" and "tagfor". tagfor is the enum ordinal, so
                    // reordering ContentType changes what the activity receives.
                    extras.putInt("id", id);
                    extras.putLong("tagfor",
                            AlbumLoader.ContentType.Album.ordinal());
                    mIntent.putExtras(extras);
                    ((Activity)context).startActivity(mIntent);

                    ((Activity)context).overridePendingTransition(0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Helper.report("FragmentAlbumTown", ex.toString());
                }
            }
        }
    }
}
