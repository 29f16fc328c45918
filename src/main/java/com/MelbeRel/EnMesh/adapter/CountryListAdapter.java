package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

/**
 * Shows an array of country names in a RecyclerView and marks at most one of them with a checkmark
 * and blue text. The mark appears only when highlighting is on and the row's position equals the
 * selected position; -1 means no selection. Row clicks go from the view holder to dispatchClick
 * and on to an AdapterView.OnItemClickListener, with a null parent view. setCountries refreshes
 * the view, while setSelection only stores its values and needs a later refresh to show.
 */
public class CountryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private boolean highlightSelected = false;
    /**
     * Starts at 0, so the first row is marked once highlighting is switched on.
     */
    private int selectedPosition;

    private String[] countries;

    public CountryListAdapter(Context context, String[] countries) {
        this.context = context;
        // A null array leaves countries unset, so getItemCount throws until setCountries supplies
        // one.
        if(countries != null)
            this.countries = countries;
    }

    public void setSelection(int i, boolean highlightSelected) {
        this.selectedPosition = i;
        this.highlightSelected = highlightSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false);
        return new CountryViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CountryViewHolder countryViewHolder = (CountryViewHolder) holder;
        final String src = countries[position];
        countryViewHolder.label.setText(src);

        // -1 clears every row whatever the highlight flag, giving the same look as the final
        // branch.
        if (selectedPosition == -1)
        {
            countryViewHolder.checkMark.setImageBitmap(null);
            countryViewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.black_light));
        }
        else if (highlightSelected && selectedPosition == position){
            countryViewHolder.checkMark.setImageResource(R.drawable.checkmark);
            countryViewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.basic_blue));
        } else {
            countryViewHolder.checkMark.setImageBitmap(null);
            countryViewHolder.label.setTextColor(ContextCompat.getColor(context, R.color.black_light));
        }
    }

    @Override
    public int getItemCount() {
        return countries.length;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    private AdapterView.OnItemClickListener itemClickListener;

    private void dispatchClick(CountryViewHolder viewHolder) {
        if (itemClickListener != null) {
            // The listener gets null for the parent, so it must not use that argument; the
            // position is the holder's layout position at click time.
            itemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getLayoutPosition(), viewHolder.getItemId());
        }
    }

    /**
     * Replaces the list of countries and the selected position, then
     * refreshes the RecyclerView.
     *
     * @param countries Country list to bind in this adapter.
     * @param selected Selected position, or -1 for none.
     */
    public void setCountries(String[] countries, int selected) {
        this.countries = countries;
        this.selectedPosition = selected;
        notifyDataSetChanged();
    }

    private static class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView label;

        public final ImageView checkMark;

        CountryListAdapter adapter;

        CountryViewHolder(View itemView, CountryListAdapter adapter) {
            super(itemView);
            // Every row forwards taps through this holder to its adapter.
            itemView.setOnClickListener(this);
            this.adapter = adapter;

            label = (TextView) itemView.findViewById(R.id.simple_text);
            checkMark = (ImageView) itemView.findViewById(R.id.img_checkMark);
        }

        @Override
        public void onClick(View v) {
            adapter.dispatchClick(this);
        }

    }

}
