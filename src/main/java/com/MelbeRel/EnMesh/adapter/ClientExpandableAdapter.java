/*
 * Feeds an expandable list with one group row per channel entry and one child row per device
 * detail, where children.get(i) holds the devices shown under groups.get(i). Group and child rows
 * are recycled, with holder objects kept in each view's tag so lookups happen once per inflated
 * view. The last two group positions are drawn grey; every other position takes its color and icon
 * from NetworkHelper by index, and child dividers follow the same rule so they match their group.
 * The arrow in each group row carries its position and expanded state as a tag and passes taps to
 * the listener given at construction, while setChildren swaps the device lists and redraws.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.NetworkHelper;
import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientExpandableAdapter extends BaseExpandableListAdapter {
	private ArrayList<MeshHttpConnector.ChannelInfo> groups;
	/**
	 * Must hold one inner list per group, in the same order as groups; if it has fewer entries
	 * than groups, ArrayList.get throws for the missing group positions in getChildrenCount and
	 * getChild.
	 */
	private ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>> children;
	private Context context;
	/**
	 * Shared by every group arrow; it receives the arrow view, whose tag is the map built in
	 * getGroupView.
	 */
	View.OnClickListener groupClickListener;


	public ClientExpandableAdapter(ArrayList<MeshHttpConnector.ChannelInfo> groups, ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>> children, Context context, View.OnClickListener groupClickListener) {
		this.groups = groups;
		this.children = children;
		this.context = context;
		this.groupClickListener = groupClickListener;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row keeps the values of whatever group it showed last, so every field below
		// is set again on each call, not only when the row is first inflated.
		GroupViewHolder holder;
		//假如是null就顯示item的layout，再傳入holder中 
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group, null);
			holder = new GroupViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_groupName);
			holder.arrow =(ImageView) convertView.findViewById(R.id.iv_goToChildLV);
			holder.divider = convertView.findViewById(R.id.view);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		String groupName = groups.get(groupPosition).name;
		holder.name.setText(groupName);
		//設置icon and color
		if(groupPosition == groups.size()-1 || groupPosition == groups.size()-2 ){
			// The final two positions are treated as special groups: with 5 groups, positions 3
			// and 4 are grey and 0 to 2 use NetworkHelper colors; with a single group, size()-2 is
			// -1, so only position 0 matches.
			holder.icon.setImageResource(R.drawable.icn_parental_control_group_grey);
			holder.divider.setBackgroundColor(context.getResources().getColor(R.color.color_group_grey));
		}else{
			int newColor = NetworkHelper.getGroupColor(context,groupPosition);
			holder.divider.setBackgroundColor(newColor);
			int newRes = NetworkHelper.getGroupIconRes(context,groupPosition);
			holder.icon.setImageResource(newRes);
		}
		//設置arrow
		if(isExpanded)
			holder.arrow.setImageResource(R.drawable.btn_drop_up_arrow);
		else
			holder.arrow.setImageResource(R.drawable.btn_drop_down_arrow);
		// A new map is built on every bind because a recycled arrow would otherwise still report
		// another group's position and expansion state to the click listener.
		Map<String, Object> itemInfo = new HashMap<String, Object>();
		itemInfo.put("groupPosition", groupPosition );
		itemInfo.put("isExpanded", isExpanded );
		holder.arrow.setTag(itemInfo);
		holder.arrow.setOnClickListener(groupClickListener);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ClientViewHolder holder;
		//假如是null就顯示item的layout，再傳入holder中 
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_client, null);
			holder = new ClientViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_clientName);
			holder.mac = (TextView) convertView.findViewById(R.id.tv_clientMac);
			holder.status = (TextView) convertView.findViewById(R.id.tv_clientStatus);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_main);
			holder.blockOnceIcon = (ImageView) convertView.findViewById(R.id.icn_block_once);
			holder.blockScheduleIcon = (ImageView) convertView.findViewById(R.id.icn_block_schedule);
			holder.divider = convertView.findViewById(R.id.view);
			convertView.setTag(holder);
		} else {
			holder = (ClientViewHolder) convertView.getTag();
		}

		//設置名字
		String clientName = children.get(groupPosition).get(childPosition).name;
		// The address is shown upper-cased, so a lower-case MAC appears in capitals; a null
		// address would throw here.
		String clientMac = children.get(groupPosition).get(childPosition).address.toUpperCase();
		boolean isOnline = children.get(groupPosition).get(childPosition).status;
		// Blocking takes precedence over online status: an online device with only a scheduled
		// block active is still labelled blocked, while the two block icons below are shown
		// independently of each other.
		boolean isBlock = false;
		if( children.get(groupPosition).get(childPosition).blockActivated || children.get(groupPosition).get(childPosition).scheduleBlockActivated )
			isBlock = true;

		holder.name.setText(clientName);
		holder.mac.setText(clientMac);
		if(children.get(groupPosition).get(childPosition).blockActivated)
			holder.blockOnceIcon.setVisibility(View.VISIBLE);
		else
			holder.blockOnceIcon.setVisibility(View.INVISIBLE);

		if(children.get(groupPosition).get(childPosition).scheduleBlockActivated)
			holder.blockScheduleIcon.setVisibility(View.VISIBLE);
		else
			holder.blockScheduleIcon.setVisibility(View.INVISIBLE);

		//設置狀態
		if(isBlock){
			holder.status.setText(R.string.devices_blocked);
			holder.status.setTextColor(context.getResources().getColor(R.color.Client_block));
		}else if(isOnline){
			holder.status.setText(R.string.devices_online);
			holder.status.setTextColor(context.getResources().getColor(R.color.Client_online));
		}else{
			holder.status.setText(R.string.devices_offline);
			holder.status.setTextColor(context.getResources().getColor(R.color.Client_offline));
		}

		//設置背景顏色 and color
		if(groupPosition == groups.size()-1  || groupPosition == groups.size()-2 ){
			// Uses the same position test as getGroupView so each child's divider matches its
			// group's divider color.
			holder.divider.setBackgroundColor(context.getResources().getColor(R.color.color_group_grey));
		}else{
			int newColor = NetworkHelper.getGroupColor(context,groupPosition);
			holder.divider.setBackgroundColor(newColor);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holders cache the looked-up child views of one row and live in that row's tag.
	 */
	class GroupViewHolder {
		TextView name;
		ImageView icon, arrow;
		View divider ;
	}
	class ClientViewHolder {
		TextView name, mac, status;
		LinearLayout layout;
		ImageView blockOnceIcon, blockScheduleIcon;
		View divider ;
	}


	public void setChildren(ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>> chil_array){
		// Only the device lists are replaced; groups stays the same, so the new outer list must
		// still line up with the existing groups by index.
		children = chil_array;
		notifyDataSetChanged();
	}



}
