/*
 * Binds ClientItem rows to a ListView, each showing a display name, an upper-cased MAC and a
 * blocked, online or offline status with a matching icon, color and location text. Check states
 * live in checkedStates, keyed by data position rather than stored on the row views, so they
 * survive recycling; getView restores each box from it with its listener detached. Click-zone taps
 * and check changes return to this adapter, which reads the position from the view's tag and
 * forwards it to the OnItemActionListener. setEditMode clears every check when edit mode is left
 * and toggles check box visibility on the rows currently on screen.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.SparseBooleanArray;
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

import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import java.util.ArrayList;

/**
 * Adapter for a ListView of ClientItem rows. In edit mode each row shows a check box and row
 * clicks are ignored. Outside edit mode, check changes are not forwarded.
 */
public class DeviceListAdapter2 extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Logging below runs only when AppConfig.isDebug is true.
     */
    private static final boolean debug = AppConfig.isDebug;

    /**
     * Callbacks for row clicks and check changes; index is the data position that getView stored
     * on the view's tag.
     */
    public interface OnItemActionListener {
        public void onItemCheckedChanged(View itemView, int index, boolean isChecked);
        public void onItemClick(View itemView, int index, int itemViewId);
    }
    /**
     * Optional; while it is null, events are only logged in debug builds.
     */
    private OnItemActionListener listener;
    public void setListener(OnItemActionListener l) {
        listener = l;
    }

    private Context context;
    /**
     * Used only by clearChecks and setCheckBoxesVisible to reach the rows currently attached to
     * the list.
     */
    private ListView listView;
    private ArrayList<ClientItem> devices;
    private LayoutInflater inflater;
    private boolean editMode = false;
    /**
     * Position-to-checked map; get returns false for a position never stored, so unchecked is the
     * default.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();


    public DeviceListAdapter2(Context c, ListView lv, ArrayList<ClientItem> d) {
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
    private static class DeviceViewHolder {
        TextView titleView;
        TextView contentView;
        TextView statusView;
        TextView locationView;
        LinearLayout clickZone;
        LinearLayout checkoutLayout;
        AppCompatCheckBox checkBox;
        ImageView iconView;
    }

    /**
     * check box 被勾選時，index 是在 onCheckedChanged() 被更新.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the Integer position set in getView; a missing or non-Integer tag leaves
        // index null and the event is dropped.
        Integer index = null;
        try {
            index = (Integer) buttonView.getTag();
        } catch (Exception ignore) {}
        if(index == null) {
            if(debug) FileLogger.error("DeviceListViewAdapter", "check null index!");
            return;
        }
        // The state is stored even outside edit mode or when there is no listener, so the map
        // always matches the box.
        checkedStates.put(index, isChecked);
        if(listener != null) {
            if(editMode) {
                listener.onItemCheckedChanged(buttonView, index, isChecked);
            }
        } else {
            if(debug) FileLogger.error("DeviceListViewAdapter", "click " + index + ": no listener!");
        }
    }

    /**
     * common onClick, id 設在 layout裡
     */
    @Override
    public void onClick(View v) {
        // The click zone's tag holds the row position set in getView, read the same way as in
        // onCheckedChanged.
        Integer index = null;
        try {
            index = (Integer) v.getTag();
        } catch (Exception ignore) {}
        if(index == null) {
            if(debug) FileLogger.error("DeviceListViewAdapter", "click null index!");
            return;
        }
        if(listener != null) {
            if(!editMode) {
                // Only the click zone registers this adapter as its click listener, so the id
                // passed here is that of R.id.ll_clickzone.
                listener.onItemClick(v, index, v.getId());
            }
        } else {
            if(debug) FileLogger.error("DeviceListViewAdapter", "click " + index + ": no listener!");
        }
    }

    /**
     * 畫面會在mainui的?要每一個item，此呼叫一次
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        DeviceViewHolder holder;

        // The holder is built once per inflated row, and both listeners are attached once here,
        // not on every bind.
        if(view==null) {
            //初始化ListView每一個Item的內容
            view = inflater.inflate(R.layout.devices_list_item, viewGroup, false);
            //Holder pattern. findViewById 是一件相對來說比較重的在動作，盡量減少。
            holder = new DeviceViewHolder();

            holder.titleView = (TextView) view.findViewById(R.id.device_title);
            holder.iconView = (ImageView) view.findViewById(R.id.img_device);
            holder.contentView = (TextView) view.findViewById(R.id.device_content);
            holder.statusView = (TextView) view.findViewById(R.id.device_status);
            holder.clickZone = (LinearLayout) view.findViewById(R.id.ll_clickzone);
            holder.checkoutLayout = (LinearLayout) view.findViewById(R.id.ll_checkout);
            holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkout);
            holder.locationView = (TextView) view.findViewById(R.id.device_location);

            // setup click listener
            holder.clickZone.setOnClickListener(this);
            holder.checkBox.setOnCheckedChangeListener(this);

            view.setTag(holder);
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }

        // recycled rows must report their current position
        holder.clickZone.setTag(i);
        holder.checkBox.setTag(i);
        // Detaching the listener before setChecked stops the restored state from firing
        // onCheckedChanged, which in edit mode would report a change the user never made.
        holder.checkBox.setOnCheckedChangeListener(null);
        // For example, a row reused from position 3 to show position 12 displays
        // checkedStates.get(12), which is false if position 12 was never checked.
        holder.checkBox.setChecked(checkedStates.get(i));
        holder.checkBox.setOnCheckedChangeListener(this);

        if(devices!=null){
            ClientItem ll = devices.get(i);

            String name = ll.name;
            // Null or empty names fall back to the localized no-name string.
            if( name == null || name.isEmpty() ) {
                name = context.getString(R.string.people_no_name);
            }

            holder.titleView.setText(name);
            // Set on every bind, so recycled rows and rows created after setEditMode ran both
            // match the current mode.
            holder.checkoutLayout.setVisibility(editMode? View.VISIBLE: View.GONE);
            // Requires a non-null mac, because toUpperCase is called on it directly.
            holder.contentView.setText(ll.mac.toUpperCase());

            // Blocked is tested first, so a blocked item shows as blocked even when online is also
            // true.
            if (ll.blocked) {
                holder.iconView.setImageResource(R.drawable.device_connected_person_block_icon);
                holder.statusView.setText(R.string.devices_blocked);
                holder.statusView.setTextColor(context.getResources().getColor(R.color.color_blocked));
                holder.locationView.setText("--");
            }
            else if (ll.online) {
                holder.iconView.setImageResource(R.drawable.device_connected_person_online_icon);
                holder.statusView.setText(R.string.devices_online);
                holder.statusView.setTextColor(context.getResources().getColor(R.color.color_online));
                // An empty viaNode means a wired connection; otherwise the text is the localized
                // "via" word, a space, and the node name. viaNode must be non-null for online
                // items.
                if (ll.viaNode.equals("")) {
                    holder.locationView.setText(R.string.wired_conneciton);
                }
                else {
                    holder.locationView.setText(context.getResources().getString(R.string.via) +" "+ ll.viaNode);
                }
                

            }
            else {
                holder.iconView.setImageResource(R.drawable.device_connected_person_offline_icon);
                holder.statusView.setText(R.string.devices_offline);
                holder.statusView.setTextColor(context.getResources().getColor(R.color.color_offline));
                holder.locationView.setText("--");
            }

        }
        return view;
    }

    /**
     * 判斷ListView中是否有物件被選中
     * @return 是否有被選中
     */
    public boolean hasCheckedItems() {
        // Returns false outside edit mode whatever the map holds; leaving edit mode clears the map
        // anyway.
        if(!editMode) return false;
        // Reads checkedStates by data position, so rows scrolled off screen count too.
        for(int i = 0; i< devices.size(); i++) {
            if (checkedStates.get(i)) return true;
        }
        return false;
    }

    /**
     * 取出被勾選的項目
     * @return 被勾選的項目
     */
    public ArrayList<ClientItem> getCheckedItems() {
        // Returns null rather than an empty list outside edit mode, so callers must check for it.
        // In edit mode the result keeps data order.
        if(!editMode) return null;
        ArrayList<ClientItem> checkedDevices = new ArrayList<>();
        for(int i = 0; i< devices.size(); i++) {
            try {
                if (checkedStates.get(i)) {
                    ClientItem device = devices.get(i);
                    if(device!=null) checkedDevices.add(device);
                }
            } catch (Exception ignored) {}
        }
        return checkedDevices;
    }

    /**
     * 清除ListView中已被勾選的項目
     */
    private void clearChecks() {
        // Clearing the map first makes rows bound later appear unchecked. Each setChecked(false)
        // below fires onCheckedChanged, which stores false again; nothing is forwarded because
        // setEditMode has already turned editMode off.
        checkedStates.clear();
        for(int i = 0; i< devices.size(); i++) {
            try {
                // getChildAt indexes attached child views, not data positions, so only on-screen
                // rows are changed. Past the child count it returns null, and the resulting
                // exception is caught.
                DeviceViewHolder holder = (DeviceViewHolder) listView.getChildAt(i).getTag();
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * 顯示或隱藏多選框
     * @param visible 是否顯示多選框
     */
    private void setCheckBoxesVisible(boolean visible) {
        for(int i = 0; i< devices.size(); i++) {
            try {
                // Walks the visible children the same way clearChecks does; rows bound later get
                // their visibility from getView.
                DeviceViewHolder holder = (DeviceViewHolder) listView.getChildAt(i).getTag();
                holder.checkoutLayout.setVisibility(visible? View.VISIBLE: View.GONE);
            } catch (Exception ignored) {}
        }
    }

    /**
     * 編輯模式
     * @param mode 是否為編輯模式
     */
    public void setEditMode(boolean mode) {
        // A call with the current mode does nothing.
        if(mode == editMode) return;
        editMode = mode;
        // editMode is changed before clearChecks runs, so the unchecks it triggers are not
        // forwarded to the listener.
        if(!editMode) clearChecks();
        setCheckBoxesVisible(editMode);
    }

}
