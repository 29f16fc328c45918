/*
 * Displays the FAQ page from bundled HTML assets in a WebView, choosing the Traditional Chinese or
 * the default copy. The saved language setting decides, and when it is AUTO the device locale
 * decides instead. The host must be a HomeActivity, which onResume uses to set the title.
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

public class FaqsFragment extends Fragment {

    private HomeActivity activity;
    private WebView webView;

    /**
     * Every branch in onCreateView overwrites this before loading, so this starting value is never
     * the one loaded.
     */
    String faqsUrl = "file:///android_asset/raw/";

    public FaqsFragment(){}

    @Override
    public void onResume() {
        super.onResume();
        this.setHasOptionsMenu(true);

        activity.setTitleRes(R.string.faqs);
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
                R.layout.fragment_about_faqs, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        WebSettings set =  webView.getSettings();

        // set for html5 ====================
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setDatabaseEnabled(true);
        // end for html5 ====================

        String lan = NetworkHelper.getSavedLanguage(this.getActivity());
        // AUTO defers to the device: locale zh_TW gives raw-zh-rTW/faqs.html, while en_US or zh_CN
        // give raw/faqs.html. An explicit TW forces the Chinese copy, and any other saved value
        // gets the default page.
        if(lan.equals("AUTO")){
            if(getDeviceLocale().equals("zh_TW")){
                faqsUrl = "file:///android_asset/raw-zh-rTW/faqs.html";
            }else{
                faqsUrl = "file:///android_asset/raw/faqs.html";
            }
        }else if(lan.equals("TW")){
            faqsUrl = "file:///android_asset/raw-zh-rTW/faqs.html";
        }else {
            faqsUrl = "file:///android_asset/raw/faqs.html";
        }
        webView.loadUrl(faqsUrl);

        return view;
    }

    /**
     * Copies the system locale into this fragment's resource configuration and returns its string
     * form, language and country joined by an underscore, such as zh_TW.
     */
    private String getDeviceLocale(){
        final Configuration mConfig = getResources().getConfiguration();
        mConfig.locale = Resources.getSystem().getConfiguration().locale;
        return mConfig.locale+"";
    }
}
