/*
 * Shows the end-user license agreement in a WebView, loaded from one of two packaged asset pages:
 * a Traditional Chinese one or a default one. The page is chosen each time the view is created,
 * from the saved language setting. When that setting is AUTO, the system locale decides instead.
 * The title is set again on every resume.
 */
package com.MelbeRel.EnMesh;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.Melberel.EnMesh.R;

import app.common.NetworkHelper;

public class EulaFragment extends Fragment {
	private HomeActivity activity;
	private WebView webView;


	/**
	 * Only a directory prefix at first; every branch in onCreateView replaces it with a full page
	 * path before the page is loaded.
	 */
	String eulaUrl  = "file:///android_asset/raw/";
	public void onResume() {
		super.onResume();
		setHasOptionsMenu(true);
		activity.setTitleRes(R.string.eula);

	}
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onResume uses this reference to set the title, so it must be assigned here before the
        // first resume.
        activity = (HomeActivity) getActivity();
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_about_eula, container,
				false);
		
		webView = (WebView) view.findViewById(R.id.webview);

		WebSettings thisSet = webView.getSettings();

		thisSet.setJavaScriptEnabled(true);
		thisSet.setDomStorageEnabled(true);
		thisSet.setDatabaseEnabled(true);


		String lang = NetworkHelper.getSavedLanguage(getActivity());
		// With AUTO, a locale tag of exactly zh_TW picks the zh-rTW page, and any other tag, such
		// as en_US or zh_CN, picks the default one. An explicit TW setting always picks zh-rTW.
		if(lang.equals("AUTO")){
				if(getLocaleTag().equals("zh_TW"))
					eulaUrl = "file:///android_asset/raw-zh-rTW/eula.html";
				else
					eulaUrl = "file:///android_asset/raw/eula.html";
		}else if(lang.equals("TW"))
			eulaUrl = "file:///android_asset/raw-zh-rTW/eula.html";
		else
			eulaUrl = "file:///android_asset/raw/eula.html";

		webView.loadUrl(eulaUrl);
		
		
		return view;
	}

	private String getLocaleTag() {
		Configuration config = getResources().getConfiguration();
		
		// Copies the system locale into this fragment's configuration, and its string form, such
		// as zh_TW, is returned for the comparison above.
		config.locale = Resources.getSystem().getConfiguration().locale;
		return config.locale + "";
	}

}
