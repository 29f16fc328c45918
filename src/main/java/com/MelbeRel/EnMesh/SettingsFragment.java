/*
 * Settings menu whose rows each open a sub-screen fragment on top of it. onClick maps the tapped
 * row's id to a fragment class, creates an instance by reflection and adds it over R.id.flContent
 * with fade animations and a back-stack entry, so Back returns here. A back-stack listener,
 * registered in onCreate and removed in onDestroy, resets the toolbar title when this fragment is
 * once again the top of flContent.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.NetworkHelper;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private HomeActivity homeActivity;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

	}

	@Override
	public void onResume() {
		super.onResume();

		homeActivity.setTitleRes(R.string.home_menu_settings);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		homeActivity = (HomeActivity)getActivity();
		// Registered on the activity's manager for the whole life of this fragment. onDestroy has
		// to remove it, because the listener refers back to this fragment.
		homeActivity.getSupportFragmentManager().addOnBackStackChangedListener(titleRestorer);
	}

	@Override
	public void onDestroy() {
		homeActivity.getSupportFragmentManager().removeOnBackStackChangedListener(titleRestorer);
		super.onDestroy();
	}

	/**
	 * findFragmentById returns the fragment added most recently to the container, so the check
	 * succeeds only after every sub-screen above this one has been popped.
	 */
	private final FragmentManager.OnBackStackChangedListener titleRestorer = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// A sub-screen popped by code reveals this screen without a new onResume.
			if (isResumed() && getFragmentManager() != null
					&& getFragmentManager().findFragmentById(R.id.flContent) == SettingsFragment.this)
				homeActivity.setTitleRes(R.string.home_menu_settings);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		final TextView button_changePW = (TextView) view.findViewById(R.id.text_change_pw);
		button_changePW.setOnClickListener(this);

		TextView button_systemInfo = (TextView) view.findViewById(R.id.text_system_info);
		button_systemInfo.setOnClickListener(this);


		TextView button_wan_settings = (TextView) view.findViewById(R.id.text_wan_settings);
		button_wan_settings.setOnClickListener(this);

		TextView button_fw_update = (TextView) view.findViewById(R.id.text_fw_update);
		button_fw_update.setOnClickListener(this);

		LinearLayout countrycode_layout = (LinearLayout) view.findViewById(R.id.layout_countrycode);
		TextView button_countrycode = (TextView) view.findViewById(R.id.text_countrycode);
		button_countrycode.setOnClickListener(this);
		// The country code row is shown only when the router gave its regulatory domain (not -1).
		if (AppState.getRegularDomain() == -1)
			countrycode_layout.setVisibility(View.GONE);


		TextView button_timezone = (TextView) view.findViewById(R.id.text_timezone);
		button_timezone.setOnClickListener(this);

		TextView button_language = (TextView) view.findViewById(R.id.text_language);
		button_language.setOnClickListener(this);

		return view;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

	}

	@Override
	public void onClick(View view) {
		Class fragmentClass;
		Fragment fragment = null;
		// Each target class needs a public no-argument constructor for newInstance. The firmware
		// row opens FirmwareSettingsFragment when the protocol version is compatible and
		// OldFirmwareSettingsFragment otherwise, and any unknown id falls back to HomeFragment.
		switch (view.getId()) {
			case R.id.text_change_pw:
				fragmentClass = PasswordSettingsFragment.class;
				break;
			case R.id.text_system_info:
				fragmentClass = SystemInfoFragment.class;
				break;
			case R.id.text_wan_settings:
				fragmentClass = SettingsWanFragment.class;
				break;

			case R.id.text_fw_update:
				if (NetworkHelper.isCurrentVersionCompatible(NetworkHelper.protocolVersion))
					fragmentClass = FirmwareSettingsFragment.class;
				else
					fragmentClass = OldFirmwareSettingsFragment.class;
				break;


			case R.id.text_countrycode:
				fragmentClass = CountryCodeFragment.class;
				break;
			case R.id.text_timezone:
				fragmentClass = TimeZoneFragment.class;
				break;
			case R.id.text_language:
				fragmentClass = LanguageSettingsFragment.class;
				break;


			default:
				fragmentClass = HomeFragment.class;
				break;
		}

		try {
			fragment = (Fragment) fragmentClass.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
		}

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(
				android.R.anim.fade_in,
				android.R.anim.fade_out,
				android.R.anim.fade_in,
				android.R.anim.fade_out
		);
		// Using add instead of replace keeps this fragment resumed beneath the sub-screen, so
		// popping the sub-screen does not call onResume again; that is why titleRestorer is
		// needed.
		fragmentTransaction.add(R.id.flContent, fragment);
		fragmentTransaction.addToBackStack("SettingsFragment");
		fragmentTransaction.commit();

		setHasOptionsMenu(false);
	}
}
