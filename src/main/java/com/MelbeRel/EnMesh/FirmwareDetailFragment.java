/*
 * Shows the current firmware details taken from AppState fields and offers a button that opens
 * FirmwareDownloadFragment. The text is filled once in onCreateView and makes no network request,
 * so it does not change while the view exists. The button adds the download screen over flContent
 * with fade animations and a back-stack entry, so Back returns here.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import connect.MeshHttpConnector;

public class FirmwareDetailFragment extends Fragment {
    private HomeActivity activity;
    private static final boolean debug = AppConfig.isDebug;
    private MeshHttpConnector connector = null;

    private TextView versionText;
    private TextView releaseDateText;
    private TextView changelogText;


    private Button checkUpdateButton;

    public static FirmwareDetailFragment newInstance() {
        return new FirmwareDetailFragment();
    }


    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.settings_firmwareupgrade);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_firmware_detail, container, false);

        versionText = (TextView) view.findViewById(R.id.text_firmware_version);
        releaseDateText = (TextView) view.findViewById(R.id.text_firmware_releasedate);
        changelogText = (TextView) view.findViewById(R.id.text_firmware_changelog);

        versionText.setText(AppState.firmwareVersion);
        releaseDateText.setText(AppState.token);
        changelogText.setText(AppState.sessionId.replace("\\r\\n", "\n"));


        checkUpdateButton = (Button) view.findViewById(R.id.btn_check_update);
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add, not replace, leaves this fragment's view underneath; addToBackStack(null)
                // lets Back pop the download screen.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, FirmwareDownloadFragment.newInstance())
                        .addToBackStack(null)
                        .commit();

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


    }
}
