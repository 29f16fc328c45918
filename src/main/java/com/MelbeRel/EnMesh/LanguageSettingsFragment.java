/*
 * Lets the user pick the app's display language from a list of rows and restarts the app once the
 * choice is confirmed. onCreateView reads the saved language code through NetworkHelper, turns it
 * into a row index (anything it does not recognise becomes 0, the automatic row) and marks that
 * row. Tapping a row sets pendingIndex and redraws the check marks through updateSelection, which
 * enables Save only when the tapped row differs from the saved one. Save turns pendingIndex back
 * into a code and passes it to changeLanguage, which asks for confirmation, stores the code,
 * applies a locale to the activity and relaunches the app.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import java.util.Locale;

import app.common.AppConfig;
import app.common.LocaleManager;
import app.common.NetworkHelper;

public class LanguageSettingsFragment extends Fragment {
	/**
	 * Cast from getActivity() in onCreate; used for the title, stored preferences, dialogs and the
	 * relaunch.
	 */
	private HomeActivity homeActivity;
	String[] loginInfo;

	private static final boolean isDebug = AppConfig.isDebug;

	private ImageButton autoButton, engButton, chtButton;
	/**
	 * Image buttons act as check marks, one per row; updateSelection hides them all and then shows
	 * at most one.
	 */
	private ImageButton deButton, esButton, frButton, itButton, svButton, nlButton, plButton, ruButton;

	private RelativeLayout autoLayout, engLayout, chtLayout;
	private RelativeLayout deLayout, esLayout, frLayout, itLayout, svLayout, nlLayout, plLayout, ruLayout;


	private TextView saveButton;
	/**
	 * Index of the language saved when the view was built, and it stays fixed for this view. The
	 * index order is 0 auto, 1 EN, 2 TW, 3 DE, 4 IT, 5 SV, 6 FR, 7 ES, 8 NL, and the click
	 * listeners, the Save switch and updateSelection all depend on it.
	 */
	private int selectedIndex = 0;
	/**
	 * Index of the row last tapped; this is what Save applies.
	 */
	private int pendingIndex = 0;


	@Override
	public void onResume() {
		super.onResume();

		// Set in onResume so the title is restored each time this fragment is resumed.
		homeActivity.setTitleRes(R.string.settings_language);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeActivity = (HomeActivity) getActivity();
		loginInfo = NetworkHelper.loadLoginInfo(homeActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_settings_language, container, false);

		autoLayout = (RelativeLayout) view.findViewById(R.id.auto);
		engLayout = (RelativeLayout) view.findViewById(R.id.eng);
		chtLayout = (RelativeLayout) view.findViewById(R.id.cht);
		deLayout = (RelativeLayout) view.findViewById(R.id.de);
		esLayout = (RelativeLayout) view.findViewById(R.id.es);
		frLayout = (RelativeLayout) view.findViewById(R.id.fr);
		itLayout = (RelativeLayout) view.findViewById(R.id.it);
		svLayout = (RelativeLayout) view.findViewById(R.id.sv);
		nlLayout = (RelativeLayout) view.findViewById(R.id.nl);
		plLayout = (RelativeLayout) view.findViewById(R.id.pl);
		ruLayout = (RelativeLayout) view.findViewById(R.id.ru);


		autoButton = (ImageButton) view.findViewById(R.id.btn_auto);
		engButton = (ImageButton) view.findViewById(R.id.btn_eng);
		chtButton = (ImageButton) view.findViewById(R.id.btn_cht);

		deButton = (ImageButton) view.findViewById(R.id.btn_de);
		esButton = (ImageButton) view.findViewById(R.id.btn_es);
		frButton = (ImageButton) view.findViewById(R.id.btn_fr);
		itButton = (ImageButton) view.findViewById(R.id.btn_it);
		svButton = (ImageButton) view.findViewById(R.id.btn_sv);
		nlButton = (ImageButton) view.findViewById(R.id.btn_nl);
		plButton = (ImageButton) view.findViewById(R.id.btn_pl);
		ruButton = (ImageButton) view.findViewById(R.id.btn_ru);

		saveButton = (TextView) view.findViewById(R.id.btn_save);


		// Maps the saved code to its row index, so "DE" gives 3 and shows deButton. Any other
		// value, including "AUTO", falls through to index 0.
		if (NetworkHelper.getSavedLanguage(homeActivity).equals("EN")) {
			selectedIndex = 1;
			engButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("TW")) {
			selectedIndex = 2;
			chtButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("DE")) {
			selectedIndex = 3;
			deButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("IT")) {
			selectedIndex = 4;
			itButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("SV")) {
			selectedIndex = 5;
			svButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("FR")) {
			selectedIndex = 6;
			frButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("ES")) {
			selectedIndex = 7;
			esButton.setVisibility(View.VISIBLE);
		} else if (NetworkHelper.getSavedLanguage(homeActivity).equals("NL")) {
			selectedIndex = 8;
			nlButton.setVisibility(View.VISIBLE);
		} else {
			selectedIndex = 0;
			autoButton.setVisibility(View.VISIBLE);
		}
		// Called with selectedIndex itself, so Save starts disabled at half alpha until a
		// different row is tapped.
		updateSelection(selectedIndex);

		// Each row listener records its index as pending and redraws the marks. Tapping the saved
		// row again disables Save once more.
		autoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 0;
				updateSelection(0);
			}
		});

		engLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 1;
				updateSelection(1);
			}
		});

		chtLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 2;
				updateSelection(2);
			}
		});

		deLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 3;
				updateSelection(3);
			}
		});

		itLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 4;
				updateSelection(4);
			}
		});

		svLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 5;
				updateSelection(5);
			}
		});

		frLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 6;
				updateSelection(6);
			}
		});

		esLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 7;
				updateSelection(7);
			}
		});

		nlLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingIndex = 8;
				updateSelection(8);
			}
		});

		// Turns pendingIndex back into the stored language code; index 0 stores "AUTO".
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (pendingIndex) {
					case 0:
						changeLanguage(Locale.ENGLISH, "AUTO");
						break;
					case 1:
						changeLanguage(Locale.ENGLISH, "EN");
						break;
					case 2:
						changeLanguage(Locale.TRADITIONAL_CHINESE, "TW");
						break;
					case 3:
						changeLanguage(Locale.GERMANY, "DE");
						break;
					case 4:
						changeLanguage(Locale.ITALY, "IT");
						break;
					case 5:
						changeLanguage(new Locale("SV"), "SV");
						break;
					case 6:
						changeLanguage(Locale.FRENCH, "FR");
						break;
					case 7:
						changeLanguage(new Locale("ES"), "ES");
						break;
					case 8:
						changeLanguage(new Locale("NL"), "NL");
						break;
				}
			}
		});


		return view;
	}


	private void changeLanguage(final Locale locale, final String code) {

		// Chooses the confirmation text for the code. Any code not listed, such as "AUTO", gets
		// the automatic message.
		String message = code.equals("TW") ? getResources().getString(R.string.message_changeTW) :
				code.equals("EN") ? getResources().getString(R.string.message_changeEN) :
						code.equals("DE") ? getResources().getString(R.string.message_changeDE) :
								code.equals("ES") ? getResources().getString(R.string.message_changeES) :
										code.equals("FR") ? getResources().getString(R.string.message_changeFR) :
												code.equals("IT") ? getResources().getString(R.string.message_changeIT) :
														code.equals("SV") ? getResources().getString(R.string.message_changeSV) :
																code.equals("NL") ? getResources().getString(R.string.message_changeNL) : getResources().getString(R.string.message_changeAUTO);
		// Nothing is stored until OK is pressed. Cancel only closes the dialog and leaves
		// pendingIndex and the Save state as they were.
		new AlertDialog.Builder(homeActivity)
				.setTitle("")
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The code is written before the relaunch so that the rebuilt screen reads
						// the new value in onCreateView.
						NetworkHelper.saveLanguage(homeActivity, code);

						// Derives the locale from the code; "AUTO" and any unlisted code use
						// LocaleManager.getCurrentLocale().
						Locale locale = code.equals("TW") ? Locale.TRADITIONAL_CHINESE :
								code.equals("EN") ? Locale.ENGLISH :
										code.equals("DE") ? Locale.GERMANY :
												code.equals("ES") ? new Locale("es") :
														code.equals("FR") ? Locale.FRENCH :
																code.equals("IT") ? Locale.ITALY :
																		code.equals("SV") ? new Locale("sv") :
																				code.equals("NL") ? new Locale("nl") : LocaleManager.getCurrentLocale();
						homeActivity.setLocale(locale);

						// Starts the app's launch activity with CLEAR_TOP and finishes this
						// activity, so the screens are rebuilt with the new locale applied.
						Intent mStartActivity = homeActivity.getPackageManager().getLaunchIntentForPackage(homeActivity.getPackageName());
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						homeActivity.startActivity(mStartActivity);
						homeActivity.finish();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Compares index with the saved selectedIndex: if they are equal, Save is disabled at half
	 * alpha, and if not, it is enabled at full alpha. For example, with 1 saved, tapping 3 enables
	 * Save and tapping 1 disables it again. An index outside 0 to 8 leaves every mark hidden.
	 */
	private void updateSelection(int index) {
		if (selectedIndex == index) {
			saveButton.setEnabled(false);
			saveButton.setAlpha(.5f);
		} else {
			saveButton.setEnabled(true);
			saveButton.setAlpha(1f);
		}

		//Hide all selections
		autoButton.setVisibility(View.INVISIBLE);
		engButton.setVisibility(View.INVISIBLE);
		chtButton.setVisibility(View.INVISIBLE);
		deButton.setVisibility(View.INVISIBLE);
		esButton.setVisibility(View.INVISIBLE);
		frButton.setVisibility(View.INVISIBLE);
		itButton.setVisibility(View.INVISIBLE);
		svButton.setVisibility(View.INVISIBLE);
		nlButton.setVisibility(View.INVISIBLE);
		plButton.setVisibility(View.INVISIBLE);
		ruButton.setVisibility(View.INVISIBLE);

		//Show current selection
		switch (index) {
			case 0:
				autoButton.setVisibility(View.VISIBLE);
				break;
			case 1:
				engButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				chtButton.setVisibility(View.VISIBLE);
				break;
			case 3:
				deButton.setVisibility(View.VISIBLE);
				break;
			case 4:
				itButton.setVisibility(View.VISIBLE);
				break;
			case 5:
				svButton.setVisibility(View.VISIBLE);
				break;
			case 6:
				frButton.setVisibility(View.VISIBLE);
				break;
			case 7:
				esButton.setVisibility(View.VISIBLE);
				break;
			case 8:
				nlButton.setVisibility(View.VISIBLE);
				break;
		}
	}
}
