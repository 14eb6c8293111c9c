/*
 * Shows production entries from MusicRepository in a two-column grid, and tapping an entry opens
 * AlbumByProduction for that production. The fragment and its inner adapter share the productions
 * list. The adapter's constructor loads that list, and filterProductions later replaces it, then
 * has the adapter redraw. While building the view, setupRecyclerView also reads the first
 * Production from the Realm store and, if one exists, starts AlbumByProduction for it at once.
 * Both launch paths pass the same two extras: the production id and the Album content-type
 * ordinal.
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
import com.galmevel.musica.activities.AlbumByProduction;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.models.Production;
import com.galmevel.musica.utility.Helper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class ProductionFragment extends Fragment{


    /**
     * The fragment and the inner adapter share this list. reloadProductions and filterProductions
     * replace it with a new reference and do not change it in place, and the adapter reads the
     * current reference on every bind and count.
     */
    private List<Production> productions = new ArrayList<>();
    /**
     * The activity that built the view; it opens the first production.
     */
    private Context activityContext;
    private ProductionAdapter adapter;

    private RecyclerView recyclerView;


    public ProductionFragment(){}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_production, null);
        setupRecyclerView(v, savedInstanceState);

        return v;
    }

    public void setupRecyclerView(View v, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_production);
        // Two spans per row, so each production takes half the grid width.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new ProductionAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //redirect to the first production.
        try{

            // Takes the first Production in the Realm store, or null when there are none, and
            // closes the Realm before the result is used.
            Production p = MusicRepository.getRealm()
                    .where(Production.class).findFirst();
            MusicRepository.closeRealm();

            // When the store is empty, no activity is started and only the grid is shown.
            if(p!=null){

                int ProdID = p.getId();
                activityContext = getActivity();
                // The intent carries the production id under "id" and the ordinal of
                // AlbumLoader.ContentType.Album, widened to a long, under "tagfor", the same
                // extras a grid tap sends.
                Intent intent = new Intent(activityContext, AlbumByProduction.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", ProdID);
                bundle.putLong("tagfor", AlbumLoader.ContentType.Album.ordinal());
                intent.putExtras(bundle);
                ((Activity)activityContext).startActivity(intent);
                ((Activity)activityContext).overridePendingTransition(0, 0);//for remove animation
            }

        }catch (Exception ex){
            // Any failure during the redirect is printed and reported under the tag
            // "FragmentProduction". The view is still returned to onCreateView.
            ex.printStackTrace();
            Helper.report("FragmentProduction",ex.toString());
        }

    }


    /**
     * An empty query restores the full list, and any other text uses the repository search. The
     * query must not be null, and this may only run after onCreateView has created the adapter;
     * otherwise adapter is null.
     */
    public void filterProductions(String query) {
        if (query.isEmpty()) {
            productions = MusicRepository.getAllProductions();
        } else {
            productions = MusicRepository.searchProductions(query);
        }

        adapter.notifyDataSetChanged();
    }

    public class ProductionAdapter extends RecyclerView.Adapter<ProductionAdapter.ProductionViewHolder> {

        private Context context;

        public ProductionAdapter(Context context) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            this.context = context;
            // Fills the shared productions list before the adapter is attached to the
            // RecyclerView.
            reloadProductions();

            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            optionsBuilder.showImageOnLoading(R.drawable.bg_default_album_art);
            optionsBuilder.showImageForEmptyUri(R.drawable.bg_default_album_art);
            optionsBuilder.showImageOnFail(R.drawable.bg_default_album_art);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.considerExifParams(true);
            optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            optionsBuilder.build();
        }

        public void reloadProductions() {
            productions = MusicRepository.getAllProductions();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ProductionViewHolder holder, int pos) {
            Production production = productions.get(pos);

            if (production != null) {
                String title = production!=null ? production.getName(): new String();
                holder.titleText.setText(title);
                // Runs a repository query for each bind to count the production's albums. For
                // example, 3 albums gives the subtitle "3 Album(s)".
                String albumCount = MusicRepository.getAlbumsByProduction(production.getId()).size() + " Album(s)";
                holder.subtitleText.setText(albumCount);

                // Picasso loads the production's image URL into the icon and shows ic_album until
                // it arrives.
                RequestCreator r = Picasso.with(context).load(production.getImageUrl());
                r.placeholder(R.drawable.ic_album);
                r.into(holder.iconView);

            }
        }

        @Override
        public ProductionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.inflate_grid_item, parent, false);

            return new ProductionViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items, so the grid stays empty instead of failing.
            return productions != null ? productions.size() : 0;
        }

        /**
         * Caches the title, subtitle and icon views of one grid cell and handles the click on the
         * whole cell.
         */
        protected class ProductionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleText;
            TextView subtitleText;
            ImageView iconView;

            public ProductionViewHolder(View v) {
                super(v);
                titleText = (TextView)v.findViewById(R.id.line1);
                subtitleText = (TextView)v.findViewById(R.id.line2);
                iconView = (ImageView)v.findViewById(R.id.icon);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                try{
                    // Looks up the tapped row by its current adapter position. If the row has no
                    // position (-1), get throws, and the catch below reports it.
                    Production production = productions.get(getAdapterPosition());

                    int ProdID = production.getId();

                    Intent intent = new Intent(context, AlbumByProduction.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", ProdID);
                    bundle.putLong("tagfor", AlbumLoader.ContentType.Album.ordinal());
                    intent.putExtras(bundle);
                    ((Activity)context).startActivity(intent);
                    ((Activity)context).overridePendingTransition(0, 0);//for remove animation

                }catch (Exception ex){
                    ex.printStackTrace();
                    Helper.report("FragmentProduction", ex.toString());
                }

            }
        }
    }





}
