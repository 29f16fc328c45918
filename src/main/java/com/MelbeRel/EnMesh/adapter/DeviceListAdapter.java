package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppConfig;

import com.MelbeRel.EnMesh.gatt.DeviceInfo3;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import java.util.ArrayList;

/**
 * Lists DeviceInfo3 devices in a ListView with name, location and an online or offline icon chosen
 * from the advertising flag. The adapter itself handles clicks and check changes for every row:
 * each row's click zone and checkbox carry the row position as a tag, and the handlers forward
 * that position to the DeviceClickListener. checkMode picks which path is live: check changes are
 * forwarded only in check mode, and clicks only outside it.
 */
public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final boolean debug = AppConfig.isDebug;

    private Context context;
    private LayoutInflater inflater;

    private ListView listView;
    private ArrayList<DeviceInfo3> devices;
    private DeviceClickListener clickListener;

    /**
     * False by default, so the checkbox container is GONE and only clicks reach the listener.
     */
    private boolean checkMode = false;

    public void setClickListener(DeviceClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public DeviceListAdapter(Context context, ListView listView, ArrayList<DeviceInfo3> devices) {
        super();
        this.context = context;
        this.devices = devices;
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // A tag that is missing or not an Integer leaves index null, either directly or through a
        // caught ClassCastException, and the event is dropped.
        Integer index = null;
        try{
            index = (Integer)buttonView.getTag();
        }catch (Exception ex)
        {
        }
        if(index == null)
        {
            if(debug)
                FileLogger.error("DeviceListViewAdapter", "check null index!");
            return;
        }

        // With a listener set but check mode off, the change is dropped without logging; only a
        // missing listener is logged, and only in debug builds.
        if(clickListener != null) {
            if(checkMode)
                clickListener.onItemCheck(buttonView, index, isChecked);
        }
        else
        {
            if(debug)
                FileLogger.error("DeviceListViewAdapter", "click " + index + ": no listener!");
        }

    }

    @Override
    public void onClick(View v)
    {
        Integer index = null;
        try{
            index = (Integer)v.getTag();
        }catch (Exception ex)
        {
        }
        if(index == null)
        {
            if(debug)
                FileLogger.error("DeviceListViewAdapter", "click null index!");
            return;
        }

        if(clickListener != null) {

            // The id passed is that of the clicked view; as only the click zone registers this
            // handler, that is the click zone's id.
            if(!checkMode)
                clickListener.onItemClick(v, index, v.getId());
        }
        else
        {
            if(debug)
                FileLogger.error("DeviceListViewAdapter", "click " + index + ": no listener!");
        }

    }

    public interface DeviceClickListener{
        void onItemClick(View v, int index, int layoutId);
        void onItemCheck(View v, int index, boolean isChecked);
    }

    public void setDevices(ArrayList<DeviceInfo3> devices)
    {
        // Copies into the list given to the constructor instead of replacing it, so that
        // caller-owned list changes too.
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        View view;
        if(convertView == null) {
            view = inflater.inflate(R.layout.ibeacon_list_item, parent, false);

            holder = new DeviceViewHolder();//create the holder

            holder.nameText = (TextView) view.findViewById(R.id.device_title);
            holder.iconView = (ImageView) view.findViewById(R.id.img_device);
            holder.clickZone = (LinearLayout) view.findViewById(R.id.ll_clickzone);
            holder.checkContainer = (LinearLayout) view.findViewById(R.id.ll_checkout);
            holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkout);
            holder.locationText = (TextView) view.findViewById(R.id.device_location);

            // Tags and listeners are set when a row is created; the branch below only refreshes
            // the tags, since a recycled row may now show another position.
            holder.clickZone.setTag(position);
            holder.clickZone.setOnClickListener(this);

            holder.checkBox.setTag(position);
            holder.checkBox.setOnCheckedChangeListener(this);

            view.setTag(holder);  //associate the holder with the view
        }
        else
        {
            view = convertView;//just get it back
            holder = (DeviceViewHolder) view.getTag();
            holder.clickZone.setTag(position);
            holder.checkBox.setTag(position);
        }

        if(devices != null) {
            DeviceInfo3 deviceInfo = (DeviceInfo3) devices.get(position);

            String nameString = deviceInfo.name;

            // A null or empty name shows the placeholder string instead.
            if (nameString == null || nameString.isEmpty())
            {
                nameString = context.getString(R.string.people_no_name);

            }
            holder.nameText.setText(nameString);
            holder.locationText.setText(deviceInfo.location);
            // The checkbox container is shown only in check mode and is GONE otherwise, so it
            // takes no space.
            holder.checkContainer.setVisibility(checkMode?View.VISIBLE:View.GONE);

            if (deviceInfo.advertising == true) {
                holder.iconView.setImageResource(R.drawable.device_connected_person_online_icon);
            } else {
                holder.iconView.setImageResource(R.drawable.device_connected_person_offline_icon);
            }
        }
        return view; //return the view
    }

    private static class DeviceViewHolder
    {
        TextView nameText;
        ImageView iconView;
        LinearLayout clickZone;
        LinearLayout checkContainer;
        AppCompatCheckBox checkBox;
        TextView locationText;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids.
        return position;
    }

}
