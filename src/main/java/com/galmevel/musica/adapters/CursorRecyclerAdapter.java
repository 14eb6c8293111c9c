/*
 * Adapts a database Cursor to a RecyclerView, so subclasses only implement bindView for one row. A
 * DataSetObserver registered on the current cursor sets or clears dataValid and refreshes the
 * list. Count, ids and binding all treat an invalidated or null cursor as an empty list.
 * swapCursor hands back the old cursor, while changeCursor closes it.
 */
package com.galmevel.musica.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Set while the held cursor is usable; cleared by onInvalidated, and set again by onChanged or
     * a swap to a non-null cursor.
     */
    private boolean dataValid;
    private Cursor cursor;
    private final DataSetObserver cursorObserver = new CursorDataObserver();


    protected CursorRecyclerAdapter(Context context, Cursor c) {
        cursor = c;

        if (c != null) {
            dataValid = true;
            c.registerDataSetObserver(cursorObserver);
        }

        // Stable ids come from getItemId reading the _id column, so every cursor given to this
        // adapter must have one or getItemId throws.
        setHasStableIds(true);
    }

    private boolean isDataValid() {
        return dataValid && cursor != null;
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the cursor already held does nothing and returns null, so changeCursor never
        // closes the cursor still in use.
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(cursorObserver);
        }

        cursor = newCursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(cursorObserver);
        }

        dataValid = cursor != null;
        notifyDataSetChanged();

        return oldCursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Stays 0 when the data is invalid or the cursor cannot reach the position.
        long result = 0;
        if (isDataValid() && cursor.moveToPosition(position)) {
            result = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }

        return result;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!isDataValid()) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        // bindView receives the cursor already moved to this row, so subclasses read columns
        // without positioning it.
        bindView(holder, cursor);
    }

    public abstract void bindView(VH holder, Cursor cursor);

    private class CursorDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
