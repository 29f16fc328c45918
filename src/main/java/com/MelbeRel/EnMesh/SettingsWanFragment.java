/*
 * Shows and edits a mesh router's WAN connection mode (PPPoE, DHCP, static IP, PPTP or L2TP)
 * inside the home activity. Each resume runs two chained asynchronous connector requests: LAN
 * settings first (code 103), then WAN settings (code 101). A single Handler routes both replies by
 * message code, and the WAN reply fills the form. Saving reads the fields for the spinner's
 * current mode, validates them against the stored LAN gateway and DNS, and sends them with code
 * 100. A successful reply starts a logout (code 102) that ends in a firmware-update notice dialog,
 * and setBusy locks the spinner and save button while a request is outstanding.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;
import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.adapter.SpinnerStringAdapter;
import com.lorsara.log.FileLogger;
import connect.MeshHttpConnector;

public class SettingsWanFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Turns on logcat output and a short toast in applyWanSettings; it does not change which
     * requests are sent.
     */
    private static final boolean debug = AppConfig.isDebug;
    private HomeActivity activity;

    /**
     * All device requests go through this connector. Each call gets the handler and a message
     * code, and its reply comes back as a message with that code. A false return means the request
     * did not start, so every caller clears the busy state itself.
     */
    private MeshHttpConnector connector = null;

    private RelativeLayout dhcpGroup;
    private EditText pppoeUsername;
    private EditText pppoePassword;
    private EditText ipAddress;
    private EditText subnetMask;
    private EditText defaultGateway;
    private EditText primaryDns;
    private EditText secondaryDns;
    private AppCompatCheckBox pppoeCheckBox;
    private CheckBox routerModeCheckBox;
    /**
     * The last WAN settings shown by showWanSettings. It is null until the first reply arrives,
     * and saving in PPTP or L2TP mode is refused while it is null because its host value feeds the
     * VPN validation.
     */
    private MeshHttpConnector.WanSettings currentSettings;
    /**
     * Set only in requestWanSettings. Its gateway and dns are passed to every static, PPTP and
     * L2TP validation, so a save in those modes needs the LAN request to have succeeded first.
     */
    private MeshHttpConnector.LanSettings lanSettings;
    /**
     * Copied from the WAN reply's security field. A PPTP or L2TP server entry equal to this value
     * is rejected, and it is also passed to the static VPN gateway check.
     */
    private String currentIpAddress;

    /**
     * Starts with the routing_mode_array strings and is swapped for the routing_mode_array_old
     * strings when a WAN reply has token "0".
     */
    SpinnerStringAdapter adapter;

    EditText pptpUsername;
    EditText pptpPassword;
    EditText pptpGateway;
    EditText pptpIpAddress;
    EditText pptpSubnetMask;
    EditText pptpDefaultGateway;

    EditText l2tpUsername;
    EditText l2tpPassword;
    EditText l2tpGateway;
    EditText l2tpIpAddress;
    EditText l2tpSubnetMask;
    EditText l2tpDefaultGateway;

    RadioGroup pptpModeGroup;
    RadioGroup l2tpModeGroup;
    /**
     * These flags mirror the two radio groups. Saving turns each one into the VPN mode text, "1"
     * for static and "0" for dynamic, and they also decide whether the static gateway check runs.
     */
    boolean l2tpStatic;
    boolean pptpStatic;

    private Spinner routingModeSpinner;
    private LinearLayout pppoeGroup;
    private LinearLayout staticGroup;
    private LinearLayout pptpLayout;
    private LinearLayout l2tpLayout;
    private LinearLayout pptpStaticLayout;
    private LinearLayout l2tpStaticLayout;
    TextView saveButton;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, which
     * is the main thread for fragments. Connector replies therefore reach handleUpdate on the UI
     * thread, where views can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Maps reply codes to steps: 103 is the LAN reply, 101 the WAN reply, 100 the save result, and
     * 102 the logout result. When the message object is null or of the wrong type, the step gets
     * null, and each step treats null as a failure.
     */
    private void handleUpdate(int what, Object data) {
        switch (what) {
            case 101:
                // For example, a 101 message carrying a LanSettings object fails this instanceof
                // test, so handleWanSettingsResponse(null) runs and shows the network error
                // dialog.
                if (data != null && data instanceof MeshHttpConnector.WanSettings)
                    handleWanSettingsResponse((MeshHttpConnector.WanSettings)data);
                else
                    handleWanSettingsResponse(null);
                break;
            case 100:
                if (data != null && data instanceof Boolean)
                    handleLogoutResult((Boolean)data);
                else
                    handleLogoutResult(null);
                break;
            case 103:
                if (data != null && data instanceof MeshHttpConnector.LanSettings)
                    requestWanSettings((MeshHttpConnector.LanSettings)data);
                else
                    requestWanSettings(null);
                break;
            case 102:
                if (data != null && data instanceof Boolean)
                    showFirmwareUpdate((Boolean)data);
                else
                    showFirmwareUpdate(null);
                break;
            default:
                FileLogger.error("SettingsWanFragment", "unknown update message: " + what + "!");
                break;
        }
    }

    /**
     * Kept so showErrorDialog can tell whether a dialog is already on screen and skip opening
     * another.
     */
    private AlertDialog errorDialog = null;

    /**
     * Last step of a save. It sets the shared AppState.enabled flag to false and unlocks the
     * controls. It then shows the firmware-update notice with this fragment as its target (request
     * code 1) and calls setup after show.
     */
    private void showFirmwareUpdate(Boolean success) {
        AppState.enabled = false;
        setBusy(false);
        FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
        dialog.setTargetFragment(this, 1);
        dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
        dialog.setup(activity, "WanSettings", 90);
    }

    /**
     * Runs after a save request. Only an explicit true moves on to the logout request; false or
     * null unlocks the controls and shows the network error dialog.
     */
    private void handleLogoutResult(Boolean success) {
        if (success != null && success) {
            // When the logout request starts, the busy state stays on until its code 102 reply
            // opens the notice dialog. It is cleared here only when the request cannot start.
            if(!connector.Logout(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    handler, 102))
                setBusy(false);
        }
        else {
            setBusy(false);
            NetworkHelper.showNetworkErrorDialog(activity);
        }
    }

    /**
     * Busy is cleared first, so the controls unlock whether the reply is usable or not.
     */
    private void handleWanSettingsResponse(MeshHttpConnector.WanSettings wanSettings) {
        setBusy(false);
        if (wanSettings != null) {
            String error = wanSettings.name;
            // This is recorded before the ERROR check, so even an error reply replaces the stored
            // value.
            currentIpAddress = wanSettings.security;
            // A reply whose name is "ERROR" leaves the form as it was and shows no dialog.
            if(!error.equals("ERROR"))
               showWanSettings(wanSettings);
        }
        else
            NetworkHelper.showNetworkErrorDialog(activity);
    }

    /**
     * Second step of the load. A non-null LAN reply is stored for later validation and triggers
     * the WAN request, whose reply arrives as code 101.
     */
    private void requestWanSettings(MeshHttpConnector.LanSettings lan) {
        if(lan != null) {
            lanSettings = lan;
            if (!connector.GetApWanAllSettings(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                                                        handler, 101))
            {
                if (debug) Log.d("SettingsWanFragment", "Login fail");
                setBusy(false);
            }
        }
        else {
            // Only the activity's busy indicator is cleared on this path. The spinner and save
            // button stay in their disabled state from onResume.
            activity.setBusy(false);
            NetworkHelper.showNetworkErrorDialog(activity);
        }
    }

    /**
     * First step of the load, repeated on every resume, so returning to the screen always
     * refetches both LAN and WAN settings.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        activity.setTitleRes(R.string.settings_internetsettings);
        // Locks the spinner and save button until the chain ends, which also keeps saving from
        // running before lanSettings is set.
        setBusy(true);
        if(!connector.GetLanSettings(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                                                handler, 103))
        {
            if (debug) Log.d("SettingsWanFragment", "Login fail");
            activity.setBusy(false);
        }
    }

    /**
     * The cast means this fragment can only be hosted by a HomeActivity; any other host throws
     * ClassCastException here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_wan, container, false);

        // The save button turns the visible form into a WanSettings object, validates it per mode,
        // and sends it only when every check for that mode passes.
        saveButton = (TextView)view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions map to modes: 0 is PPPoE, 1 DHCP, 3 PPTP and 4 L2TP. Position
                // 2, and any position not listed, keeps the default "Static IP".
                String modeText = "Static IP";
                int checkBoxVal = 0;
                if (routingModeSpinner.getSelectedItemPosition() == 0) {
                    modeText = "PPPoE";
                } else if (routingModeSpinner.getSelectedItemPosition() == 1) {
                    modeText = "DHCP";
                    // The router-mode check box is read only in DHCP mode; every other mode sends
                    // 0.
                    if (routerModeCheckBox.isChecked())
                        checkBoxVal = 1;
                    else
                        checkBoxVal = 0;
                } else if (routingModeSpinner.getSelectedItemPosition() == 3) {
                    modeText = "PPTP";
                } else if (routingModeSpinner.getSelectedItemPosition() == 4){
                    modeText = "L2TP";
                }
                // Each field starts empty, so a mode sends empty strings for the fields it does
                // not use. For example, DHCP sends all seven text fields empty.
                String usernameText = "";
                String passwordText = "";
                String ipAddressText = "";
                String subnetMaskText = "";
                String gatewayText = "";
                String primaryDnsText = "";
                String secondaryDnsText = "";

                //pptp / l2tp
                String vpnModeText = "";
                String vpnDefaultGatewayText = "";

                if (modeText.equals("PPPoE")) {
                    usernameText = pppoeUsername.getText().toString();
                    passwordText = pppoePassword.getText().toString();
                } else if (modeText.equals("Static IP")) {
                    ipAddressText = ipAddress.getText().toString();
                    subnetMaskText = subnetMask.getText().toString();
                    gatewayText = defaultGateway.getText().toString();
                    primaryDnsText = primaryDns.getText().toString();
                    secondaryDnsText = secondaryDns.getText().toString();
                } else if(modeText.equals("PPTP"))
                {
                    usernameText = pptpUsername.getText().toString();
                    passwordText = pptpPassword.getText().toString();
                    gatewayText = pptpGateway.getText().toString();
                    // The radio flag becomes "1" for a static VPN address and "0" for a dynamic
                    // one.
                    vpnModeText = pptpStatic == true ? "1" : "0";
                    ipAddressText = pptpIpAddress.getText().toString();
                    subnetMaskText = pptpSubnetMask.getText().toString();
                    vpnDefaultGatewayText = pptpDefaultGateway.getText().toString();
                }else if(modeText.equals("L2TP"))
                {
                    usernameText = l2tpUsername.getText().toString();
                    passwordText = l2tpPassword.getText().toString();
                    gatewayText = l2tpGateway.getText().toString();
                    vpnModeText = l2tpStatic == true ? "1" : "0";
                    ipAddressText = l2tpIpAddress.getText().toString();
                    subnetMaskText = l2tpSubnetMask.getText().toString();
                    vpnDefaultGatewayText = l2tpDefaultGateway.getText().toString();
                }
                // The object is built before validation but sent only on a passing branch. The two
                // zero values and the five trailing empty strings are fixed for every mode.
                MeshHttpConnector.WanSettings wan = new MeshHttpConnector.WanSettings(checkBoxVal, modeText, usernameText, passwordText, 0, ipAddressText,
                        subnetMaskText, gatewayText, 0, primaryDnsText, secondaryDnsText, vpnModeText, vpnDefaultGatewayText, "","","","","");
                // Validators return the string "pass" on success; anything else is the message
                // shown in the error dialog.
                if (modeText.equals("Static IP")) {
                    String result = NetworkHelper.validateStaticWan(activity, ipAddressText, subnetMaskText, gatewayText, primaryDnsText,
                        secondaryDnsText, lanSettings.gateway, lanSettings.dns);
                    if (result.equals("pass")) {
                        applyWanSettings(wan);
                    } else {
                        showErrorDialog(getResources().getString(R.string.error_alert_title), result);
                    }
                } else if (modeText.equals("PPPoE")) {
                    String result = NetworkHelper.validatePppoeCredentials(activity, usernameText, passwordText);
                    if (result.equals("pass")) {
                        applyWanSettings(wan);
                    } else {
                        showErrorDialog(getResources().getString(R.string.error_alert_title), result);
                    }
                }else if (modeText.equals("PPTP")) {
                    // A VPN save needs loaded settings, because currentSettings.host is one of the
                    // validator inputs.
                    if (currentSettings == null) {
                        NetworkHelper.showNetworkErrorDialog(activity);
                        return;
                    }
                    // The boolean true selects the PPTP rules, and the L2TP branch passes false.
                    // The LAN gateway and DNS are passed so the VPN values can be checked against
                    // them.
                    String result = NetworkHelper.validateVpnSettings(activity, true, pptpUsername.getText().toString(), pptpPassword.getText().toString(), pptpGateway.getText().toString(),
                            pptpStatic, pptpIpAddress.getText().toString(), currentSettings.host, pptpSubnetMask.getText().toString(), pptpDefaultGateway.getText().toString(), lanSettings.gateway, lanSettings.dns);
                    if (result.equals("pass")) {
                        // The PPTP server must not be the current WAN IP address
                        if(pptpGateway.getText().toString().equals(currentIpAddress))
                            showErrorDialog(activity.getResources().getString(R.string.error_alert_title), activity.getResources().getString(R.string.error_gateway_invalid));
                        else {
                            // A dynamic address needs no further checks. A static one must also
                            // pass validateGatewayIp on its address and default gateway.
                            if(!pptpStatic)
                                applyWanSettings(wan);
                            else {
                                // The result array holds a status in slot 0 and, when the status
                                // is "fail", the message to show in slot 1.
                                String[] gatewayResult = NetworkHelper.validateGatewayIp(activity, pptpIpAddress.getText().toString(), pptpDefaultGateway.getText().toString(), lanSettings.gateway, lanSettings.dns, currentIpAddress);
                                if(gatewayResult[0].equals("fail"))
                                    showErrorDialog(activity.getResources().getString(R.string.error_alert_title), gatewayResult[1]);
                                else
                                    applyWanSettings(wan);
                            }
                        }
                    } else {
                        showErrorDialog(activity.getResources().getString(R.string.error_alert_title), result);
                    }
                }else if (modeText.equals("L2TP")) {
                    if (currentSettings == null) {
                        NetworkHelper.showNetworkErrorDialog(activity);
                        return;
                    }
                    String result = NetworkHelper.validateVpnSettings(activity, false, l2tpUsername.getText().toString(), l2tpPassword.getText().toString(), l2tpGateway.getText().toString(),
                            l2tpStatic, l2tpIpAddress.getText().toString(), currentSettings.host, l2tpSubnetMask.getText().toString(), l2tpDefaultGateway.getText().toString(), lanSettings.gateway, lanSettings.dns);
                    if (result.equals("pass")) {
                        // The L2TP server must not be the current WAN IP address
                        if(l2tpGateway.getText().toString().equals(currentIpAddress))
                            showErrorDialog(activity.getResources().getString(R.string.error_alert_title), activity.getResources().getString(R.string.error_gateway_invalid));
                        else {
                            // Same rule as for PPTP: dynamic L2TP saves at once, and static L2TP
                            // first needs its address and default gateway to pass
                            // validateGatewayIp.
                            if(!l2tpStatic)
                                applyWanSettings(wan);
                            else {
                                String[] gatewayResult = NetworkHelper.validateGatewayIp(activity, l2tpIpAddress.getText().toString(), l2tpDefaultGateway.getText().toString(), lanSettings.gateway, lanSettings.dns, currentIpAddress);
                                if(gatewayResult[0].equals("fail"))
                                    showErrorDialog(activity.getResources().getString(R.string.error_alert_title), gatewayResult[1]);
                                else
                                    applyWanSettings(wan);
                            }
                        }
                    } else {
                        showErrorDialog(activity.getResources().getString(R.string.error_alert_title), result);
                    }
                } else {
                    // Only DHCP reaches here, and it is sent without any validation.
                    applyWanSettings(wan);
                }
            }
        });

        // The order of this string array must match the positions handled in the save listener and
        // in onItemSelected.
        String[] routingModeStrings = getResources().getStringArray(R.array.routing_mode_array);
        adapter = new SpinnerStringAdapter(getActivity(),routingModeStrings);
        routingModeSpinner = (Spinner)view.findViewById(R.id.spinner_routing_mode);
        routingModeSpinner.setAdapter(adapter);
        routingModeSpinner.setOnItemSelectedListener(this);

        pppoeGroup = (LinearLayout)view.findViewById(R.id.rl_pppoe_group);
        staticGroup = (LinearLayout)view.findViewById(R.id.rl_static_group);
        dhcpGroup = (RelativeLayout) view.findViewById(R.id.fl_dhcp_group);
        pppoeUsername = (EditText)view.findViewById(R.id.edit_pppoe_username);
        pppoePassword = (EditText)view.findViewById(R.id.edit_pppoe_password);
        ipAddress = (EditText)view.findViewById(R.id.edit_ip_address);
        subnetMask = (EditText)view.findViewById(R.id.edit_subnetmask);
        defaultGateway = (EditText)view.findViewById(R.id.edit_default_gateway);
        primaryDns = (EditText)view.findViewById(R.id.edit_primary_dns);
        secondaryDns = (EditText)view.findViewById(R.id.edit_secondary_dns);
        pppoeCheckBox = (AppCompatCheckBox)view.findViewById(R.id.checkbox_pppoe);
        routerModeCheckBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox_routermode);


        // Reset on every view creation so they agree with the radio groups. From here on, only the
        // radio listeners and showWanSettings change them.
        l2tpStatic = false;
        pptpStatic = false;

        //PPTP
        pptpLayout = (LinearLayout)view.findViewById(R.id.pptp_layout);
        pptpUsername = (EditText)view.findViewById(R.id.editText_pptp_username);
        pptpPassword = (EditText)view.findViewById(R.id.editText_pptp_password);
        pptpGateway = (EditText)view.findViewById(R.id.editText_pptp_gateway);
        pptpModeGroup = (RadioGroup)view.findViewById(R.id.radiogroup_pptp);
        pptpStaticLayout = (LinearLayout)view.findViewById(R.id.layout_pptp_static);
        pptpIpAddress = (EditText)view.findViewById(R.id.editText_pptp_ipaddress);
        pptpSubnetMask = (EditText)view.findViewById(R.id.editText_pptp_subnetmask);
        pptpDefaultGateway = (EditText)view.findViewById(R.id.editText_pptp_defaultgateway);

        // Keeps pptpStatic and the visibility of the static address fields in step with the chosen
        // radio button. Any other checked id is ignored.
        pptpModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int i){
                switch (i){
                    case R.id.radiobtn_pptp_dynamic:
                        pptpStatic = false;
                        pptpStaticLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobtn_pptp_static:
                        pptpStatic = true;
                        pptpStaticLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }});

        //L2TP
        l2tpLayout = (LinearLayout)view.findViewById(R.id.l2tp_layout);
        l2tpUsername = (EditText)view.findViewById(R.id.editText_l2tp_username);
        l2tpPassword = (EditText)view.findViewById(R.id.editText_l2tp_password);
        l2tpGateway = (EditText)view.findViewById(R.id.editText_l2tp_gateway);
        l2tpModeGroup = (RadioGroup)view.findViewById(R.id.radiogroup_l2tp);
        l2tpStaticLayout = (LinearLayout)view.findViewById(R.id.layout_l2tp_static);
        l2tpIpAddress = (EditText)view.findViewById(R.id.editText_l2tp_ipaddress);
        l2tpSubnetMask = (EditText)view.findViewById(R.id.editText_l2tp_subnetmask);
        l2tpDefaultGateway = (EditText)view.findViewById(R.id.editText_l2tp_defaultgateway);

        // Works like the PPTP listener, but for the L2TP flag and its static fields.
        l2tpModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int i){
                switch (i){
                    case R.id.radiobtn_l2tp_dynamic:
                        l2tpStatic = false;
                        l2tpStaticLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobtn_l2tp_static:
                        l2tpStatic = true;
                        l2tpStaticLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }});

        return view;
    }

    /**
     * Shows the DHCP group by default until a WAN reply selects the stored mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        routingModeSpinner.setSelection(1);
    }

    /**
     * Shows exactly one settings group for each position from 0 to 4 and hides the other four. A
     * position outside that range leaves the visibility unchanged.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


        switch (i) {
            case 0:
                staticGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                pppoeGroup.setVisibility(View.VISIBLE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 1:
                staticGroup.setVisibility(View.GONE);
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.VISIBLE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 2:
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                staticGroup.setVisibility(View.VISIBLE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 3:
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                staticGroup.setVisibility(View.GONE);
                pptpLayout.setVisibility(View.VISIBLE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 4:
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                staticGroup.setVisibility(View.GONE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing.
    }

    /**
     * Fills the form from a WAN reply. Selecting the spinner position triggers onItemSelected,
     * which reveals the matching group. The text fields of the other modes keep whatever they held
     * before.
     */
    public void showWanSettings(MeshHttpConnector.WanSettings settingsValue) {

        currentSettings = settingsValue;

        // A token of "0" switches the spinner to the older label set. The positions selected below
        // are still 0 to 4.
        if(settingsValue.token.equals("0"))
        {
            String[] routingModeStrings = getResources().getStringArray(R.array.routing_mode_array_old);
            adapter = new SpinnerStringAdapter(getActivity(),routingModeStrings);
            routingModeSpinner.setAdapter(adapter);
        }



        // The check box is ticked only when id is exactly 1.
        routerModeCheckBox.setChecked((settingsValue.id == 1) ? true : false);

        // In static mode the fields come from security, encryption, bssid, region and country in
        // that order. These are the same reply fields that the VPN branches fall back to.
        if (settingsValue.name.equals("Static IP")) {
            routingModeSpinner.setSelection(2);
            ipAddress.setText(settingsValue.security);
            subnetMask.setText(settingsValue.encryption);
            defaultGateway.setText(settingsValue.bssid);
            primaryDns.setText(settingsValue.region);
            secondaryDns.setText(settingsValue.country);
        } else if (settingsValue.name.equals("PPPoE")) {
            routingModeSpinner.setSelection(0);
            pppoeUsername.setText(settingsValue.ssid);
            pppoePassword.setText(settingsValue.password);
            Boolean multisignin = false;
            if (settingsValue.channel == 0)
                multisignin = true;
        } else if (settingsValue.name.equals("PPTP")) {
            routingModeSpinner.setSelection(3);
            pptpUsername.setText(settingsValue.ssid);
            pptpPassword.setText(settingsValue.password);

            // A value of "0" here means use the token instead. So a hostname of "0" with a token
            // of X puts X in the server field, and any other hostname is shown as it is.
            String hostname = settingsValue.hostname.equals("0") ? settingsValue.token : settingsValue.hostname;
            pptpGateway.setText(hostname);
            // Checking the static button fires the radio listener, which sets pptpStatic and shows
            // the static fields. When username is not "1", the group is left as it was.
            if(settingsValue.username.equals("1"))
                pptpModeGroup.check(R.id.radiobtn_pptp_static);
            // The same "0" fallback applies to vlan, profile and mtu, which fall back to security,
            // encryption and bssid. For example, a vlan of "0" fills the VPN address with the
            // security value.
            String ip = settingsValue.vlan.equals("0") ? settingsValue.security : settingsValue.vlan;
            pptpIpAddress.setText(ip);
            String subnetmask = settingsValue.profile.equals("0") ? settingsValue.encryption : settingsValue.profile;
            pptpSubnetMask.setText(subnetmask);
            String defaultgateway = settingsValue.mtu.equals("0") ? settingsValue.bssid : settingsValue.mtu;
            pptpDefaultGateway.setText(defaultgateway);
        } else if (settingsValue.name.equals("L2TP")) {
            routingModeSpinner.setSelection(4);
            l2tpUsername.setText(settingsValue.ssid);
            l2tpPassword.setText(settingsValue.password);

            String hostname = settingsValue.hostname.equals("0") ? settingsValue.token : settingsValue.hostname;
            l2tpGateway.setText(hostname);
            // Checking the static button fires the L2TP radio listener, which sets l2tpStatic and
            // shows the static fields. When username is not "1", the group is left as it was.
            if(settingsValue.username.equals("1"))
                l2tpModeGroup.check(R.id.radiobtn_l2tp_static);
            String ip = settingsValue.vlan.equals("0") ? settingsValue.security : settingsValue.vlan;
            l2tpIpAddress.setText(ip);
            String subnetmask = settingsValue.profile.equals("0") ? settingsValue.encryption : settingsValue.profile;
            l2tpSubnetMask.setText(subnetmask);
            String defaultgateway = settingsValue.mtu.equals("0") ? settingsValue.bssid : settingsValue.mtu;
            l2tpDefaultGateway.setText(defaultgateway);
        } else {
            // Any mode name not matched above selects position 1, the DHCP view.
            routingModeSpinner.setSelection(1);
        }
    }


    /**
     * Sends the settings with reply code 100, which leads to handleLogoutResult. The controls stay
     * locked until that reply arrives, or are unlocked at once if the request cannot start.
     */
    public void applyWanSettings(MeshHttpConnector.WanSettings settingsValue) {

        // In debug builds a short "pass" toast confirms that validation succeeded before the
        // request is sent.
        if (debug) Toast.makeText(activity, "pass", Toast.LENGTH_SHORT).show();

        if(debug)
        {
            setBusy(true);
            if (!connector.SetApWanAllSettings(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                                                                     AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, settingsValue, handler,
                                                                    100))
            {
                if (debug) Log.d("SettingsWanFragment", "Login fail");
                setBusy(false);
            }
        }
        else
        {
            setBusy(true);
            if (!connector.SetApWanAllSettings(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                                               AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                                               settingsValue, handler, 100)) {
                if (debug) Log.d("SettingsWanFragment", "Login fail");
                setBusy(false);
            }
        }
    }

    /**
     * Shows a single OK dialog. The empty click handler leaves the default dismiss-on-click
     * behaviour in place.
     */
    private void showErrorDialog(String title, String text) {
        String btnLabel = getResources().getString(R.string.btn_ok);

        // While an earlier error dialog is still showing, new messages are dropped rather than
        // stacked.
        if ((errorDialog != null) && errorDialog.isShowing())
            return;

        errorDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Locks or unlocks both the activity and this fragment's own spinner and save button. Code
     * that clears only the activity's state leaves these two controls as they were.
     */
    private void setBusy(boolean busy) {
        activity.setBusy(busy);

        routingModeSpinner.setEnabled(!busy);
        saveButton.setEnabled(!busy);

        // Dims the controls to half opacity while busy and restores full opacity when done.
        float alpha = busy ? 0.5f : 1.0f;

        routingModeSpinner.setAlpha(alpha);
        saveButton.setAlpha(alpha);
    }

}
