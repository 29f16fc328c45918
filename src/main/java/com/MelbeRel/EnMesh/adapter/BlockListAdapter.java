/*
 * Shows a list of strings in a RecyclerView, one row per string with a label and a delete image.
 * The adapter works on its own list, copied at construction, which addItem, removeItem and
 * setItems change before notifying the view. Tapping a row's delete image removes nothing itself;
 * it reports the row's bound position to the removal listener, which can then call removeItem.
 * Rows get a delete handler only if a listener was set before they were bound.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import java.util.ArrayList;

public class BlockListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private ArrayList<String> items;

    public void setRemovalListener(OnRemoveListener listener) {
        this.removalListener = listener;
    }
    public OnRemoveListener removalListener;

    public void addItem(String name)
    {
        items.add(name);
        // The new string sits at the last index, so with 3 items after the add, index 2 is
        // reported as inserted.
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeItem(int position)
    {
        // An index past the end is pulled back to the last item: with 3 items, position 5 becomes
        // 2.
        if(position>=getItemCount()) position = getItemCount()-1;
        Log.e("size", getItemCount()+"");
        Log.e("context", getItems()+"");
        Log.e("after position", position+"");
        // Negative positions return without changing anything, and so does an empty list, where
        // the clamp above yields -1.
        if(position < 0 || position>=getItemCount())
            return;
        items.remove(position);
        // A full refresh rebinds every row, so each delete handler captures its row's new
        // position; reporting only the removal would leave handlers below it holding their old
        // positions.
        notifyDataSetChanged();
        Log.e("size", getItemCount()+"");
        Log.e("context", getItems()+"");
        Log.e("----", "-------------");
    }

    /**
     * A null list gives an empty adapter; a non-null one is copied, so later changes to the
     * caller's list do not reach the adapter.
     */
    public BlockListAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        if(items != null)
            this.items = new ArrayList<String>(items);
        else
            this.items = new ArrayList<String>();
    }

    public interface OnRemoveListener{
        void onRemoveRequested(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_block_list, parent, false);
        return new BlockListViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final BlockListViewHolder blockListViewHolder = (BlockListViewHolder) holder;
        final String src = items.get(position);
        blockListViewHolder.label.setText(src);
        if(this.removalListener != null) {
            blockListViewHolder.deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("click position", position+"");
                            // Uses the position captured when this row was last bound.
                            removalListener.onRemoveRequested(position);
                        }
                    }
            );

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list of items to display and refreshes the RecyclerView.
     *
     * @param countries Item list to bind in this adapter.
     */
    public void setItems(ArrayList<String> countries) {
        // Unlike the constructor, keeps the caller's list itself, so later changes to it show up
        // here; a null list makes getItemCount throw.
        this.items = countries;
        notifyDataSetChanged();
    }

    public ArrayList<String> getItems()
    {
        return this.items;
    }
    private static class BlockListViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;

        public final ImageView deleteButton;

        BlockListAdapter owner;

        BlockListViewHolder(View itemView, BlockListAdapter owner) {
            super(itemView);
            this.owner = owner;

            label = (TextView) itemView.findViewById(R.id.simple_text);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_img);
        }

    }

}
