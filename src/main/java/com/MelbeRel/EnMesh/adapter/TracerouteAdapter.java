/*
 * Shows a traceroute path as ListView rows of MeshHttpConnector.RouteInfo, one per hop. The hop
 * field picks the row style: 0 is the starting device with no connector line, -1 is the internet
 * endpoint with an internet icon and empty text, and any other value shows the name, trace time
 * and line. Rows are recycled through a holder, and setDevices swaps the list and redraws.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class TracerouteAdapter extends BaseAdapter {

    private Context context;
    private ListView listView;
    private ArrayList<MeshHttpConnector.RouteInfo> devices;
    private LayoutInflater inflater;

    public TracerouteAdapter(Context c, ListView lv, ArrayList<MeshHttpConnector.RouteInfo> d) {
        context = c;
        devices = d;
        listView = lv;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * cache system for the list view
     */
    private static class TracerouteViewHolder {
        TextView titleView;
        TextView traceTimeView;
        ImageView lineView;
        ImageView iconView;
    }

    /**
     * 畫面會在mainui的?要每一個item，此呼叫一次
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TracerouteViewHolder holder;

        // Views are looked up once per inflated row; recycled rows reuse the holder from their
        // tag.
        if(view==null) {
            //初始化ListView每一個Item的內容
            view = inflater.inflate(R.layout.item_traceroute_device_node_map, viewGroup, false);
            //Holder pattern. findViewById 是一件相對來說比較重的在動作，盡量減少。
            holder = new TracerouteViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text_title);
            holder.traceTimeView = (TextView) view.findViewById(R.id.text_tracetime);
            holder.lineView = (ImageView) view.findViewById(R.id.line);
            holder.iconView = (ImageView) view.findViewById(R.id.img_icon);

            view.setTag(holder);
        } else {
            holder = (TracerouteViewHolder) view.getTag();
        }

        if(devices!=null){
            MeshHttpConnector.RouteInfo ll = devices.get(i);
            // The line is made visible first because a recycled row may come from a hop-0 row that
            // hid it.
            holder.lineView.setVisibility(View.VISIBLE);
            if (ll.hop == 0) {
                holder.lineView.setVisibility(View.GONE);
                // deviceType 4 gets the camera icon; every other type gets the same router image.
                if (ll.deviceType == 4) {
                    holder.iconView.setImageResource(R.drawable.icn_device_camera);
                } else {
                    holder.iconView.setImageResource(R.drawable.img_wizard_emr3000);
                }
                String name = ll.name;
                holder.titleView.setText(name);
                // The starting device shows no trace time, and the old text is cleared in case the
                // row is recycled.
                holder.traceTimeView.setText("");
            } else if (ll.hop == -1) {
                // Hop -1 clears both texts so a recycled row doesn't keep an earlier hop's name,
                // and it leaves the line visible, since only hop 0 hides it.
                holder.titleView.setText("");
                holder.traceTimeView.setText("");
                holder.iconView.setImageResource(R.drawable.icon_internet);
            }
            else {
                String name = ll.name;
                holder.titleView.setText(name);
                holder.traceTimeView.setText(ll.traceTime);
                if (ll.deviceType == 4) {
                    holder.iconView.setImageResource(R.drawable.icn_device_camera);
                } else {
                    holder.iconView.setImageResource(R.drawable.img_wizard_emr3000);
                }
            }
        }
        return view;
    }

    public void setDevices(ArrayList<MeshHttpConnector.RouteInfo> deviceList) {
        // The list is stored by reference; later edits by the caller show the next time the list
        // redraws.
        devices = deviceList;
        notifyDataSetChanged();
    }
}
