/*
 * Shows the WAN connection details reported for the logged-in server address in read-only text
 * views. Each resume marks the activity busy and asks MeshHttpConnector for all WAN settings with
 * reply code 101. The reply, delivered on this fragment's Handler, clears the busy state and fills
 * the views. The same Handler also routes code 100, whose true payload starts a logout with reply
 * code 102, and code 102, which opens the firmware-update notice dialog. The host must be a
 * HomeActivity.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.lorsara.log.FileLogger;
import connect.MeshHttpConnector;

public class SettingsWanInfoFragment extends Fragment {
    private static final boolean DEBUG = AppConfig.isDebug;
    private static final String TAG = "SettingsWanInfoFragment";

    private TextView ipAddressText;
    private TextView wanTypeText;
    private TextView subnetMaskText;
    private TextView gatewayText;
    private TextView primaryDnsText;
    private TextView secondaryDnsText;

    private HomeActivity activity;
    private MeshHttpConnector connector = null;

    public SettingsWanInfoFragment(){}

    // update the messages from other threads
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Payloads of the wrong type are passed on to the handlers as null.
     */
    private void handleUpdateMessage(int code, Object content)
    {
        switch(code) {
            case 100:
                if(content == null || !(content instanceof Boolean)) {
                    requestLogout(null);
                } else {
                    requestLogout((Boolean)content);
                }
                break;

            case 101:
                if(content == null || !(content instanceof MeshHttpConnector.WanSettings)) {
                    handleWanInfo((MeshHttpConnector.WanSettings)null);
                } else {
                    handleWanInfo((MeshHttpConnector.WanSettings)content);
                }
                break;
            case 102:
                if(content == null || !(content instanceof Boolean)) {
                    showFirmwareUpdateDialog(null);
                } else {
                    showFirmwareUpdateDialog((Boolean)content);
                }
                break;
            default:
                FileLogger.error(TAG, "unknown update message: " + code + "!");
                break;
        }
    }

    /**
     * Runs for every code 102 reply whatever its payload. It clears AppState.enabled and the busy
     * state, then shows the notice dialog with this fragment as target and request code 1. setup
     * is called after show, with the activity, the label WanSettings and the number 60.
     */
    private void showFirmwareUpdateDialog(Boolean result){
        AppState.enabled = false;
        setLoading(false);
        FirmwareUpdateNotifyDialogFragment newdialog = FirmwareUpdateNotifyDialogFragment.newInstance();
        newdialog.setTargetFragment(this, 1);
        newdialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
        newdialog.setup(activity, "WanSettings", 60);
    }

    /**
     * A null or false payload does nothing. A true one sends the logout, and the busy state is
     * cleared at once if the connector refuses it.
     */
    private void requestLogout(Boolean result) {
        if(result != null && result) {
            if (!connector.Logout(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,handler, 102)) {
                setLoading(false);
            }
        }
    }

    /**
     * The busy state ends on every reply. The views are filled only for a non-null result whose
     * name is not the string ERROR.
     */
    private void handleWanInfo(MeshHttpConnector.WanSettings info){
        setLoading(false);
        if(info == null) {
            return;
        }
        if(!info.name.equals("ERROR") ) {
            showWanInfo(info);
        }
    }

    /**
     * The connector's WAN settings object carries the addresses in fields with other names:
     * security fills the IP address, encryption the subnet mask, bssid the gateway, region the
     * primary DNS and country the secondary DNS.
     */
    public void showWanInfo(MeshHttpConnector.WanSettings info) {
        String typetext = getString(R.string.settings_wan_hint_dhcp);
        // Static IP and PPPoE are replaced by localized hints; any other name is shown exactly as
        // received.
        if (info.name.equals("Static IP")) {
            typetext = getString(R.string.settings_wan_hint_static_ip_address);
        } else if (info.name.equals("PPPoE")) {
            typetext = getString(R.string.settings_wan_hint_pppoe);
        } else {
            typetext = info.name;
        }
        wanTypeText.setText(typetext);
        ipAddressText.setText(info.security);
        subnetMaskText.setText(info.encryption);
        gatewayText.setText(info.bssid);
        primaryDnsText.setText(info.region);
        secondaryDnsText.setText(info.country);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.settings_systeminfos_internetinfos);
        // Busy is set before the request and cleared right away if the connector refuses it;
        // otherwise handleWanInfo clears it.
        setLoading(true);
        if (!connector.GetApWanAllSettings(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, 101)) {
            if (DEBUG) Log.d(TAG, "Login fail");
            setLoading(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity)getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflate the layout container for this fragment
        View view = inflater.inflate(
                R.layout.fragment_system_waninfo, container, false);
        // Set up the input
        wanTypeText = (TextView) view.findViewById(R.id.edit_wen_type);
        ipAddressText = (TextView) view.findViewById(R.id.edit_ip_address);
        subnetMaskText = (TextView) view.findViewById(R.id.edit_subnetmask);
        gatewayText = (TextView) view.findViewById(R.id.edit_default_gateway);
        primaryDnsText = (TextView) view.findViewById(R.id.edit_primary_dns);
        secondaryDnsText = (TextView) view.findViewById(R.id.edit_secondary_dns);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    private void setLoading(boolean loading) {
        activity.setBusy(loading);
    }
}
