/*
 * Shows a scrollable home information screen from the activity_homeinfo layout and sets its title
 * in the host HomeActivity.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

public class HomeInfoFragment extends Fragment{	

	
	LinearLayout secondLayout;
	ScrollView scrollView ;
	TextView infoView;
	
	private HomeActivity homeActivity;
	
	public static HomeInfoFragment newInstance() {
		HomeInfoFragment fragment = new HomeInfoFragment();
		return fragment;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Requested here and in onCreate, so the options menu stays enabled each time the fragment
		// resumes.
		setHasOptionsMenu(true);
		homeActivity.setTitleRes(R.string.homeinfo_title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The cast requires a HomeActivity host; onResume uses it to set the title.
		homeActivity = (HomeActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(R.layout.activity_homeinfo, container, false);
        
        // The text view, layout and scroll view are only looked up here.
        infoView =(TextView) rootView.findViewById(R.id.show_layout);
        secondLayout = (LinearLayout) rootView.findViewById(R.id.second_layout);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollview);
		return rootView;
	}
	
	
	
}
