/*
 * Shows a copied list of timezone entries in a RecyclerView, splitting each label at its first
 * whitespace into a title and a subtitle. The selection is tracked by entry id (selectedOffset),
 * not by position: a row whose id equals it is drawn blue with a check mark, and its position is
 * recorded in lastSelectedPosition while binding. Row taps go through the holder to onItemClicked,
 * which reports the layout position to an AdapterView.OnItemClickListener, and refreshSelection
 * rebinds the previously selected row and the new one.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TimezoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<MeshHttpConnector.TimezoneInfo.ItemEntry> timezones;
    private final Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Compared against ItemEntry.id; -1 leaves every row unselected until setSelected is called.
     */
    private int selectedOffset = -1;
    /**
     * Starts at 0, so a refreshSelection before any selected row has been bound rebinds row 0.
     */
    private int lastSelectedPosition = 0;


    public void setSelected(int offset){
        // Only stores the id; rows change only after refreshSelection or another notify call
        // rebinds them.
        this.selectedOffset = offset;
    }

    public int getSelected(){
        return this.selectedOffset;
    }

    public TimezoneAdapter(Context context, ArrayList<MeshHttpConnector.TimezoneInfo.ItemEntry> list) {

        this.context = context;
        if (list != null) {
            // The constructor copies the list, so later changes to the caller's list do not reach
            // the adapter.
            timezones = new ArrayList<MeshHttpConnector.TimezoneInfo.ItemEntry>(list);
        } else {
            timezones = new ArrayList<MeshHttpConnector.TimezoneInfo.ItemEntry>();
        }
    }

    private static class TimezoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TimezoneAdapter adapter;
        public final TextView title;
        public final TextView subtitle;
        public final ImageView checkMark;
        final float defaultSubtitleSize;

        TimezoneViewHolder(View itemView, TimezoneAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;

            title = (TextView) itemView.findViewById(R.id.simple_text);
            subtitle = (TextView) itemView.findViewById(R.id.simple_text_2);
            checkMark = (ImageView) itemView.findViewById(R.id.img_checkMark);
            // The layout's size in pixels is captured so a recycled holder can be restored after
            // being given the smaller size below.
            defaultSubtitleSize = subtitle.getTextSize();
        }

        @Override
        public void onClick(View view) {
            adapter.onItemClicked(this);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_timezone, parent, false);
        return new TimezoneViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {


        TimezoneViewHolder vh = (TimezoneViewHolder) viewHolder;
        String name = timezones.get(position).label;
        int offset = timezones.get(position).id;

        try{
            // The first token is the label up to its first whitespace; the second call switches
            // delimiters so it returns the rest of the label, trimmed. For "Taipei (GMT+08:00)"
            // the title is "Taipei" and the subtitle "(GMT+08:00)"; a one-word or blank label
            // throws NoSuchElementException and falls into the catch, which shows the whole label
            // with an empty subtitle.
            StringTokenizer token = new StringTokenizer(name);
            String areaName = token.nextToken();
            String Offset = token.nextToken("").trim();

            vh.title.setText(areaName);
            vh.subtitle.setText(Offset);
        }catch (Exception e){
            e.printStackTrace();
            vh.title.setText(name);
            vh.subtitle.setText("");
        }
        // The entry with id 33 gets an 11sp subtitle; every other row is reset to the captured
        // pixel size, which is needed because a recycled holder may still carry the smaller size.
        if(offset==33) {
            vh.subtitle.setTextSize(11f);
        } else {
            vh.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, vh.defaultSubtitleSize);
        }

        if(selectedOffset==offset){
            // Recorded during binding, so it is accurate only once the selected row has been
            // bound.
            lastSelectedPosition = vh.getLayoutPosition();
            vh.title.setTextColor(ContextCompat.getColor(context, R.color.basic_blue));
            vh.subtitle.setTextColor(ContextCompat.getColor(context, R.color.basic_blue));

            vh.checkMark.setImageResource(R.drawable.checkmark);
        }else{
            vh.title.setTextColor(ContextCompat.getColor(context, R.color.black_light));
            vh.subtitle.setTextColor(ContextCompat.getColor(context, R.color.cool_grey));

            // Clears the check mark a recycled holder may still show.
            vh.checkMark.setImageBitmap(null);
        }
    }

    @Override
    public int getItemCount() {
        return timezones.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void onItemClicked(TimezoneViewHolder holder) {
        if (itemClickListener != null) {
            final View itemView = holder.itemView;
            // The AdapterView argument is null, so listeners can use only the view and position;
            // holder.getItemId() is RecyclerView's NO_ID because this adapter does not set item
            // ids.
            itemClickListener.onItemClick(null, itemView,  holder.getLayoutPosition(), holder.getItemId());
        }
    }

    public void setTimezones(ArrayList<MeshHttpConnector.TimezoneInfo.ItemEntry> timezones) {
        // Unlike the constructor, the list is stored directly, so later changes to it affect the
        // adapter.
        this.timezones = timezones;
        notifyDataSetChanged();
    }

    public ArrayList<MeshHttpConnector.TimezoneInfo.ItemEntry> getTimezones() {
        return timezones;
    }

    public void refreshSelection(int position){
        // Rebinding the old row first and then the new one lets onBindViewHolder move
        // lastSelectedPosition to the new row as it redraws.
        notifyItemChanged(lastSelectedPosition);
        notifyItemChanged(position);
    }

}
