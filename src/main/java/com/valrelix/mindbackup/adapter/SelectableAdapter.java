package com.valrelix.mindbackup.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a cursor that its filter's query provider gives, with a selection of
 * positions.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements Filterable {

    private Cursor mCursor;
    private FilterQueryProvider mFilterQueryProvider;
    private final SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    /**
     * One filter for all calls, so a query still waiting is dropped for the newer one.
     */
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            Cursor cursor = mFilterQueryProvider.runQuery(constraint);
            if (cursor != null) {
                // Runs the query here, off the main thread.
                results.count = cursor.getCount();
                results.values = cursor;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            changeCursor((Cursor) results.values);
        }
    };

    /** Binds the holder to the row the cursor stands on. */
    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    /** Shows how many rows the new cursor holds. */
    public abstract void updateCounter(Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mCursor.moveToPosition(position)) {
            onBindViewHolder(holder, mCursor, position);
        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /** Shows the new cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        updateCounter(cursor);
        if (old != null && old != cursor) {
            old.close();
        }
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public boolean isSelected(int position) {
        return mSelectedItems.get(position);
    }

    public void toggleSelection(int position) {
        if (mSelectedItems.get(position)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }
}
