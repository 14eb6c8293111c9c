/*
 * Shows a fixed list of drawer entries, each row showing the title (in the app font) and icon of
 * the DrawerItem at that position. Rows are inflated from one layout, and the view holder keeps no
 * references, so the views are looked up again on every bind.
 */
package com.galmevel.musica.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.R;
import com.galmevel.musica.models.DrawerItem;
import com.galmevel.musica.utility.FontHelper;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * Held as given, not copied, so changes to the caller's list appear only after a notify call.
     */
    private ArrayList<DrawerItem> items;


    public DrawerAdapter(ArrayList<DrawerItem> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView.findViewById(R.id.textViewDrawerItemTitle);
        FontHelper.applyFont(textView);

        ImageView imageViewIcon = (ImageView) holder.itemView.findViewById(R.id.imageViewDrawerIcon);

        FrameLayout itemLayout = (FrameLayout) holder.itemView.findViewById(R.id.item_divider);

        // Only the row at position 3 shows the divider. Hiding it on every other row also resets
        // recycled rows that showed it before.
        if (position == 3) {
            itemLayout.setVisibility(View.VISIBLE);
        } else {
            itemLayout.setVisibility(View.GONE);
        }

        textView.setText(items.get(position).getTitle());
        imageViewIcon.setImageDrawable(items.get(position).getIcon());
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View viewDrawer = inflater.inflate(R.layout.item_drawer, parent, false);
        return new DrawerViewHolder(viewDrawer);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class DrawerViewHolder extends RecyclerView.ViewHolder {

        public DrawerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
