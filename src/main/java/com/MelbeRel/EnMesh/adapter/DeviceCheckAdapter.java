/*
 * Lists DeviceInfo entries as "label(ssid)" rows, each with a checkbox that is shown only in edit
 * mode. Each row's click zone and checkbox carry the row position as a tag and send events back to
 * this adapter, which forwards them to an OnItemActionListener. Check state is kept by position in
 * checkedStates rather than in the row views, so it survives recycling and is what hasCheckedItems
 * and getCheckedItems read. Leaving edit mode clears that state and unchecks and hides the boxes
 * of the rows currently attached to the list view.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import com.MelbeRel.EnMesh.gatt.DeviceInfo;
import com.lorsara.log.FileLogger;

import java.util.ArrayList;

public class DeviceCheckAdapter extends BaseAdapter
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private final static boolean DEBUG = AppConfig.isDebug;

	public interface OnItemActionListener {
		void onItemCheckChanged(View v, int position, boolean ischeck);

		void onItemClick(View view, int position, int id);
	}

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<DeviceInfo> devices;
	private OnItemActionListener listener;
	private ListView listView;
	private boolean editMode = false;
	/**
	 * Maps data position to checked; a missing position reads as false.
	 */
	private final SparseBooleanArray checkedStates = new SparseBooleanArray();

	public void setListener(OnItemActionListener l) {
		listener = l;
	}

	public DeviceCheckAdapter(Context context, ListView list, ArrayList<DeviceInfo> ssiDevices) {
		this.context = context;
		this.devices = ssiDevices;
		this.listView = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A missing or non-Integer tag ends as null (the cast failure is swallowed) and the event
		// is dropped.
		Integer index = null;
		try {
			index = (Integer) buttonView.getTag();
		} catch (Exception ignore) {
		}
		if (index == null) {
			if (DEBUG) FileLogger.error("DeviceListViewAdapter", "check null index!");
			return;
		}
		// Outside edit mode checkbox changes are neither stored nor reported to the listener.
		if (editMode) checkedStates.put(index, isChecked);
		OnItemActionListener l = listener;
		if (l != null) {
			if (editMode) l.onItemCheckChanged(buttonView, index, isChecked);
		} else {
			if (DEBUG) FileLogger.error("DeviceListViewAdapter", "click " + index + ": no listener!");
		}
	}

	@Override
	public void onClick(View v) {
		Integer index = null;
		try {
			index = (Integer) v.getTag();
		} catch (Exception ignore) {
		}
		if (index == null) {
			if (DEBUG) FileLogger.error("DeviceListViewAdapter", "click null index!");
			return;
		}
		OnItemActionListener l = listener;
		if (l != null) {
			// The view id lets the listener tell click sources apart; in this adapter only the
			// click zone registers for clicks.
			l.onItemClick(v, index, v.getId());
		} else {
			if (DEBUG) FileLogger.error("DeviceListViewAdapter", "click " + index + ": no listener!");
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView == null){
			convertView = this.inflater.inflate(R.layout.devices_list_loginprofile_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.device_title);
			holder.clickZone = (LinearLayout) convertView.findViewById(R.id.ll_clickzone);
			holder.checkoutContainer = (LinearLayout) convertView.findViewById(R.id.ll_checkout);
			holder.checkbox = (AppCompatCheckBox) convertView.findViewById(R.id.checkout);

			holder.clickZone.setTag(position);
			holder.clickZone.setOnClickListener(this);
			holder.checkbox.setTag(position);
			holder.checkbox.setOnCheckedChangeListener(this);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.clickZone.setTag(position);
		// The listener is detached before restoring the stored state, so setChecked on a recycled
		// row does not fire onCheckedChanged and report a change for the new position; it is
		// attached again right after.
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setTag(position);
		holder.checkbox.setChecked(checkedStates.get(position));
		holder.checkbox.setOnCheckedChangeListener(this);

		if(this.devices != null){
			DeviceInfo clientInfo = this.devices.get(position);
			String deviceMac = clientInfo.getSsid();
			String deviceName = clientInfo.getLabel();

			String title = deviceName+"("+deviceMac+")";
			holder.title.setText(title);
			// INVISIBLE keeps the checkbox's space in the layout, so titles do not move when edit
			// mode is toggled.
			holder.checkoutContainer.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		LinearLayout clickZone;
		LinearLayout checkoutContainer;
		AppCompatCheckBox checkbox;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	public void removeDevice(DeviceInfo device){
		// Matches on getSsid() and removes only the first match; no change notification is sent
		// here, so the list shows the removal only after it is refreshed.
		for(int i=0; i<getCount(); i++){
			String mac1 = devices.get(i).getSsid();
			String mac2 = device.getSsid();
			if(mac1.equals(mac2)) {
				devices.remove(i);
				break;
			}
		}
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public Object getItem(int arg0) {
		return devices.get(arg0);
	}

	/**
	 * Check state is read from checkedStates by data index, so rows scrolled off screen count too.
	 * Always false outside edit mode.
	 */
	public boolean hasCheckedItems(){
		if(!editMode)
			return false;
		for(int i=0;i<devices.size();i++){
			if( checkedStates.get(i)) return true;
		}
		return false;
	}

	public ArrayList<DeviceInfo> getCheckedItems(){
		// Outside edit mode this returns null, not an empty list, so callers have to tell the two
		// apart.
		if(!editMode)
			return null;
		ArrayList<DeviceInfo> arrayList = new ArrayList<DeviceInfo>();
		for(int i=0;i<devices.size();i++){
			try {
				if( checkedStates.get(i)) {
					DeviceInfo device = devices.get(i);
					if(device != null)
						arrayList.add(device);
				}
			}catch (Exception ignore) { }
		}
		return arrayList;
	}

	private void clearChecks(){
		checkedStates.clear();
		for(int i=0;i<devices.size();i++){
			try {
				// getChildAt indexes attached row views, not data positions; past the last
				// attached row it returns null and the resulting exception is swallowed, so only
				// rows on screen are touched, and others take their state from checkedStates on
				// their next bind.
				ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();
				if( holder.checkbox.isChecked())
					holder.checkbox.setChecked(false);
			}catch (Exception ignore) { }
		}
	}

	private void setCheckBoxesVisible(boolean visible){
		for(int i=0;i<devices.size();i++){
			try {
				ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();
				holder.checkoutContainer.setVisibility( visible ? View.VISIBLE : View.INVISIBLE);
			}catch (Exception ignore) { }
		}
	}

	public void setEditMode(boolean editMode) {
		// No-op when unchanged; when leaving edit mode the stored checks are cleared before the
		// boxes are hidden.
		if(editMode == this.editMode)
			return;
		this.editMode = editMode;
		if(!editMode)
			clearChecks();
		setCheckBoxesVisible(editMode);
	}
}
