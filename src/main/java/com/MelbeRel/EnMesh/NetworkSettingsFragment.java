/*
 * Backs the Wi-Fi settings screen. It loads the device's access-point settings through
 * MeshHttpConnector and shows the home and guest names, passwords, encryption types and bandsteer
 * mode. It then validates the user's edits and sends them back. Each request carries one static
 * Handler and a reply code (100 info, 101 save result, 102 option list, 104 dialog choice, plus
 * 103 as an internal trigger), and handleUpdate routes every reply to the live fragment held in
 * currentInstance. The loaded settings, option list, busy flag and open dialog are static, so they
 * outlive a single view and are reached from outside through public static methods. A first load
 * runs onResume, then the info reply, then an option-list fetch, then its reply, and encryption or
 * bandsteer choices need that list, so an earlier tap fetches it and is replayed through
 * pendingOption.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;
import app.common.SingleChoiceDialog;
import com.MelbeRel.EnMesh.gatt.DeviceConfig;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

/**
 * A Network settings fragment.
 */
public class NetworkSettingsFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Identifies which choice a SingleChoiceDialog belongs to; optionToCode turns each key into an
     * int code from 0 to 13 that travels as arg1 of reply 104, and codeToOption turns it back.
     * Home and guest encryption and bandsteer are handled in this class, while the channel,
     * bandwidth and mesh backhaul keys are passed on to NetworkAdvancedSettingsFragment by
     * applyChoice.
     */
    public enum OptionKey
    {
        NONE,
        ENCTYPE,
        ENCTYPE_GUEST,
        CHANNEL_24G,
        CHANNEL_5G,
        CHANNEL_5G2,
        BANDWIDTH_24G,
        BANDWIDTH_5G,
        BANDWIDTH_5G2,
        MESHBACKHAUL_5G,
        MESHBACKHAUL_RATIO_5G,
        MESHBACKHAUL_5G2,
        MESHBACKHAUL_RATIO_5G2,
        OPT_BANDSTEER
    };

    // PRIVATE STUFF

    private static final boolean debugLogging = AppConfig.isDebug;
    private static final String LOGTAG = "NetworkFragment";

    /**
     * What to do once the option list is available: open the home or guest encryption dialog, open
     * the bandsteer dialog or open the advanced page. requestOptions stores it, and
     * applyPendingOption acts on it either at once or after the option-list reply arrives.
     */
    private enum PendingOption
    {
        OPT_NONE,
        OPT_ENC_TYPE,
        OPT_ADV_SETTING,
        OPT_ENC_TYPE_GUEST,
        OPT_BANDSTEER
    }

    /**
     * The singleton instance
     */
    public static NetworkSettingsFragment currentInstance = null;

    /**
     * The home activity
     */
    public static HomeActivity homeActivity;

    /**
     * The AP info
     */
    private static DeviceConfig wifiInfo = null;

    /**
     * The setting option list info
     */
    private static MeshHttpConnector.RadioTable optionList = null;

    /**
     * The busy flag
     */
    private static boolean busy = false;

    /**
     * Clear All Pending API Messages
     * */
    private void clearPendingMessages() {
        // Drops queued replies and triggers for codes 100 to 104 without asking the connector to
        // stop, unlike cancelRequests; it is used before leaving the page in legacy mode so that
        // messages already queued are not handled afterwards.
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(104);
    }

    /**
     * The message handler
     */
    private static Handler handler = new Handler() {

        /**
         * Override this function to handle message.
         * @param msg The message
         */
        @Override
        public void handleMessage(Message msg) {
            // concurrent instance handling...
            if (currentInstance == null) {
                // Replies that arrive after onDestroy cleared currentInstance are dropped, since
                // there is no fragment left to update.
                return;
            }

            // msg.what picks the action, arg1 carries the option code for reply 104, and obj
            // carries the payload.
            currentInstance.handleUpdate(msg.what, msg.arg1, msg.obj);

            super.handleMessage(msg);
        }
    };

    /**
     * The dialog for choice items
     */
    private static SingleChoiceDialog choiceDialog = null;

    private TextView wifiNameTitle;
    private TextView name5gTitle;
    private LinearLayout layout5g, layout5g2;
    private LinearLayout layoutGuest5g, layoutGuest5g2;
    private SwitchCompat guestSwitch;
    private EditText wifiNameEdit, wifiPwEdit, guestNameEdit, guestPwEdit;
    private TextView encTypeText, guestEncTypeText, advText;
    private RelativeLayout guestEncRow;
    private TableRow encRow;
    private TableRow bandsteerRow;
    private EditText name5gEdit, name5g2Edit, guestName5gEdit, guestName5g2Edit;
    private TextView name5g2Title, guestNameTitle, guestName5gTitle, guest5gTitle2;
    private TextView bandsteerValue;
    // save button
    private Button saveButton = null;
    // encryption type for home
    private MeshHttpConnector.EncryptionType encType =
            MeshHttpConnector.EncryptionType.ENC_UNKNOWN;
    // encryption type for guest
    private MeshHttpConnector.EncryptionType guestEncType =
            MeshHttpConnector.EncryptionType.ENC_UNKNOWN;
    private boolean has5g1 = false;
    private boolean has5g2 = false;
    // pending option type
    private PendingOption pendingOption = PendingOption.OPT_NONE;
    // JSON in process
    private boolean loadingInfo = false;

    /**
     * Loading processing
     */
    private void handleUpdate(int what, int arg1, Object obj)
    {
        // Routes one reply or trigger by its code. A payload of the wrong type becomes null or
        // false, so each result handler sees a failure rather than a cast error. For example, a
        // 101 reply whose obj is not a Boolean is treated as a failed save.
        MeshHttpConnector.ApInfo ap;
        MeshHttpConnector.RadioTable opts;

        switch (what) {
            case 100: // wifi info loaded
                if (obj != null && obj instanceof MeshHttpConnector.ApInfo) {
                    ap = (MeshHttpConnector.ApInfo) obj;
                } else {
                    ap = null;
                }
                onWifiInfoResult(ap);
                break;
            case 101: // Restore the exist settings
                if(obj != null && obj instanceof Boolean)
                    handleRestoreResult((Boolean)obj);
                else
                    handleRestoreResult(false);
                break;
            case 102: // option list loaded
                if(obj != null && obj instanceof MeshHttpConnector.RadioTable)
                    opts = (MeshHttpConnector.RadioTable)obj;
                else
                    opts = null;

                onOptionListResult(opts);
                break;

            case 103: // fetch option list
                // Posted by onWifiInfoResult after a good info load. It runs only after handling
                // of the 100 reply has finished and cleared busy, so fetchOptionList is not
                // refused as busy. The fetch is made whether or not optionList is already cached.
                fetchOptionList(PendingOption.OPT_NONE);
                break;
            case 104:
                // set device configurations to selection...
                OptionKey optType = codeToOption(arg1);
                if (optType != OptionKey.NONE) {
                    applyChoice(optType, (String)obj);
                } else if (debugLogging) {
                    FileLogger.error(LOGTAG, "set wifi opt missing type!");
                }
                break;
            default:
                FileLogger.error(LOGTAG, "unknown update message: " + String.valueOf(what) + "!");
                return; // show nothing...
        }

        // Only the reply codes 100 to 102 clear busy; 103 and 104 leave it as it was.
        // Unknown codes return above and leave busy as it was.
        if (what <= 102) {
            busy = false;
        }
    }

    /**
     * Processing result of wifi info
     * @param apInfo
     */
    private void onWifiInfoResult(MeshHttpConnector.ApInfo apInfo)
    {
        // A null result means the request failed: an error dialog is shown and the initial load
        // ends.
        if (apInfo == null) {
            NetworkHelper.showNetworkErrorDialog(homeActivity);
            if (loadingInfo) {
                loadingInfo = false;
            }
        } else if (!apInfo.ssid.toLowerCase().equals("ok")) {
            // A reply whose ssid field is not "ok" in any letter case is taken as a rejected
            // login; the load ends, but no dialog is shown.
            if (debugLogging) {
                FileLogger.debug(LOGTAG, "pw error");
            }
            if (loadingInfo) {
                loadingInfo = false;
            }
        } else {
            // has 5G
            if (apInfo.mode.equals("00")) {
                has5g1 = false;
                has5g2 = false;
            }
            else if (apInfo.mode.equals("01")) {
                has5g1 = false;
                has5g2 = true;
            }
            else if (apInfo.mode.equals("10")) {
                has5g1 = true;
                has5g2 = false;
            }
            else if (apInfo.mode.equals("11")) {
                has5g1 = true;
                has5g2 = true;
            }

            // Copies the reply into the session and wifiInfo and redraws the form. loadingInfo
            // stays true, so the busy indicator stays on until the option list arrives.
            applyWifiInfo(apInfo);

            // try to get options if not yet...
            handler.sendEmptyMessage(103);
        }

        // Runs after a failed load, where loadingInfo was just cleared, or when no initial load
        // was pending. After a successful initial load it is skipped, and onOptionListResult ends
        // the busy state instead. The save button re-enabled is the advanced page's when that page
        // exists.
        if (!loadingInfo) { // update done...
            homeActivity.setBusy(false);

            NetworkAdvancedSettingsFragment nas = NetworkAdvancedSettingsFragment.getInstance();
            if (nas != null) {
                setButtonEnabled(true, nas.getSaveButton());
            } else {
                setButtonEnabled(true, saveButton);
            }
        }
    }

    /**
     * Create new instance
     * @return The new instance
     */
    public static NetworkSettingsFragment newInstance() {
        return new NetworkSettingsFragment();
    }

    /**
     * Tells if this form is busy
     * @return The busy flag
     */
    public static boolean isBusy()
    {
        // Static so callers need no instance. It is true from the moment a request is accepted
        // until its 100, 101 or 102 reply has been handled.
        return busy;
    }

    /*
     * Called when the UI is shown on screen
     * */
    @Override
    public void onResume() {
        super.onResume();

        // Turns the share action back on, since openAdvancedSettings turns this fragment's menu
        // off.
        setHasOptionsMenu(true);

        homeActivity.setTitleRes(R.string.home_menu_wifi);

        // First showing since the statics were cleared: request fresh info, and meanwhile fill the
        // form from the session's cached copy.
        if (wifiInfo == null) {
            if (debugLogging) {
                FileLogger.debug(LOGTAG, "get new network info");
            }
            if (MeshHttpConnector.GetWifiInfo(
                    AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                    handler, 100)) {
                // loadingInfo marks the initial load, which spans both the info reply and the
                // option-list reply.
                loadingInfo = true;
                busy = true;
                homeActivity.setBusy(true);
            } else {
                // When the request is refused no reply will come, so busy stays false and the form
                // shows only the cached values.
                FileLogger.error(LOGTAG, "Login fail");
            }

            // old setting...
            wifiInfo = new DeviceConfig(HomeActivity.getSession());
            // applyWifiInfo copies a later reply into this object and skips the copy when it is
            // null, so the placeholder has to exist before the reply is handled.
            populateFields(wifiInfo);
        } else { // setup fields by instance...
            // Settings are already loaded: the form is redrawn from wifiInfo without a new
            // request, and save stays disabled while a request or the initial load is in flight.
            refreshDisplay(wifiInfo);
            setButtonEnabled(!busy && !loadingInfo, saveButton);
        }
    }

    /**
     * Pause this form
     */
    @Override
    public void onPause() {
        super.onPause();

        // Closes any open choice dialog so that none is left showing over a paused page.
        dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // clear old instance
        if (currentInstance != null) {
            if (debugLogging) {
                FileLogger.debug(LOGTAG, "clean up old stuff...");
            }
            wifiInfo = null;
            optionList = null;
        }

        // From here on, every handler reply is delivered to this instance.
        currentInstance = this;
        homeActivity = (HomeActivity)getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only the current fragment clears the shared state. An older instance destroyed after a
        // newer one took over leaves the newer one's data and requests alone.
        if (currentInstance == this) {
            currentInstance = null;

            wifiInfo = null;
            optionList = null;
            // remove enqueued messages...
            cancelRequests();
        }

        super.onDestroy();
    }

    /**
     * Dismiss dialog
     */
    public static void dismissDialog()
    {
        // Static so it can be called without an instance. The reference is cleared even when the
        // dialog had already closed.
        if (choiceDialog != null) {
            if (choiceDialog.isShowing()) {
                choiceDialog.dismiss();
            }
            choiceDialog = null;
        }
    }

    /**
     * Get the cached AP config
     * @return AP config
     */
    public static DeviceConfig getWifiInfo()
    {
        // Null before the first onResume and after the current fragment is destroyed.
        return wifiInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (debugLogging) {
            FileLogger.debug(LOGTAG, "onCreateView");
        }

        // Inflate the layout defined in XML file
        View view = inflater.inflate(R.layout.fragment_network, container, false);
        // The views are looked up once here; populateFields and refreshDisplay, which run from
        // onResume, rely on these fields being set.
        encRow = (TableRow) view.findViewById(R.id.rl_content1);
        guestEncRow = (RelativeLayout) view.findViewById(R.id.rl_content3);
        guestSwitch = (SwitchCompat) view.findViewById(R.id.switch_guest);
        advText = (TextView) view.findViewById(R.id.text_wifi_adv);
        wifiNameEdit = (EditText) view.findViewById(R.id.edit_wifi_name);
        wifiPwEdit = (EditText) view.findViewById(R.id.edit_wifi_pw);
        guestNameEdit = (EditText) view.findViewById(R.id.edit_guest_wifi_name);
        guestPwEdit = (EditText) view.findViewById(R.id.edit_guest_wifi_pwe);
        encTypeText = (TextView) view.findViewById(R.id.text_wifi_enc_type_value);
        guestEncTypeText = (TextView) view.findViewById(R.id.text_guest_enc_type_value);
        wifiNameTitle = (TextView) view.findViewById(R.id.text_wifi_name_title);
        name5gTitle = (TextView) view.findViewById(R.id.text_wifi_name_title_5g);
        name5g2Title = (TextView) view.findViewById(R.id.text_wifi_name_title_5g2);
        guestNameTitle = (TextView) view.findViewById(R.id.text_guest_wifi_name_title);
        guestName5gTitle = (TextView) view.findViewById(R.id.text_wifi_name_title_5g_guest);
        guest5gTitle2 = (TextView) view.findViewById(R.id.text_wifi_name_title_5g2_guest);
        name5gEdit = (EditText) view.findViewById(R.id.edit_wifi_name_5g);
        name5g2Edit = (EditText) view.findViewById(R.id.edit_wifi_name_5g2);
        guestName5gEdit = (EditText) view.findViewById(R.id.edit_wifi_name_5g_guest);
        guestName5g2Edit = (EditText) view.findViewById(R.id.edit_wifi_name_5g2_guest);
        bandsteerRow = (TableRow) view.findViewById(R.id.rl_bandsteer);
        layout5g = (LinearLayout) view.findViewById(R.id.layout_5g);
        layout5g2 = (LinearLayout) view.findViewById(R.id.layout_5g2);
        layoutGuest5g = (LinearLayout) view.findViewById(R.id.layout_5g_guest);
        layoutGuest5g2 = (LinearLayout) view.findViewById(R.id.layout_5g2_guest);
        bandsteerValue = (TextView) view.findViewById(R.id.text_wifi_bandsteer_value);

        // The save button sits inside the bottom bar and is looked up within it.
        View bottomBar = view.findViewById(R.id.bottom_bar);
        saveButton = (Button) bottomBar.findViewById(R.id.btn_save);

        // add feature
        encRow.setOnClickListener(this);
        guestEncRow.setOnClickListener(this);
        guestSwitch.setOnCheckedChangeListener(this);
        advText.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        bandsteerRow.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    @Override
    public void onClick(View v)
    {
        // Encryption, advanced and bandsteer taps need loaded info, meaning a non-empty SSID; the
        // guest encryption tap needs only the guest switch on. Every case except save goes through
        // requestOptions, which may first fetch the option list.
        switch (v.getId()) {
            case R.id.rl_content1:
                if (hasWifiInfo(wifiInfo)) {
                    requestOptions(PendingOption.OPT_ENC_TYPE);
                }
                break;
            case R.id.rl_content3:
                if (guestSwitch.isChecked()) {
                    requestOptions(PendingOption.OPT_ENC_TYPE_GUEST);
                }
                break;
            case R.id.text_wifi_adv:
                if (hasWifiInfo(wifiInfo)) {
                    // The result is not checked. If validation fails, a message is shown, wifiInfo
                    // keeps its earlier values, and the options request still goes ahead.
                    collectFormValues(); // save all...
                    requestOptions(PendingOption.OPT_ADV_SETTING);
                }
                break;
            case R.id.btn_save:
                // The form is validated and copied into wifiInfo first, because saveWifiInfo sends
                // wifiInfo rather than the raw field text.
                if (collectFormValues()) {
                    saveWifiInfo(saveButton);
                }
                break;
            case R.id.rl_bandsteer:
                if (hasWifiInfo(wifiInfo)) { // got wifi info OK...
                    requestOptions(PendingOption.OPT_BANDSTEER);
                }
                break;
        }
    }

    /*
     * Called when the guest switch is toggled
     * */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_guest:
                setGuestEnabled(isChecked);
                break;
        }

    }

    private void setGuestEnabled(boolean enabled)
    {
        // Turning guest on re-applies the password rule for the current guest encryption type,
        // which disables the field for an unencrypted type; turning guest off greys out every
        // guest field.
        if (enabled) {
            updateGuestPwState(guestEncType);
        } else {
            guestPwEdit.setEnabled(false);
            guestPwEdit.setTextColor(
                    ContextCompat.getColor(
                            getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
        }

        guestNameEdit.setEnabled(enabled);
        guestNameEdit.setTextColor(
                ContextCompat.getColor(
                        getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
        if (!enabled) {
            guestName5gEdit.setEnabled(enabled);
            guestName5gEdit.setTextColor(
                    ContextCompat.getColor(
                            getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));

            guestName5g2Edit.setEnabled(enabled);
            guestName5g2Edit.setTextColor(
                    ContextCompat.getColor(
                            getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
        } else {
            // The guest 5G name fields enabled follow the radio flags: 5G-1 only enables the
            // first, 5G-2 only the second, both enables both, and neither enables the first. A
            // field not covered by the current case keeps whatever state and colour it had.
            boolean of5g1 = has5g1, of5g2 = has5g2;
            if (of5g1 & !of5g2) {
                guestName5gEdit.setEnabled(enabled);
                guestName5gEdit.setTextColor(
                        ContextCompat.getColor(
                                getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
            } else if (!of5g1 & of5g2) {
                guestName5g2Edit.setEnabled(enabled);
                guestName5g2Edit.setTextColor(
                        ContextCompat.getColor(
                                getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
            } else if (of5g1 & of5g2) {
                guestName5gEdit.setEnabled(enabled);
                guestName5gEdit.setTextColor(
                        ContextCompat.getColor(
                                getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));

                guestName5g2Edit.setEnabled(enabled);
                guestName5g2Edit.setTextColor(
                        ContextCompat.getColor(
                                getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
            }
            else {
                guestName5gEdit.setEnabled(enabled);
                guestName5gEdit.setTextColor(
                        ContextCompat.getColor(
                                getActivity(), (enabled) ? R.color.black_light : R.color.cool_grey_50));
            }
        }
        // Only the colour of the guest encryption label changes. The row stays clickable, and
        // onClick checks the switch instead.
        guestEncTypeText.setTextColor(
                ContextCompat.getColor(
                        getActivity(), (!enabled) ? R.color.cool_grey_50 : R.color.black_light));
    }

    private boolean hasWifiInfo(DeviceConfig instance)
    {
        // True only for a non-null config whose SSID is non-null and non-empty; this serves as the
        // sign that real settings were loaded.
        return !(null == instance || null == instance.wifiSsid || instance.wifiSsid.isEmpty());
    }

    /**
     * Remove enqueued messages
     */
    private static void cancelRequests()
    {
        // Unlike clearPendingMessages, this also asks the connector to stop requests tied to this
        // handler; onDestroy of the current fragment calls it.
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(104);

        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * Request list options
     */
    private void requestOptions(PendingOption pending)
    {
        // When the list is not loaded, the tap starts a fetch and is remembered in pendingOption,
        // and the dialog or page then opens from onOptionListResult. This toast appears only when
        // the fetch was started; fetchOptionList shows its own toast when it fails.
        if (null ==  optionList) { // get for first time...
            if (fetchOptionList(pending)) {
                homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                    @Override
                    public void run() {
                        Toast.makeText(homeActivity, "Retrieve options now, please retry later...",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else { // apply options already...
            // The list is already cached, so the tap is acted on at once.
            pendingOption = pending;
            applyPendingOption();
        }
    }

    /**
     * Retrieve list options
     */
    private boolean fetchOptionList(PendingOption pending)
    {
        // While any request is in flight, a fetch is refused and pendingOption is left unchanged,
        // so the tap is not replayed and the user must tap again.
        if (busy) { // check busy...
            FileLogger.error(LOGTAG, "cannot retrieve option list while API is busy.");
            homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                @Override
                public void run() {
                    Toast.makeText(homeActivity,
                            "Cannot retrieve option list while API is busy.",
                            Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } else if (MeshHttpConnector.GetWifiOptList(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                handler, 102)) { // get option list...
            // busy and pendingOption are set only once the connector has accepted the request,
            // because only then will a 102 reply arrive to clear busy and replay the option.
            busy = true;
            pendingOption = pending;
            // During the initial load, onResume already handles the button and the busy indicator,
            // so they are changed here only for a later, user-triggered fetch.
            if (!loadingInfo) {
                setButtonEnabled(false, saveButton);
                homeActivity.setBusy(true);
            }
            return true;
            // check option list retrieve result at onOptionListResult later...
        } else { // failed, prompt...
            FileLogger.error(LOGTAG, "cannot retrieve option list!");
            homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                @Override
                public void run() {
                    Toast.makeText(homeActivity, "Cannot retrieve option list!", Toast.LENGTH_SHORT).show();
                }
            });
            // no pending op anymore here...
            if (loadingInfo) {
                // A failed fetch during the initial load ends that load here, since no 102 reply
                // will arrive to do it.
                loadingInfo = false;
                setButtonEnabled(true, saveButton);
                homeActivity.setBusy(false);
            }
            return false;
        }
    }

    private void shareSettings() {
        // Shares the form's current text through the system chooser, not the saved wifiInfo. The
        // guest name and password are included only when the guest switch is on, and the format
        // string resources decide the wording.
        String name = wifiNameEdit.getText().toString();
        String passwd = wifiPwEdit.getText().toString();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (guestSwitch.isChecked()) {
            String guestName = guestNameEdit.getText().toString();
            String guestPassword = guestPwEdit.getText().toString();
            String msg = String.format(
                    getString(R.string.network_send_msg_withguest),
                    name, passwd, guestName, guestPassword);
            send.putExtra(Intent.EXTRA_TEXT, msg);
        } else {
            String msg = String.format(getString(R.string.network_send_msg), name, passwd);
            send.putExtra(Intent.EXTRA_TEXT, msg);
        }
        startActivity(Intent.createChooser(send, getString(R.string.network_send_title)));
    }

    /**
     * Set button state
     * @param state The button state
     * @param btn The button
     */
    public static void setButtonEnabled(boolean state, Button btn)
    {
        // A disabled button is also made non-clickable and drawn at half opacity, and enabling
        // restores full opacity. It takes any button, so handleRestoreResult also uses it on the
        // advanced page's save button.
        if (state) {
            btn.setClickable(true);
            btn.setEnabled(true);
            btn.setAlpha(1.0f);
        } else {
            btn.setClickable(false);
            btn.setEnabled(false);
            btn.setAlpha(0.50f);
        }
    }

    /**
     * Populate form fields
     * @param data The wifi info
     */
    private void populateFields(DeviceConfig data)
    {
        // Writes every form field from data, including the 5G names. The 2.4G encryption types are
        // taken as the form's home and guest types, since collectFormValues writes one type back
        // to all three bands. refreshDisplay then sets the enabled states and colours.
        if (debugLogging) {
            FileLogger.debug(LOGTAG, "set up wifi info");
        }
        // separateSsid shows the bandsteer row and bandSteering is the bandsteer code.
        wifiNameEdit.setText(data.wifiSsid); // 2.4 G name
        wifiPwEdit.setText(data.wifiKey);
        guestSwitch.setChecked(data.guestEnabled);
        guestNameEdit.setText(data.guestSsid);   // guest name
        guestPwEdit.setText(data.guestKey);
        updateBandDisplay(data.separateSsid, data.bandSteering);
        bandsteerValue.setText(bandsteerName(data.bandSteering));

        encType = data.encrType24g;
        guestEncType = data.guestEncrType24g;

        name5gEdit.setText(data.ssid5g1);
        name5g2Edit.setText(data.ssid5g2);

        guestName5gEdit.setText(data.guestSsid5g1);
        guestName5g2Edit.setText(data.guestSsid5g2);

        refreshDisplay(data);
        // Save stays disabled while any request or the initial load is in flight.
        setButtonEnabled(!busy && !loadingInfo, saveButton);
    }

    /**
     * Apply new wifi info
     * @param data The wifi info
     */
    private void refreshDisplay(DeviceConfig data)
    {
        // setup display fields...
        if (debugLogging) {
            FileLogger.debug(LOGTAG, "refresh wifi display");
        }

        // Without an SSID, everything is greyed out and save is disabled. Otherwise the fields are
        // enabled, and the encryption labels come from the fragment's encType and guestEncType
        // rather than from data, so a type picked in the dialog but not yet saved is kept.
        if (!hasWifiInfo(data)) {
            disableFields();
        } else { // got wifi info OK...
            guestSwitch.setEnabled(true);
            wifiNameEdit.setEnabled(true);

            encTypeText.setText(
                    MeshHttpConnector.getEncryptionTypeString(homeActivity, encType));
            guestEncTypeText.setText(
                    MeshHttpConnector.getEncryptionTypeString(homeActivity, guestEncType));

            setGuestEnabled(guestSwitch.isChecked());
            wifiNameEdit.setTextColor(
                    ContextCompat.getColor(getActivity(), R.color.black_light));

            // The home password field is enabled only for an encrypted type.
            updateWpaPwState(encType);
            encTypeText.setTextColor(
                    ContextCompat.getColor(getActivity(), R.color.black_light));

            updateBandDisplay(data.separateSsid, data.bandSteering);
            bandsteerValue.setText(bandsteerName(data.bandSteering));
        }
    }

    private void disableFields()
    {
        // Greys out and disables the switch and the home and guest fields, and leaves the 5G name
        // fields and the bandsteer row as they are. Save is disabled with setEnabled alone, so its
        // opacity and clickable flag are left unchanged.
        guestSwitch.setEnabled(false);

        guestNameEdit.setEnabled(false);
        guestNameEdit.setTextColor(
                ContextCompat.getColor(getActivity(), R.color.cool_grey_50));
        guestPwEdit.setEnabled(false);
        guestPwEdit.setTextColor(
                ContextCompat.getColor(getActivity(), R.color.cool_grey_50));

        saveButton.setEnabled(false);
        wifiNameEdit.setEnabled(false);
        wifiNameEdit.setTextColor(
                ContextCompat.getColor(getActivity(), R.color.cool_grey_50));
        wifiPwEdit.setEnabled(false);
        wifiPwEdit.setTextColor(
                ContextCompat.getColor(getActivity(), R.color.cool_grey_50));

        encTypeText.setTextColor(
                ContextCompat.getColor(getActivity(), R.color.cool_grey_50));
        guestEncTypeText.setTextColor(
                ContextCompat.getColor(getActivity(), R.color.cool_grey_50));
    }

    /**
     * Save network info
     * @param btn The button
     */
    public static boolean saveWifiInfo(Button btn)
    {
        // Static, so it can be triggered from outside with any button. It needs a live fragment,
        // loaded wifiInfo, a loaded option list and no request in flight; each missing condition
        // logs and returns false without sending anything.
        if (currentInstance == null) {
            FileLogger.error(LOGTAG, "cannot save network info with null fragment.");
            return false;
        } else if (wifiInfo == null || optionList == null) {
            FileLogger.error(LOGTAG, "cannot save network info with null data.");
            return false;
        } else if (busy) {
            FileLogger.error(LOGTAG, "please wait for JSON query done.");

            homeActivity.runOnUiThread(new Runnable() { // run of UI thread...
                @Override
                public void run() {
                    if (currentInstance != null) {
                        Toast.makeText(homeActivity,
                                "Please wait for previous JSON op done.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return false;
        }

        String ch0, ch1, ch2; // select channel

        // Channels are sent as their display strings, except that a channel whose text is the
        // English "Auto" or the localised auto text is sent as lowercase "auto". For example, a 5G
        // channel shown as "Auto" makes ch1 "auto", while a numbered channel is sent as its
        // displayed text.
        ch0 = MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel24g);

        if (MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel24g).equals("Auto") ||
                MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel24g).equals(homeActivity.getResources().getString(R.string.network_settings_auto)))
            ch0 = "auto";

        ch1 = MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel5g);

        if (MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel5g).equals("Auto") ||
                MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel5g).equals(homeActivity.getResources().getString(R.string.network_settings_auto)))
            ch1 = "auto";


        ch2 = MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel5g2);

        if (MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel5g2).equals("Auto") ||
                MeshHttpConnector.getChannelString(homeActivity, wifiInfo.channel5g2).equals(homeActivity.getResources().getString(R.string.network_settings_auto)))
            ch2 = "auto";

        // collectFormValues gives all three bands the same home type and the same guest type. The
        // bandsteer mode is sent only when separateSsid is true; otherwise -1 is sent.
        if (!MeshHttpConnector.SetWifiInfo(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                wifiInfo.wifiSsid, wifiInfo.wifiKey,
                (wifiInfo.guestEnabled ? 1 : 0),
                wifiInfo.guestSsid, wifiInfo.guestKey,
                wifiInfo.bandwidth24g,                                // 2.4G
                ch0,
                MeshHttpConnector.getEncryptionType(
                        wifiInfo.encrType24g),
                MeshHttpConnector.getEncryptionType(
                        wifiInfo.guestEncrType24g),                  // guest
                wifiInfo.bandwidth5g,                                 // 5G
                ch1,
                MeshHttpConnector.getEncryptionType(
                        wifiInfo.encrType5g),
                MeshHttpConnector.getEncryptionType(
                        wifiInfo.guestEncrType5g),
                wifiInfo.bandwidth5g2,                                   // 5G-2
                ch2,
                MeshHttpConnector.getEncryptionType(
                        wifiInfo.encrType5gBackup),
                MeshHttpConnector.getEncryptionType(
                        wifiInfo.guestEncrType5gBackup),
                wifiInfo.meshBackhaul,
                wifiInfo.separateSsid ? wifiInfo.bandSteering : -1,
                wifiInfo.ssid5g1, wifiInfo.ssid5g2,
                wifiInfo.guestSsid5g1, wifiInfo.guestSsid5g2,
                handler, 101)) {

            // A refused request sends nothing, so busy is not set and the button stays as it was.
            if (debugLogging) {
                FileLogger.debug(LOGTAG, "Login fail");
            }
            return false;
        }

        // busy stays true until reply 101 reaches handleUpdate. The button passed in is disabled
        // here, and handleRestoreResult later re-enables the advanced page's button if that page
        // exists, otherwise this page's button.
        busy = true;
        setButtonEnabled(false, btn);

        homeActivity.setBusy(true);

        return true;
    }

    /**
     * Handle device wifi restore message
     */
    private void handleRestoreResult(boolean result)
    {
        // On success, the saved settings become the session copy and a notice dialog is shown with
        // this fragment as its target; the "NetWork" tag and the number are passed through to its
        // setup unchanged. On failure, a long toast is shown. In both cases the busy indicator
        // ends and a save button is re-enabled.
        if (result) {
            // update HomeActivity's instance...
            HomeActivity.getSession().copyFrom(wifiInfo);

            FirmwareUpdateNotifyDialogFragment fupdn = FirmwareUpdateNotifyDialogFragment.newInstance();
            fupdn.setTargetFragment(this, 1);
            fupdn.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            fupdn.setup(homeActivity, "NetWork", 60);
        } else {
            if (debugLogging) {
                FileLogger.debug(LOGTAG, "pw error");
            }

            homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                @Override
                public void run() {
                    Toast.makeText(homeActivity,
                            "Restore network info failed!", Toast.LENGTH_LONG).show();
                }
            });
        }

        homeActivity.setBusy(false);

        NetworkAdvancedSettingsFragment nas = NetworkAdvancedSettingsFragment.getInstance();
        if (nas != null) {
            setButtonEnabled(true, nas.getSaveButton());
        } else {
            setButtonEnabled(true, saveButton);
        }
    }

    /**
     * Get list option
     * @return The option list
     */
    public static MeshHttpConnector.RadioTable getOptionList()
    {
        // Null when no fragment is live, even if a list is still cached.
        return currentInstance == null ? null : optionList;
    }

    // PRIVATE ROUTINES

    /**
     * Apply loaded wifi info
     * @param apInfo The data to apply
     */
    private void applyWifiInfo(MeshHttpConnector.ApInfo apInfo)
    {
        // The reply first updates the session copy, and then wifiInfo is overwritten from the
        // session, so any unsaved form edits are replaced by the device's values.
        HomeActivity.getSession().loadFrom(apInfo);

        if (wifiInfo == null) {
            FileLogger.error(LOGTAG, "ERROR no network info instance!");
        } else {
            wifiInfo.copyFrom(HomeActivity.getSession());
            populateFields(wifiInfo);
        }
    }

    /**
     * Update guest password state
     * @param type The guest mode encryption type
     */
    private void updateGuestPwState(MeshHttpConnector.EncryptionType type)
    {
        // An unencrypted type disables and greys the guest password, and an encrypted type enables
        // it. The text itself is kept, and collectFormValues still copies it into wifiInfo.
        if (!MeshHttpConnector.isEncrypted(type)) {
            if (guestPwEdit.isEnabled()) {
                guestPwEdit.setEnabled(false);
                guestPwEdit.setTextColor(
                        ContextCompat.getColor(getActivity(), R.color.cool_grey_50));
            }
        } else {
            guestPwEdit.setEnabled(true);
            guestPwEdit.setTextColor(
                    ContextCompat.getColor(getActivity(), R.color.black_light));
        }
    }

    /**
     * Update WPA password state
     * @param type The encryption type
     */
    private void updateWpaPwState(MeshHttpConnector.EncryptionType type)
    {
        // Same rule for the home password: an unencrypted type disables and greys it, an encrypted
        // type enables it, and the text is left in place.
        if (!MeshHttpConnector.isEncrypted(type)) {
            if (wifiPwEdit.isEnabled()) {
                wifiPwEdit.setEnabled(false);
                wifiPwEdit.setTextColor(
                        ContextCompat.getColor(getActivity(), R.color.cool_grey_50));
            }
        } else {
            wifiPwEdit.setEnabled(true);
            wifiPwEdit.setTextColor(
                    ContextCompat.getColor(getActivity(), R.color.black_light));

        }
    }

    /**
     * Collect form values
     * @return The succeeded flag
     */
    private boolean collectFormValues()
    {
        // gather values...
        if (!validateInputs()) { // stop if failed...
            // On failure nothing in wifiInfo changes. On success every form field is written, and
            // the single home type and single guest type are each copied to all three bands, so
            // the home type picked in the dialog becomes encrType24g, encrType5g and
            // encrType5gBackup alike.
            return false;
        }

        wifiInfo.wifiSsid = wifiNameEdit.getText().toString();
        wifiInfo.wifiKey = wifiPwEdit.getText().toString();

        wifiInfo.guestEnabled = guestSwitch.isChecked();
        wifiInfo.guestSsid = guestNameEdit.getText().toString();
        wifiInfo.guestKey = guestPwEdit.getText().toString();

        wifiInfo.encrType24g = wifiInfo.encrType5gBackup = wifiInfo.encrType5g = encType;
        wifiInfo.guestEncrType24g = wifiInfo.guestEncrType5gBackup = wifiInfo.guestEncrType5g = guestEncType;

        // The bandsteer mode is read back from the displayed label; a label that matches none of
        // the four names becomes 0.
        wifiInfo.bandSteering = bandsteerCode(bandsteerValue.getText().toString());

        wifiInfo.ssid5g1 = name5gEdit.getText().toString();
        wifiInfo.ssid5g2 = name5g2Edit.getText().toString();
        wifiInfo.guestSsid5g1 = guestName5gEdit.getText().toString();
        wifiInfo.guestSsid5g2 = guestName5g2Edit.getText().toString();

        return true;
    }

    /**
     * Update wifi info
     * @param channel24G The 2.4G channel
     * @param channel5G The 5G channel
     * @param channel5G2 The 5G-2 channel
     * @param band24G The 2.4G band
     * @param band5G The 5G band
     * @param band5G2 The 5G-2 band
     * @param signalLevel The mesh backhaul value
     * @return The succeedd flag
     */
    public static boolean updateWifiInfo(
            int channel24G, int channel5G, int channel5G2,
            String band24G, String band5G, String band5G2, int signalLevel)
    {
        // Takes the advanced page's channel, band and backhaul values. It returns false with
        // nothing changed when there is no live fragment or no loaded wifiInfo.
        if (currentInstance == null) {
            return false;
        } else if (wifiInfo == null) {
            return false;
        }

        if (debugLogging) {
            FileLogger.debug(LOGTAG, "update network info: " +
                    "CH24=" + channel24G +
                    ", BAND24=" + band24G +
                    ", CH5=" + channel5G +
                    ", BAND5=" + band5G +
                    ", CH5G2=" + channel5G2 +
                    ", BAND5G2=" + band5G2 +
                    ", MeshBackhaul=" + signalLevel);
        }

        // The main form is validated and collected first. If that fails, the advanced values are
        // not stored either, and the caller gets false.
        if (!currentInstance.collectFormValues()) {
            return false;
        }

        wifiInfo.channel24g = channel24G;
        wifiInfo.channel5g = channel5G;
        wifiInfo.channel5g2 = channel5G2;

        // The band strings are kept in bandwidth24g, bandwidth5g and bandwidth5g2. saveWifiInfo sends these
        // fields as the 2.4G, 5G and 5G-2 values.
        wifiInfo.bandwidth24g = band24G;
        wifiInfo.bandwidth5g = band5G;
        wifiInfo.bandwidth5g2 = band5G2;

        // saveWifiInfo sends this as its mesh backhaul argument.
        wifiInfo.meshBackhaul = signalLevel;

        return true;
    }

    /**
     * Validate input values
     * @return The succeeded flag
     */
    private boolean validateInputs()
    {
        // Checks run in order: home SSID, then the home password when the home type is encrypted,
        // then, with the guest switch on, guest SSID and guest password. The first failure shows
        // its message and returns false. For example, an encrypted home type with password "abc"
        // fails the length check (3 < 8) and shows the length message before isValidWpaKey runs.
        String str;

        if (!NetworkHelper.isValidSsid(wifiNameEdit.getText().toString())) {
            homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                @Override
                public void run() {
                    // The message is skipped if the fragment was destroyed before the runnable
                    // ran.
                    if (currentInstance != null) {
                        showMessage(getResources().
                                getString(R.string.wizard_dialog_ssid_invalid));
                    }
                }
            });

            return false;
        }

        // Unencrypted home networks skip the password check, whatever the field holds.
        if (MeshHttpConnector.isEncrypted(encType)) { // check password validaty
            str = wifiPwEdit.getText().toString();
            if (str.length() < 8) { // check original first!
                homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                    @Override
                    public void run() {
                        if (currentInstance != null) {
                            showMessage(getResources().
                                    getString(R.string.wizard_step8_loginpw_password_error));
                        }
                    }
                });

                return false;
            }

            if (!NetworkHelper.isValidWpaKey(str)) { // check better message at last...
                homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                    @Override
                    public void run() {
                        if (currentInstance != null) {
                            showMessage(getResources().
                                    getString(R.string.wizard_dialog_password_invalid));
                        }
                    }
                });
                return false;
            }
        }

        // Guest values are checked only with the switch on. With it off, collectFormValues still
        // copies them into wifiInfo unchecked.
        if (guestSwitch.isChecked()) {
            if (!NetworkHelper.isValidSsid(guestNameEdit.getText().toString())) {
                homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                    @Override
                    public void run() {
                        if (currentInstance != null) {
                            showMessage(getResources().
                                    getString(R.string.wizard_dialog_guest_ssid_invalid));
                        }
                    }
                });

                return false;
            }

            if (MeshHttpConnector.isEncrypted(guestEncType)) { // check password validaty
                str = guestPwEdit.getText().toString();
                if (str.length() < 8) { // check original first!
                    homeActivity.runOnUiThread(new Runnable() { // run on UI thread..
                        @Override
                        public void run() {
                            if (currentInstance != null) {
                                showMessage(getResources().
                                        getString(R.string.wizard_step8_loginpw_password_error));
                            }
                        }
                    });

                    return false;
                }

                if (!NetworkHelper.isValidWpaKey(str)) { // check better message at last...
                    homeActivity.runOnUiThread(new Runnable() { // run on UI thread...
                        @Override
                        public void run() {
                            if (currentInstance != null) {
                                showMessage(getResources().
                                        getString(R.string.wizard_dialog_guest_password_invalid));
                            }
                        }
                    });

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Collect option content
     * @param list The setting option items
     */
    private void onOptionListResult(MeshHttpConnector.RadioTable list) {
        // Both branches end the initial load. A null list shows the error dialog and leaves
        // optionList as it was, so if it was null, later taps fetch again. On success the list is
        // cached, the busy indicator ends, and the remembered tap is replayed.
        if (list == null) {
            NetworkHelper.showNetworkErrorDialog(homeActivity);
            loadingInfo = false;
            homeActivity.setBusy(false);
            setButtonEnabled(true, saveButton);
            return;
        } else if (loadingInfo) {
            loadingInfo = false;
        }

        optionList = list;

        homeActivity.setBusy(false);
        setButtonEnabled(true, saveButton);

        // apply saved option now...
        applyPendingOption();

        // With legacyMode set, the page leaves itself one second after the list arrives, first
        // dropping queued messages so that none is handled after leaving.
        if (AppConfig.legacyMode) {
            // leave this page after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (debugLogging) {
                        Log.e("AutoTest", "go back");
                    }

                    clearPendingMessages();
                    homeActivity.onBackPressed();
                }
            }, 1000);
        }
    }

    /**
     * Convert list of encryption types to their names
     * @param list The encryption types
     * @return The array format
     */
    private static String[] encTypeNames(MeshHttpConnector.EncryptionType[] list)
    {
        // Display names are listed in the option list's order, which is the order the dialog
        // shows; findEncType maps a chosen name back by matching these same strings.
        String[] names = new String[list.length];
        int cnt;

        for (cnt=0; cnt<list.length; cnt++) {
            names[cnt] = MeshHttpConnector.getEncryptionTypeString(homeActivity, list[cnt]);
        }

        return names;
    }

    private static String[] bandsteerNames()
    {
        // The dialog order differs from the numeric codes: prefer-5G is listed second but is code
        // 2. The choice comes back as a name and bandsteerCode converts it, so the order need not
        // match. A live currentInstance is required.
        String[] names = {
                currentInstance.getString(R.string.network_settings_bandsteer_disalbe),
                currentInstance.getString(R.string.network_settings_bandsteer_perfer5g),
                currentInstance.getString(R.string.network_settings_bandsteer_force5g),
                currentInstance.getString(R.string.network_settings_bandsteer_bandbalance)
        };
        return names;
    }

    /**
     * Find enc type by name
     * @param name The type name
     * @param list The encryption types
     * @return The enc type code
     */
    private static MeshHttpConnector.EncryptionType findEncType(
            String name, MeshHttpConnector.EncryptionType[] list)
    {
        // Linear search comparing display strings. No match returns ENC_UNKNOWN, which applyChoice
        // ignores, so the current type stays.
        int cnt;

        for (cnt=0; cnt<list.length; cnt++) {
            if (name.equals(
                    MeshHttpConnector.getEncryptionTypeString(homeActivity, list[cnt]))) {
                return list[cnt];
            }
        }
        return MeshHttpConnector.EncryptionType.ENC_UNKNOWN;
    }

    /**
     * Apply pending option
     */
    private void applyPendingOption()
    {
        // OPT_NONE, which the background fetch stores, opens nothing. The guest dialog lists
        // encFallbacks rather than encTypes.
        switch (pendingOption) {
            case OPT_ENC_TYPE:
                showChoiceDialog(homeActivity, OptionKey.ENCTYPE, encTypeNames(optionList.encTypes));
                break;
            case OPT_ENC_TYPE_GUEST:
                showChoiceDialog(homeActivity, OptionKey.ENCTYPE_GUEST, encTypeNames(optionList.encFallbacks));
                break;
            case OPT_BANDSTEER:
                showChoiceDialog(homeActivity, OptionKey.OPT_BANDSTEER, bandsteerNames());
                break;
            case OPT_ADV_SETTING:
                openAdvancedSettings();
                break;
        }
    }

    /**
     * Get the dialog title for an option key
     */
    private static String getOptionTitle(OptionKey key)
    {
        // Titles exist only for the encryption, channel and bandwidth keys, and both encryption
        // keys share one title. Mesh backhaul, bandsteer and NONE get an empty title, as does
        // every key when no fragment is live.
        String title = "";

        if (currentInstance == null) {
            return title;
        }

        switch (key) {
            case ENCTYPE: title =
                    currentInstance.getString(R.string.network_settings_enc_type);
                break;

            case ENCTYPE_GUEST: title =
                    currentInstance.getString(R.string.network_settings_enc_type);
                break;

            case CHANNEL_24G:
            case CHANNEL_5G:
            case CHANNEL_5G2:
                title = currentInstance.getString(R.string.network_settings_channel);
                break;

            case BANDWIDTH_24G:
            case BANDWIDTH_5G:
            case BANDWIDTH_5G2:
                title = currentInstance.getString(R.string.network_settings_bandwidth);
                break;
        }

        return title;
    }

    private static int optionToCode(OptionKey opt)
    {
        // Codes 0 to 13 follow the enum order, and -1 comes back only for a key missing from the
        // switch. codeToOption must stay the inverse, so a new key has to be added to both
        // methods.
        int code = -1;

        switch (opt) {
            case NONE:
                code = 0;
                break;
            case ENCTYPE:
                code = 1;
                break;
            case ENCTYPE_GUEST:
                code = 2;
                break;
            case CHANNEL_24G:
                code = 3;
                break;
            case CHANNEL_5G:
                code = 4;
                break;
            case CHANNEL_5G2:
                code = 5;
                break;
            case BANDWIDTH_24G:
                code = 6;
                break;
            case BANDWIDTH_5G:
                code = 7;
                break;
            case BANDWIDTH_5G2:
                code = 8;
                break;
            case MESHBACKHAUL_5G:
                code = 9;
                break;
            case  MESHBACKHAUL_RATIO_5G:
                code = 10;
                break;
            case MESHBACKHAUL_5G2:
                code = 11;
                break;
            case  MESHBACKHAUL_RATIO_5G2:
                code = 12;
                break;
            case OPT_BANDSTEER:
                code = 13;
                break;
        }

        return code;
    }

    private static OptionKey codeToOption(int code)
    {
        // 0, negative numbers and anything above 13 yield NONE, which handleUpdate drops.
        OptionKey opt = OptionKey.NONE;

        switch (code) {
            case 1:
                opt = OptionKey.ENCTYPE;
                break;
            case 2:
                opt = OptionKey.ENCTYPE_GUEST;
                break;
            case 3:
                opt = OptionKey.CHANNEL_24G;
                break;
            case 4:
                opt = OptionKey.CHANNEL_5G;
                break;
            case 5:
                opt = OptionKey.CHANNEL_5G2;
                break;
            case 6:
                opt = OptionKey.BANDWIDTH_24G;
                break;
            case 7:
                opt = OptionKey.BANDWIDTH_5G;
                break;
            case 8:
                opt = OptionKey.BANDWIDTH_5G2;
                break;
            case 9:
                opt = OptionKey.MESHBACKHAUL_5G;
                break;
            case 10:
                opt = OptionKey.MESHBACKHAUL_RATIO_5G;
                break;
            case 11:
                opt = OptionKey.MESHBACKHAUL_5G2;
                break;
            case 12:
                opt = OptionKey.MESHBACKHAUL_RATIO_5G2;
                break;
            case 13:
                opt = OptionKey.OPT_BANDSTEER;
                break;

        }
        return opt;
    }

    /**
     * Open advanced settings page
     */
    private  void openAdvancedSettings()
    {
        // The advanced page is added on top of this one in flContent and pushed onto the back
        // stack, so this fragment and its static state stay alive underneath and Back returns
        // here. setHasOptionsMenu(false) hides the share action in the meantime.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out)
                .add(R.id.flContent, NetworkAdvancedSettingsFragment.newInstance())
                .addToBackStack("NetworkFragment")
                .commit();

        setHasOptionsMenu(false);
    }

    /**
     * Show dialog
     * @param ctx The activity context
     * @param key The option key
     * @param options The list options
     */
    public static void showChoiceDialog(
            HomeActivity ctx, OptionKey key, String[] options)
    {
        // The dialog receives the key's code and the handler with reply code 104. handleUpdate
        // decodes arg1 with codeToOption and treats obj as the chosen name. The static reference
        // lets onPause dismiss the dialog.
        choiceDialog = new SingleChoiceDialog(
                ctx, optionToCode(key), getOptionTitle(key),
                options, handler, 104);
        choiceDialog.show();
    }

    /**
     * Set choice conent
     * @param key The option key
     * @param name The chosen item name
     */
    private void applyChoice(NetworkSettingsFragment.OptionKey key, String name)
    {
        MeshHttpConnector.EncryptionType opt;

        switch (key) {
            case ENCTYPE:
                // Encryption choices are matched back to a type through the cached option list, so
                // optionList must be loaded, which applyPendingOption guarantees before any dialog
                // opens. Unknown names change nothing.
                opt = findEncType(name, optionList.encTypes);
                if (opt != MeshHttpConnector.EncryptionType.ENC_UNKNOWN) {
                    encType = opt;
                    encTypeText.setText(
                            MeshHttpConnector.getEncryptionTypeString(homeActivity, encType));
                    updateWpaPwState(encType);
                }
                break;

            case ENCTYPE_GUEST:
                // A guest choice is dropped if the guest switch was turned off while the dialog
                // was open.
                if (guestSwitch.isChecked()) {
                    opt = findEncType(name, optionList.encFallbacks);
                    if (opt != MeshHttpConnector.EncryptionType.ENC_UNKNOWN) {
                        guestEncType = opt;
                        guestEncTypeText.setText(
                                MeshHttpConnector.getEncryptionTypeString(homeActivity, guestEncType));
                        updateGuestPwState(guestEncType);
                    }
                }
                break;
            case CHANNEL_24G:
            case CHANNEL_5G:
            case CHANNEL_5G2:
            case BANDWIDTH_24G:
            case BANDWIDTH_5G:
            case BANDWIDTH_5G2:
            case MESHBACKHAUL_5G:
            case MESHBACKHAUL_RATIO_5G:
            case MESHBACKHAUL_5G2:
            case MESHBACKHAUL_RATIO_5G2:
                // Advanced keys are applied only while the advanced page exists; otherwise the
                // choice is discarded.
                NetworkAdvancedSettingsFragment fragment = NetworkAdvancedSettingsFragment.getInstance();
                if (fragment != null) {
                    fragment.applySelectedValue(key, name);
                }
                break;
            case OPT_BANDSTEER:
                // also update status...
                bandsteerValue.setText(name);
                // Choosing a bandsteer mode shows the bandsteer row and per-band names as if
                // separateSsid were true.
                updateBandDisplay(true, bandsteerCode(name));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Provides the share action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_network_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            shareSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showMessage(String message)
    {
        // The OK listener does nothing beyond the dialog's own dismissal. The dialog is built on
        // homeActivity, not on getActivity.
        new AlertDialog.Builder(homeActivity)
                .setTitle(getResources().getString(R.string.wizard_dialog_title))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .show();
    }

    public String bandsteerName(int mode)
    {
        // Maps codes 0 to 3 to labels. Any other code shows the disable label, which bandsteerCode
        // reads back as 0. For example, 2 gives the prefer-5G label, and that label gives 2 again.
        String name = null;
        switch (mode) {
            case 0:
                name = currentInstance.getString(R.string.network_settings_bandsteer_disalbe);
                break;
            case 1:
                name = currentInstance.getString(R.string.network_settings_bandsteer_force5g);
                break;
            case 2:
                name = currentInstance.getString(R.string.network_settings_bandsteer_perfer5g);
                break;
            case 3:
                name = currentInstance.getString(R.string.network_settings_bandsteer_bandbalance);
                break;
            default:
                name = currentInstance.getString(R.string.network_settings_bandsteer_disalbe);
                break;
        }
        return name;
    }

    public int bandsteerCode(String mode)
    {
        // Exact string comparison against the labels of the current locale; anything unmatched
        // gives 0. Both conversion methods use currentInstance, so they need a live fragment.
        int code = 0;

        if (mode.equals(currentInstance.getString(R.string.network_settings_bandsteer_disalbe)))
            code = 0;
        else if (mode.equals(currentInstance.getString(R.string.network_settings_bandsteer_force5g)))
            code = 1;
        else if (mode.equals(currentInstance.getString(R.string.network_settings_bandsteer_perfer5g)))
            code = 2;
        else if (mode.equals(currentInstance.getString(R.string.network_settings_bandsteer_bandbalance)))
            code = 3;

        return code;
    }

    public void updateBandDisplay(boolean separateSsid, int bandSteering)
    {
        // separateSsid false hides the bandsteer row and every 5G name row.
        if (separateSsid) {
            bandsteerRow.setVisibility(View.VISIBLE);

            // The prefix is "5G " when neither radio flag is set, otherwise "5G-1 ". Mode "00"
            // gives a plain "5G" title and leaves the 5G-2 rows untouched, while mode "11" gives
            // "5G-1" and "5G-2".
            name5gTitle.setText((has5g1 == false && has5g2 == false ? "5G " : "5G-1 ") + currentInstance.getString(R.string.network_settings_wifi_name));
            name5g2Title.setText("5G-2 " + currentInstance.getString(R.string.network_settings_wifi_name));
            guestName5gTitle.setText((has5g1 == false && has5g2 == false ? "5G " : "5G-1 ") + currentInstance.getString(R.string.network_settings_wifi_name_guest));
            guest5gTitle2.setText("5G-2 " + currentInstance.getString(R.string.network_settings_wifi_name_guest));

            // Bandsteer code 0 keeps a separate name per band, so the 2.4G label gets its band
            // prefix and the 5G rows are shown. Any other code uses one shared name, so the 5G
            // rows are hidden and the titles lose the band prefix.
            if (bandSteering == 0) {
                wifiNameTitle.setText("2.4G " + currentInstance.getString(R.string.network_settings_wifi_name));
                guestNameTitle.setText("2.4G " + currentInstance.getString(R.string.network_settings_wifi_name_guest));

                layout5g.setVisibility(View.VISIBLE);
                layoutGuest5g.setVisibility(View.VISIBLE);
                // The 5G-2 rows are shown only when a radio flag is set, and then the band the
                // device lacks is disabled and dimmed to half opacity; mode "10" dims the 5G-2
                // rows, for example. Opacity is never set back to full in this method.
                if (has5g1 || has5g2) {
                    layout5g2.setVisibility(View.VISIBLE);
                    layoutGuest5g2.setVisibility(View.VISIBLE);

                    boolean of5g1 = has5g1, of5g2 = has5g2;
                    if (of5g1 & !of5g2) {
                        name5g2Edit.setEnabled(false);
                        layout5g2.setAlpha(0.5f);

                        guestName5g2Edit.setEnabled(false);
                        layoutGuest5g2.setAlpha(0.5f);
                    } else if (!of5g1 & of5g2) {
                        name5gEdit.setEnabled(false);
                        layout5g.setAlpha(0.5f);

                        guestName5gEdit.setEnabled(false);
                        layoutGuest5g.setAlpha(0.5f);
                    }
                }
            } else {
                wifiNameTitle.setText(currentInstance.getString(R.string.network_settings_wifi_name));
                guestNameTitle.setText(currentInstance.getString(R.string.network_settings_wifi_name_guest));

                layout5g.setVisibility(View.GONE);
                layout5g2.setVisibility(View.GONE);
                layoutGuest5g.setVisibility(View.GONE);
                layoutGuest5g2.setVisibility(View.GONE);
            }
        } else {
            // With separateSsid false, the bandsteer row is hidden too, so the mode cannot be
            // picked from this page until a load reports separateSsid true.
            bandsteerRow.setVisibility(View.GONE);
            layout5g.setVisibility(View.GONE);
            layout5g2.setVisibility(View.GONE);
            layoutGuest5g.setVisibility(View.GONE);
            layoutGuest5g2.setVisibility(View.GONE);
        }
    }
}
