/*
 * Shows the version, release date and changelog of the firmware named by model name, version and
 * op mode. newInstance stores these three values in the argument bundle. onViewCreated reads them
 * back and starts a worker thread that calls NetworkHelper.fetchFirmwareInfo, stores the result in
 * info, and sends message 1. The handler then fills the three text views. The fetch starts only
 * after onCreateView has found the views, so they exist by the time message 1 arrives.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.NetworkHelper;
import connect.MeshHttpConnector;

public class FirmwareChangelogFragment extends Fragment {
    private HomeActivity activity;
    private static final boolean debug = AppConfig.isDebug;
    private MeshHttpConnector connector = null;

    private TextView versionText;
    private TextView releaseDateText;
    private TextView changelogText;


    /**
     * Written by the worker thread and read by the handler after message 1.
     */
    private NetworkHelper.FirmwareInfo info;

    private String modelName;
    private String version;
    private int opMode;

    /**
     * Bound to the thread that constructs the fragment, so the text views are set on that thread
     * and not on the worker.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            try{
                if(msg.what == 1){
                        versionText.setText(info.version);
                        releaseDateText.setText(info.releaseDate);
                        // The changelog marks line breaks with "::_n::"; for example "Fix
                        // A::_n::Fix B" is shown on two lines.
                        changelogText.setText(info.changeLog.replace("::_n::", "\n"));
                }
            }catch(Exception e){

            }
        }
    };

    /**
     * The keys used here must match the ones onViewCreated reads.
     */
    public static FirmwareChangelogFragment newInstance( String modelName,String version,int opMode) {
        FirmwareChangelogFragment fragment = new FirmwareChangelogFragment();
        Bundle args = new Bundle();
        args.putString("ARG_MODELNAME", modelName);
        args.putString("ARG_VERSION", version);
        args.putInt("ARG_OPMODE", opMode);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.firmware_upgrate_changelog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_firmware_changelog, container, false);

        versionText = (TextView) view.findViewById(R.id.text_firmware_version);
        releaseDateText = (TextView) view.findViewById(R.id.text_firmware_releasedate);
        changelogText = (TextView) view.findViewById(R.id.text_firmware_changelog);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        modelName = getArguments().getString("ARG_MODELNAME");
        version = getArguments().getString("ARG_VERSION");
        opMode = getArguments().getInt("ARG_OPMODE");

        // Keeps the network fetch off the thread that draws the UI; the handler carries the result
        // back.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                info = NetworkHelper.fetchFirmwareInfo(activity,modelName,version,opMode);
                handler.sendEmptyMessage(1);
            }
        });
        workThread.start();
    }
}
