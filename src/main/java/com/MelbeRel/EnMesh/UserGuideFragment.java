/*
 * Displays the user guide from bundled HTML assets in a WebView, choosing between a Traditional
 * Chinese and a default copy. The saved language setting decides, and when it is AUTO the device
 * locale decides instead. onCreate captures the HomeActivity host, which onResume uses to set the
 * title.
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

public class UserGuideFragment extends Fragment {

    private HomeActivity activity;
    private WebView webView;

    /**
     * Replaced in every branch of onCreateView before the page loads.
     */
    String userGuideUrl = "file:///android_asset/raw/";

    public UserGuideFragment(){}

    @Override
    public void onResume() {
        super.onResume();
        this.setHasOptionsMenu(true);

        activity.setTitleRes(R.string.user_guide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        activity = (HomeActivity)getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout container for this fragment
        View view = inflater.inflate(
                R.layout.fragment_about_userguide, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        WebSettings set =  webView.getSettings();

        // set for html5 ====================
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setDatabaseEnabled(true);
        // end for html5 ====================

        String lan = NetworkHelper.getSavedLanguage(this.getActivity());
        // With AUTO, only the exact locale string zh_TW selects raw-zh-rTW/userguide.html; zh_CN
        // or en_US load raw/userguide.html. A saved TW always loads the Chinese copy, and any
        // other value loads the default one.
        if(lan.equals("AUTO")){
            if(getDeviceLocale().equals("zh_TW")){
                userGuideUrl = "file:///android_asset/raw-zh-rTW/userguide.html";
            }else{
                userGuideUrl = "file:///android_asset/raw/userguide.html";
            }
        }else if(lan.equals("TW")){
            userGuideUrl = "file:///android_asset/raw-zh-rTW/userguide.html";
        }else {
            userGuideUrl = "file:///android_asset/raw/userguide.html";
        }
        webView.loadUrl(userGuideUrl);

        return view;
    }

    /**
     * Returns the system locale as text, for example zh_TW, after writing it into the
     * configuration object of this fragment's resources.
     */
    private String getDeviceLocale(){
        final Configuration mConfig = getResources().getConfiguration();
        mConfig.locale = Resources.getSystem().getConfiguration().locale;
        return mConfig.locale+"";
    }
}
