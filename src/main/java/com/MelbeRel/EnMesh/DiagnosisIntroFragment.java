/*
 * Shows a static diagnosis introduction layout inside HomeActivity, sets the activity title on
 * resume and empties the options menu while it is shown.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

public class DiagnosisIntroFragment extends Fragment{

    TextView introText;
    LinearLayout secondLayout;
    ScrollView scrollView;
    private HomeActivity activity;

    public static DiagnosisIntroFragment newInstance() {
        DiagnosisIntroFragment fragment = new DiagnosisIntroFragment();
        return fragment;
    }
    
    @Override
    public void onResume() {    
		super.onResume();
		// Asked for again on each resume as well as in onCreate, so onCreateOptionsMenu runs and
		// clears the menu whenever the fragment returns.
		setHasOptionsMenu(true);
		activity.setTitleRes(R.string.device_title);
    }      
       
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (HomeActivity) getActivity();		
	}
	 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing after super removes items that the activity or other fragments added, so this
		// screen shows no menu actions.
		menu.clear();		
	}      

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The three views are bound into fields but are only looked up here.
		View v =  inflater.inflate(R.layout.activity_diagnosis_introduction, container, false);		
		introText =  (TextView) v.findViewById(R.id.show_layout);
		secondLayout =  (LinearLayout) v.findViewById(R.id.second_layout);
		scrollView = (ScrollView) v.findViewById(R.id.scrollview);

		return v;
	}
	

}
