/*
 * Shows the albums that belong to one production, chosen by an id passed in the launching intent.
 * The production's name and image fill a collapsing toolbar header, and the albums fill a vertical
 * RecyclerView. onCreate must call readExtras before setupRecycler, because building the
 * AlbumAdapter immediately reads productionId. The adapter constructor calls loadHeader, which
 * starts the AlbumLoader request and looks up the production. When the loader's callback delivers
 * a list, the rows are redrawn, and tapping a row opens the album detail screen with that album's
 * id.
 */
package com.galmevel.musica.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.squareup.picasso.RequestCreator;
import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Production;
import com.galmevel.musica.utility.Helper;

import java.util.ArrayList;
import java.util.List;

public class AlbumByProduction extends BaseActivity
{

    private RecyclerView recyclerView;

    /**
     * Stays -1 when the intent carries no extras, and that -1 is then passed to both the
     * repository lookup and the album loader.
     */
    private int productionId = -1;

    private AlbumAdapter adapter;

    private LayoutInflater inflater;

    /**
     * Both header views are looked up in onCreate before the adapter exists, because the adapter's
     * loadHeader writes the title and image into them.
     */
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView headerImage;

    public AlbumByProduction()
    {
        ImageLoader.getInstance();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.activity_albumbyproduction, null);

        setContentView(R.layout.activity_albumbyproduction);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        // The title is cleared so nothing shows until loadHeader finds the production, and it
        // stays empty if none is found.
        collapsingToolbar.setTitle("");

        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.md_text_white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.md_text_white));

        headerImage = (ImageView) findViewById(R.id.image_header);

        // Must come before setupRecycler, since the adapter constructor uses productionId straight
        // away.
        readExtras();

        setupRecycler(rootView);

        super.setUp();
    }



    private void readExtras()
    {
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            // Bundle.getInt returns 0 when the key is absent, so an extras bundle without "id"
            // gives production id 0 rather than -1.
            this.productionId = b.getInt("id");
            b.getLong("tagfor");
        }
    }



    /**
     * Creating the adapter here also starts data loading, as a side effect of its constructor.
     */
    private void setupRecycler(View v)
    {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_production_detail);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Specify the layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Specify the adapter.
        adapter = new AlbumAdapter(getContext());
        recyclerView.setAdapter(adapter);
    }

    // Nested adapter class.
    public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>
    {
        private List<Album> albums;
        private Context context;

        /**
         * The list starts empty so getItemCount reports 0 until the loader's callback replaces it.
         */
        public AlbumAdapter(Context context)
        {
            ImageLoader.getInstance();

            albums = new ArrayList<Album>();
            this.context = context;

            // This single call starts the whole load, both the album query and the header lookup.
            loadHeader();

            // Album art display options (built but not kept).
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

        /**
         * The listener is registered through a static setter on AlbumLoader, so it is shared
         * state, and a later registration from another screen would replace this one. It is set
         * before loadByProduction is called so that a result from that call reaches this adapter.
         */
        public void loadAlbums()
        {
            // create task to get all albums
            AlbumLoader albumLoader = AlbumLoader.getInstance();
            // provide listener
            AlbumLoader.setListener(new AlbumLoader.AlbumsListener()
            {
                @Override
                public void onAlbumsLoaded(List<Album> loadedAlbums)
                {
                    // The list is replaced wholesale rather than merged, and a null list is
                    // tolerated by getItemCount.
                    AlbumAdapter.this.albums = loadedAlbums; // Set the albums
                    AlbumAdapter.this.notifyDataSetChanged(); // refresh/redraw the list.
                }
            });
            albumLoader.loadByProduction(AlbumByProduction.this.productionId); // run (load the albums);

        }

        /**
         * If the repository returns null for the id, the title stays empty and the header keeps
         * whatever image the layout gives it.
         */
        public void loadHeader()
        {
            loadAlbums();

            // header image
            Production p =  MusicRepository.getProductionById(AlbumByProduction.this.productionId);

            if (p != null)
            {
                AlbumByProduction.this.collapsingToolbar.setTitle(p.getName());

                // The placeholder shows until Picasso finishes loading the URL into the header.
                RequestCreator rq = Picasso.with(this.context).load(p.getImageUrl());
                rq.placeholder(R.drawable.bg_default_album_art);

                rq.into(AlbumByProduction.this.headerImage);

            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        protected class AlbumViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener
        {


            TextView nameText;
            ImageView thumbImage;
            ImageView moreIcon;

            public AlbumViewHolder(View v)
            {
                super(v);

                LinearLayout rowLinearLayout = (LinearLayout) v.findViewById(R.id.inflate_allsong_row);

                nameText = (TextView) v.findViewById(R.id.inflate_allsong_textsongname);
                thumbImage = (ImageView) v.findViewById(R.id.inflate_allsong_imgSongThumb);

                // Album list: hide the more button
                moreIcon = (ImageView) v.findViewById(R.id.img_moreicon);
                // Album rows reuse the song-row layout, so its overflow icon is hidden here.
                moreIcon.setVisibility(View.GONE);

                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                try
                {

                    // If the row is no longer bound, getAdapterPosition returns -1 and get throws,
                    // which the catch below absorbs.
                    int albumId = albums.get(getAdapterPosition()).getId();

                    Intent i = new Intent(AlbumAdapter.this.context, AlbumAndArtisDetailsActivity.class);
                    Bundle b = new Bundle();

                    // add data to bundle - tag + album tag
                    b.putInt("id", albumId);
                    // The ordinal of ContentType.Album is sent as a long under "tagfor", next to
                    // the album id under "id", the same keys readExtras reads.
                    b.putLong("tagfor", AlbumLoader.ContentType.Album.ordinal());
                    i.putExtras(b);

                    ((Activity) AlbumAdapter.this.context).startActivity(i);

                    ((Activity) AlbumAdapter.this.context).overridePendingTransition(0, 0);
                } catch (Exception exc)
                {
                    exc.printStackTrace();
                    // The failure is printed and also sent through Helper.report, tagged with this
                    // screen's name.
                    Helper.report("AlbumByProduction", exc.toString());
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AlbumAdapter.AlbumViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType)
        {

            LayoutInflater li = LayoutInflater.from(parent.getContext());
            // Passing false lets RecyclerView attach the row itself, while parent still supplies
            // the layout params.
            View view = li.inflate(R.layout.inflate_allsongsitem2 , parent, false);

            AlbumViewHolder vh = new AlbumViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position)
        {
            // A null entry is skipped, so the recycled row keeps whatever text and image it last
            // showed.
            Album album = this.albums.get(position);
            if (album != null)
            {
                String name = album.getTitle();

                holder.nameText.setText(name);

                RequestCreator rq = Picasso.with(this.context).load(album.getImageUrl());

                // The ic_album placeholder covers both the load time and recycled rows while the
                // new thumbnail arrives.
                rq.placeholder(R.drawable.ic_album);

                rq.into(holder.thumbImage);
            }
        }

        // Return the size of your data set (invoked by the layout manager)
        @Override
        public int getItemCount()
        {
            // The null check covers a loader callback that delivers null instead of a list.
            return this.albums != null ? this.albums.size() : 0;
        }
    }
}
