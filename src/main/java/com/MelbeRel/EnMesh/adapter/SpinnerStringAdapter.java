/*
 * Shows a string array in a spinner by inflating spinner_items for each position and writing
 * items[i] into its text1 view.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

public class SpinnerStringAdapter extends BaseAdapter {
	Context context;
	String[] items;
	LayoutInflater inflater;

	public SpinnerStringAdapter(Context ctx, String[] objects) {
		context = ctx;
		items=objects;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int i) {
		// No item objects or ids are exposed; the selected position indexes the array passed in.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		// A new view is inflated on every call; the passed-in view is never reused.
		View v = inflater.inflate(R.layout.spinner_items, null);
		TextView names = (TextView) v.findViewById(R.id.text1);
		names.setText(items[i]);
		return v;
	}
}
