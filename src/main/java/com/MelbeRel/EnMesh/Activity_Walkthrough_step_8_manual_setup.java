/*
 * Lets the user pick a WAN connection type (static IP, PPPoE, DHCP, PPTP or L2TP), fill in its
 * fields and send them to the router, either over Bluetooth LE or over HTTP. When isFirstRun is
 * true, startWanDetect asks the device over GATT which VPN types it supports, and the broadcast
 * receiver turns the reply into extra entries in the type picker. On submit, the form is copied
 * into the static GattData fields. On the GATT path, a chain of messageHandler codes then queues
 * writes into bleController, and write-result broadcasts release them one at a time; otherwise
 * MeshHttpConnector posts its result to handler. Both paths end in message 202, which finishes
 * with RESULT_OK.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.gatt.RequestQueue;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The integer codes used by messageHandler are the same codes passed to bleController.add, and the
 * receiver compares each broadcast's request code against them (29, 12, 201).
 */
public class Activity_Walkthrough_step_8_manual_setup extends LocalizedActivity {
    private static final String TAG = "Activity_Walkthrough_step_8_manual_setup";
    /**
     * Set to this in onCreate and used as the Context for validators and dialogs inside the
     * anonymous listeners.
     */
    private Activity_Walkthrough_step_8_manual_setup selfActivity = null;

    /**
     * Labels shown by showTypePicker. It starts from optionLabels and gains the PPTP and L2TP
     * labels in populateTypeList, so where the L2TP label sits depends on whether PPTP was
     * appended before it.
     */
    ArrayList<String> typeList = new ArrayList();
    /**
     * Also 2=DHCP, 3=PPTP, 4=L2TP. The finish button, saveFormToData and selectType all use these
     * codes; the value decides which validator runs and which GattData fields are filled.
     */
    int connectionType = 1;// 0=static ip 1=dynamic pppoe

    TextView connTypeView;

    public String[] optionLabels;

    /**
     * Swallows the hardware back key, so it never leaves this screen; the on-screen back button
     * calls onBackPressed directly, which does not pass through here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {//do nothing
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /******************BLE part ************************/

    private RequestQueue bleController;
    /**
     * Static, but rebuilt around a new WeakHandler in every onCreate; onDestroy clears its pending
     * messages, including a delayed 202.
     */
    private static Handler messageHandler;
    private int lastRequestCode = -1;

    /**
     * Zero-based WAN type read from the device by applyWanIndex. It stays -1 until a request-12
     * reply arrives, and case 3 compares it with the saved type.
     */
    private int wanIndex = -1;

    /**
     * Runs on the main looper for each messageHandler code. Codes 29 and 12 queue a query plus a
     * null packet and start sending at once. Codes 3 to 28 only queue one field's packets and post
     * the next code, so a whole configuration is queued before anything is sent. Code 201 appends
     * the reload packet and starts sending; after that, each successful write broadcast sends the
     * next queued packet.
     */
    private void handleGattMessage(int what, Object obj, int arg0) {

        // Messages delivered after onDestroy are dropped here, so nothing touches released views
        // or the queue.
        if (this.destroyed) return;

        new Message();

        switch (what) {
            // Starts detection by querying which VPN types the device supports; the reply arrives
            // as ACTION_DATA_AVAILABLE with request code 29.
            case 29:
                lastRequestCode = 29;
                bleController.add(what,  GattData.queryVpnSupportBytes());
                bleController.add(what, GattData.nullPacket());
                bleController.sendNext();
                break;

            // Queries the device's current WAN type; the receiver passes the reply to
            // applyWanIndex.
            case 12:
                lastRequestCode = 12;
                bleController.add(what, GattData.queryWanTypeBytes());
                bleController.add(what, GattData.nullPacket());
                bleController.sendNext();
                break;

            // Branches on the type saved by saveFormToData. For 0, 1, 3 and 4 it writes the type
            // and enters that type's field chain at 4, 9, 13 or 21. Any other value, such as DHCP
            // (2), goes straight to 202 without writing when it equals wanIndex (e.g. a device
            // reply of 3 gives wanIndex 2). Otherwise it writes only the type and jumps to 201.
            case 3:
                if ( GattData.wanType == 0) {
                    bleController.add(what, GattData.wanTypeBytes());
                    messageHandler.sendEmptyMessage(4);
                } else if ( GattData.wanType == 1) {
                    bleController.add(what, GattData.wanTypeBytes());
                    messageHandler.sendEmptyMessage(9);
                } else if ( GattData.wanType == 3) {
                    bleController.add(what, GattData.wanTypeBytes());
                    messageHandler.sendEmptyMessage(13);
                } else if ( GattData.wanType == 4) {
                    bleController.add(what, GattData.wanTypeBytes());
                    messageHandler.sendEmptyMessage(21);
                } else if (GattData.wanType == wanIndex) {
                    messageHandler.sendEmptyMessage(202);
                } else {
                    bleController.add(what, GattData.wanTypeBytes());
                    messageHandler.sendEmptyMessage(201);
                }

                break;

            // The static chain 4→5→6→7→8 writes IP, mask, gateway, DNS1 and DNS2, then joins 201.
            case 4:  // static ip mode
                bleController.add(what, GattData.wanStaticIpBytes());
                messageHandler.sendEmptyMessage(5);
                break;

            case 5:
                bleController.add(what, GattData.wanStaticMaskBytes());
                messageHandler.sendEmptyMessage(6);
                break;

            case 6:
                bleController.add(what, GattData.wanStaticGatewayBytes());
                messageHandler.sendEmptyMessage(7);
                break;

            case 7:
                bleController.add(what, GattData.wanStaticDns1Bytes());
                messageHandler.sendEmptyMessage(8);
                break;

            case 8:
                bleController.add(what, GattData.wanStaticDns2Bytes());
                messageHandler.sendEmptyMessage(201);
                break;

            // The PPPoE chain runs 9→10→11. The username and password can span several packets,
            // each queued in order under the same code.
            case 9:  // pppoe username
                byte[][] pppoeUsernameContents = GattData.pppoeUsernameBytes();
                for (int i=0; i<pppoeUsernameContents.length; i++) {
                    bleController.add(what, pppoeUsernameContents[i]);
                }
                messageHandler.sendEmptyMessage(10);
                break;

            case 10:  // pppoe password
                byte[][] pppoePasswordContents = GattData.pppoePasswordBytes();
                for (int i=0; i<pppoePasswordContents.length; i++) {
                    bleController.add(what, pppoePasswordContents[i]);
                }
                messageHandler.sendEmptyMessage(11);
                break;

            case 11:  // pppoe connecttype
                bleController.add(what, GattData.pppoeConnectTypeBytes());
                messageHandler.sendEmptyMessage(201);
                break;

            // The PPTP chain runs 13 through 20: credentials, server, mode and the static
            // addresses, then the enable flag, then 201. In dynamic mode saveFormToData has
            // already blanked the address fields before this chain runs.
            case 13:  // pptp username
                byte[][] pptpUsernameContents = GattData.pptpUsernameBytes();
                for (int i=0; i<pptpUsernameContents.length; i++) {
                    bleController.add(what, pptpUsernameContents[i]);
                }
                messageHandler.sendEmptyMessage(14);
                break;

            case 14:  // pptp password
                byte[][] pptpPasswordContents = GattData.pptpPasswordBytes();
                for (int i=0; i<pptpPasswordContents.length; i++) {
                    bleController.add(what, pptpPasswordContents[i]);
                }
                messageHandler.sendEmptyMessage(15);
                break;

            case 15:  // pptp gateway
                bleController.add(what, GattData.pptpGatewayBytes());
                messageHandler.sendEmptyMessage(16);
                break;
            case 16:  // pptp connecttype
                bleController.add(what, GattData.pptpConnectTypeBytes());
                messageHandler.sendEmptyMessage(17);
                break;
            case 17:  // pptp ipaddress
                bleController.add(what, GattData.pptpIpaddressBytes());
                messageHandler.sendEmptyMessage(18);
                break;
            case 18:  // pptp subnetmask
                bleController.add(what, GattData.pptpSubnetmaskBytes());
                messageHandler.sendEmptyMessage(19);
                break;
            case 19:  // pptp defaultgateway
                bleController.add(what, GattData.pptpDefaultgatewayBytes());
                messageHandler.sendEmptyMessage(20);
                break;
            case 20:  // pptp Enable Flag
                bleController.add(what, GattData.pptpEnableFlagBytes());
                messageHandler.sendEmptyMessage(201);
                break;

            // The L2TP chain runs 21 through 28 and mirrors the PPTP chain field for field.
            case 21:  // l2tp username
                byte[][] l2tpUsernameContents = GattData.l2tpUsernameBytes();
                for (int i=0; i<l2tpUsernameContents.length; i++) {
                    bleController.add(what, l2tpUsernameContents[i]);
                }
                messageHandler.sendEmptyMessage(22);
                break;

            case 22:  // l2tp password
                byte[][] l2tpPasswordContents = GattData.l2tpPasswordBytes();
                for (int i=0; i<l2tpPasswordContents.length; i++) {
                    bleController.add(what, l2tpPasswordContents[i]);
                }
                messageHandler.sendEmptyMessage(23);
                break;

            case 23:  // l2tp gateway
                bleController.add(what, GattData.l2tpGatewayBytes());
                messageHandler.sendEmptyMessage(24);
                break;
            case 24:  // l2tp connecttype
                bleController.add(what, GattData.l2tpConnectTypeBytes());
                messageHandler.sendEmptyMessage(25);
                break;
            case 25:  // l2tp ipaddress
                bleController.add(what, GattData.l2tpIpaddressBytes());
                messageHandler.sendEmptyMessage(26);
                break;
            case 26:  // l2tp subnetmask
                bleController.add(what, GattData.l2tpSubnetmaskBytes());
                messageHandler.sendEmptyMessage(27);
                break;
            case 27:  // l2tp defaultgateway
                bleController.add(what, GattData.l2tpDefaultgatewayBytes());
                messageHandler.sendEmptyMessage(28);
                break;
            case 28:  // l2tp Enable Flag
                bleController.add(what, GattData.l2tpEnableFlagBytes());
                messageHandler.sendEmptyMessage(201);
                break;

            // Disconnects the GATT link and clears the loading state.
            case 301:
                GattConnectService.startDisconnect(this);
                setLoading(false);
                break;

            // Common tail of every write chain. It appends the reload packet last and calls
            // sendNext, which is the first send for the configuration, since codes 3 to 28 only
            // queue. The receiver recognises the end when the queue is empty and the write result
            // carries 201.
            case 201:
                if (AppConfig.isDebug) {
                    Log.d("Result", GattData.toStringWan());
                }
                bleController.add(what, GattData.wifiReloadBytes());
                bleController.sendNext();
                break;
            // Reached 35 s after the last write or after an HTTP success, or at once when case 3
            // finds nothing to change; it closes the step with RESULT_OK.
            case 202:
                setLoading(false);
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }

    }

    /**
     * Covers the four GATT broadcasts the receiver switches on. The filter is registered in
     * onResume and dropped in onPause, so broadcasts sent while the screen is paused are not seen
     * here.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED");

        return intentFilter;
    }

    /**
     * Drives the GATT exchange from broadcasts. Query replies update the type picker. Write
     * results either release the next queued packet or, after the final reload write, schedule the
     * finishing 202.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Is -1 when the broadcast carries no request code; that value falls to the default
            // branches.
            int requestCode = intent.getIntExtra(
                    "com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_REQUEST_CODE", -1);

            switch (action) {
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    if (AppConfig.isDebug) {
                        Toast.makeText(context, "GATT DISCONNECTED, please try again.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE":
                    // Trimmed before the code below compares or parses it.
                    final String data = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_IN_BYTE").trim();

                    switch (requestCode) {
                        // Loading is cleared whether or not the index could be applied.
                        case 12:
                            try {
                                applyWanIndex(data);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }

                            setLoading(false);
                            if (AppConfig.isDebug) {
                                Toast.makeText(Activity_Walkthrough_step_8_manual_setup.this, "Detected WAN type: " + data, Toast.LENGTH_SHORT).show();
                            }

                        break;
                        case 29:{
                            // this reply means no supported connection types were reported
                            String value = data;
                            // A match makes value empty, which leaves both VPN flags false.
                            if(data.equals("41 31 31 31 31 31 31 41")) {
                                value = "";
                            }
                            boolean canPptp = false;
                            boolean canL2tp = false;
                            if(!value.equals("")){
                              try {
                               // Reads value as decimal, writes it in binary and left-pads it to
                               // three digits; character 1 gives PPTP and character 2 gives L2TP.
                               // E.g. 3 → "11" → "011" → both; 5 → "101" → L2TP only; 6 → "110" →
                               // PPTP only. Values of 8 or more give four or more digits, so
                               // characters 1 and 2 come from higher bits, e.g. 8 → "1000" →
                               // neither. Non-numeric text is caught and leaves both false.
                               String bin = Integer.toBinaryString(Integer.valueOf(value));
                                while (bin.length() < 3) bin = "0" + bin;
                                int index = bin.indexOf(0);
                                String idx1 = String.valueOf(bin.charAt(1));
                                String idx2 = String.valueOf(bin.charAt(2));
                                canPptp = idx1.equals("1") ? true: false;
                                canL2tp = idx2.equals("1") ? true: false;
                              } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                              }
                            }
                            try {
                                // Runs even when parsing failed, so the picker still settles on a
                                // default type, with only the supported VPN labels added.
                                populateTypeList(canPptp, canL2tp);
                            }catch(Exception ex) {
                                ex.printStackTrace();
                            }
                            setLoading(false);
                            if (AppConfig.isDebug) {
                                Toast.makeText(Activity_Walkthrough_step_8_manual_setup.this, "Detected WAN ConnectionType: " + data, Toast.LENGTH_SHORT).show();
                            }

                         break;
                        }
                        default:
                            if (AppConfig.isDebug) {
                                Log.e("Step8_result", "Error requestCode: " + requestCode);
                            }

                    }

                    break;
                // Each successful write result releases the next packet. A failed write breaks out
                // here: nothing is resent, and the loading state is left as it was.
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT":
                    boolean success = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT_EXTRA", false);
                    if (!success) {
                        if (AppConfig.isDebug) {
                            Toast.makeText(context, "GATT WRITE FAILED", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }

                    // When a query's writes (code 29 or 12) empty the queue, this only calls
                    // sendNext again. Only the reload write tagged 201 starts the 35-second wait
                    // before 202.
                    if (bleController.isEmpty() && requestCode == 201) {
                        // final write
                        messageHandler.sendEmptyMessageDelayed(202, 35 * 1000);
                    } else {
                        bleController.sendNext();
                    }

                    break;
                // Only a failure is reported; a successful read takes no action here.
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT":
                    boolean readSuccess = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT_EXTRA", false);

                    if (!readSuccess) {
                        if(AppConfig.isDebug) {
                            Toast.makeText(context, "GATT READ FAILED", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    break;
                default:
            }
        }
    };

    private TextView titleView;
    private TextView titleMessage, titleMessage2;

    private Button backButton;

    private CheckBox routerModeCheckBox;

    EditText ipAddress;
    EditText subnetMask;
    EditText defaultGateway;
    EditText primaryDns;
    EditText secondaryDns;

    EditText username;
    EditText password;
    Button finishButton;

    private AlertDialog alertDialog;

    private ProgressBar progressBar;

    /**
     * Chooses the path. True means detect and configure over GATT. False means both VPN labels are
     * offered and submit goes through MeshHttpConnector. Set from AppState.getShowSplash() in
     * onCreate.
     */
    Boolean isFirstRun = true;

    //PPTP
    EditText pptpUsername;
    EditText pptpPassword;
    EditText pptpGateway;
    RadioGroup pptpRadioGroup;
    /**
     * Follows the PPTP radio group. It decides whether the static fields are validated, kept in
     * GattData, and sent to the HTTP call as 1.
     */
    boolean pptpStatic;
    LinearLayout pptpStaticLayout;
    EditText pptpIpAddress;
    EditText pptpSubnetMask;
    EditText pptpDefaultGateway;

    EditText l2tpUsername;
    EditText l2tpPassword;
    EditText l2tpGateway;
    RadioGroup l2tpRadioGroup;
    boolean l2tpStatic;
    LinearLayout l2tpStaticLayout;
    EditText l2tpIpAddress;
    EditText l2tpSubnetMask;
    EditText l2tpDefaultGateway;
    private AppCompatCheckBox keepCheckBox;
    LinearLayout pwLayout;

    LinearLayout staticIpLayout;
    LinearLayout pppoeLayout;
    LinearLayout pptpLayout;
    LinearLayout l2tpLayout;
    RelativeLayout dhcpLayout;

    /**
     * Wires views and listeners and builds a fresh messageHandler and bleController. It then
     * either starts detection or fills the type list at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_walkthrough_step_8_manual_setup);

        selfActivity = this;
        // Must exist before startWanDetect posts to it at the end of this method.
        messageHandler = new WeakHandler(this);

        isFirstRun = AppState.getShowSplash();

        titleView = findViewById(android.support.v4.R.id.title);
        titleMessage = findViewById(R.id.title_message);
        titleMessage2 = findViewById(R.id.title_message_2);

        ipAddress = findViewById(R.id.editText_ipaddress);
        subnetMask = findViewById(R.id.editText_subnetmask);

        defaultGateway = findViewById(R.id.editText_defaultgateway);
        primaryDns = findViewById(R.id.editText_primarydns);
        secondaryDns = findViewById(R.id.editText_secondarydns);

        username = findViewById(R.id.editText_username);
        password = findViewById(R.id.editText_Password);

        keepCheckBox = findViewById(R.id.checkBox_keep);
        pwLayout = findViewById(R.id.pw_layout);

        //pptp
        pptpStatic = false;
        l2tpStatic = false;

        pptpLayout = findViewById(R.id.pptp_layout);
        pptpUsername = findViewById(R.id.editText_pptp_username);
        pptpPassword = findViewById(R.id.editText_pptp_password);
        pptpGateway = findViewById(R.id.editText_pptp_gateway);
        pptpRadioGroup = findViewById(R.id.radiogroup_pptp);
        pptpStaticLayout = findViewById(R.id.layout_pptp_static);
        pptpIpAddress = findViewById(R.id.editText_pptp_ipaddress);
        pptpSubnetMask = findViewById(R.id.editText_pptp_subnetmask);
        pptpDefaultGateway = findViewById(R.id.editText_pptp_defaultgateway);

        // Keeps pptpStatic in step with the radio buttons and shows the static address block only
        // in static mode; the L2TP group below does the same for l2tpStatic.
        pptpRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radiobtn_pptp_dynamic:
                        pptpStatic = false;
                        pptpStaticLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobtn_pptp_static:
                        pptpStatic = true;
                        pptpStaticLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        dhcpLayout = findViewById(R.id.dhcp_layout);
        routerModeCheckBox = findViewById(R.id.checkBox_routermode);

        l2tpLayout = findViewById(R.id.l2tp_layout);
        l2tpUsername = findViewById(R.id.editText_l2tp_username);
        l2tpPassword = findViewById(R.id.editText_l2tp_password);
        l2tpGateway = findViewById(R.id.editText_l2tp_gateway);
        l2tpRadioGroup = findViewById(R.id.radiogroup_l2tp);
        l2tpStaticLayout = findViewById(R.id.layout_l2tp_static);
        l2tpIpAddress = findViewById(R.id.editText_l2tp_ipaddress);
        l2tpSubnetMask = findViewById(R.id.editText_l2tp_subnetmask);
        l2tpDefaultGateway = findViewById(R.id.editText_l2tp_defaultgateway);

        l2tpRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radiobtn_l2tp_dynamic:
                        l2tpStatic = false;
                        l2tpStaticLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobtn_l2tp_static:
                        l2tpStatic = true;
                        l2tpStaticLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        progressBar = findViewById(R.id.progressBar);

        this.backButton = findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        staticIpLayout = findViewById(R.id.staticip_layout);
        pppoeLayout = findViewById(R.id.pppoe_layout);

        // Base labels for the picker; selectType treats an entry's position as its connectionType
        // code.
        optionLabels = this.getResources().getStringArray(R.array.walkthourgh_step7_manual_mode_array);

        connTypeView = (TextView) findViewById(R.id.spnType);

        typeList =  new ArrayList<String>(Arrays.asList(optionLabels));
        // Shows the type chosen in the previous step before any VPN labels are added; -1 falls
        // back to PPPoE inside selectType.
        this.selectType(Activity_Walkthrough_step_8.wanPortIndex);

        // The checkbox is hidden here, so the routerMode value sent by submitWanConfig comes from
        // its initial checked state.
        this.routerModeCheckBox.setVisibility(View.GONE);

        connTypeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTypePicker();
            }
        });

        finishButton = findViewById(R.id.btn_finish);
        // Validates only the current type's fields. Validators return the literal "pass" on
        // success, or a message that is shown in the error dialog. DHCP has nothing to validate
        // and submits at once; any other code does nothing.
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String validateResult = "";

                if (connectionType == 0) {  // static ip mode
                    validateResult = NetworkHelper.validateStaticWan(selfActivity,
                            ipAddress.getText().toString(),
                            subnetMask.getText().toString(),
                            defaultGateway.getText().toString(),
                            primaryDns.getText().toString(),
                            secondaryDns.getText().toString(),"","");

                    if (validateResult.equals("pass")) {
                        submitWanConfig();
                    } else {
                        String alertTitle = selfActivity.getResources().getString(R.string.error_alert_title);
                        showErrorDialog(alertTitle, validateResult);
                    }

                } else if (connectionType == 1) {  // pppoe mode
                    validateResult = NetworkHelper.validatePppoeCredentials(selfActivity, username.getText().toString(), password.getText().toString());

                    if (validateResult.equals("pass")) {
                        submitWanConfig();
                    } else {
                        String alertTitle = selfActivity.getResources().getString(R.string.error_alert_title);
                        showErrorDialog(alertTitle, validateResult);
                    }

                } else if (connectionType == 2) {//DHCP
                    submitWanConfig();
                }else if (connectionType == 3) {// PPTP

                    // PPTP and L2TP share one validator and are told apart by the boolean second
                    // argument.
                    validateResult = NetworkHelper.validateVpnSettings(selfActivity,
                            true,
                            pptpUsername.getText().toString(),
                            pptpPassword.getText().toString(),
                            pptpGateway.getText().toString(),
                            pptpStatic,
                            pptpIpAddress.getText().toString(),
                            pptpIpAddress.getText().toString(),
                            pptpSubnetMask.getText().toString(),
                            pptpDefaultGateway.getText().toString(), "", "");

                    if (validateResult.equals("pass")) {
                        submitWanConfig();
                    } else {
                        String alertTitle = selfActivity.getResources().getString(R.string.error_alert_title);
                        showErrorDialog(alertTitle, validateResult);
                    }
                } else if (connectionType == 4) {// L2TP
                    validateResult = NetworkHelper.validateVpnSettings(selfActivity,
                            false,
                            l2tpUsername.getText().toString(),
                            l2tpPassword.getText().toString(),
                            l2tpGateway.getText().toString(),
                            l2tpStatic,
                            l2tpIpAddress.getText().toString(),
                            l2tpIpAddress.getText().toString(),
                            l2tpSubnetMask.getText().toString(),
                            l2tpDefaultGateway.getText().toString(), "", "");

                    if (validateResult.equals("pass")) {
                        submitWanConfig();
                    } else {
                        String alertTitle = selfActivity.getResources().getString(R.string.error_alert_title);
                        showErrorDialog(alertTitle, validateResult);
                    }
                }


            }
         });

        // Created before the first-run branch, because startWanDetect clears it and the posted 29
        // adds to it.
        bleController = new RequestQueue(this);

        // On the first run, VPN support is detected over GATT and loading stays on until the
        // reply. Otherwise both VPN types are offered and the form is ready at once.
        if (isFirstRun) {
            startWanDetect();
        } else {
            try {
                populateTypeList(true, true);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            setLoading(false);
        }

    }

    /**
     * Clears anything left in the queue from an earlier exchange, so the queries go out first.
     */
    private void startWanDetect() {
        setLoading(true);
        bleController.clear();

        // call start point
        messageHandler.sendEmptyMessage(29);
    }

    /**
     * Code 3 starts the chain chosen by GattData.wanType, so saveFormToData must run before this.
     */
    private void startWanConfig() {
        setLoading(true);
        bleController.clear();

        // call start point
        messageHandler.sendEmptyMessage(3);
    }


    /**
     * The receiver lives only between onResume and onPause. The register and unregister calls must
     * stay paired, because unregistering a receiver that is not registered throws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(gattReceiver, buildIntentFilter());
    }

    @Override
    protected void onPause() {
        unregisterReceiver(gattReceiver);
        super.onPause();
    }

    /**
     * Set in onDestroy and checked first in handleGattMessage.
     */
    private boolean destroyed = false;

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        // Drops queued chain steps and any pending delayed 202, so a destroyed screen neither
        // sends packets nor calls finish.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The device reports the type one-based; subtracting 1 gives the selectType position, e.g. "3"
     * → 2 → DHCP layout. Parsing happens inside the runnable.
     */
    private void applyWanIndex(final String index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity_Walkthrough_step_8_manual_setup.this.wanIndex = (Integer.valueOf(index) - 1);
                selectType(wanIndex);
            }
        });
    }

    /**
     * Appends PPTP before L2TP. With both supported, L2TP follows PPTP; with only L2TP, it takes
     * PPTP's place, and showTypePicker maps it back to code 4 by its label. It then selects the
     * starting type.
     */
    private void populateTypeList(final boolean canPptp, final boolean canL2tp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(canPptp){
                    typeList.add(getResources().getString(R.string.wizard_step7_manualsetup_pptp));
                }
                if(canL2tp){
                    typeList.add(getResources().getString(R.string.wizard_step7_manualsetup_l2tp));
                }

                // Outside the first run, the previous step's wanPortIndex picks the form: 0 →
                // DHCP, 2 → PPTP, anything else → PPPoE.
                if (!isFirstRun) {
                    switch(Activity_Walkthrough_step_8.wanPortIndex) {
                        case 0:
                            selectType(2);  // DHCP
                            break;
                        case -1:
                        case 1:
                            selectType(1);  // pppoe
                            break;
                        case 2:
                            selectType(3);  // pptp
                            break;
                        default:
                            selectType(1);  // pppoe
                    }
                } else {  // is first run
                    selectType(1);  // pppoe
                }
            }
        });
    }

    /**
     * Passes messageHandler codes to handleGattMessage through a weak reference, so a pending
     * delayed message does not keep a finished activity alive. Messages that arrive after the
     * activity has been collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<Activity_Walkthrough_step_8_manual_setup> activityRef;

        public WeakHandler(Activity_Walkthrough_step_8_manual_setup activity) {
            this.activityRef = new WeakReference<Activity_Walkthrough_step_8_manual_setup>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Activity_Walkthrough_step_8_manual_setup activity = activityRef.get();

            if (activity != null) {
                activity.handleGattMessage(message.what, message.obj, message.arg1);
            }
        }
    }

    /**
     * Copies the active form into GattData's static fields, which the GATT builders and
     * submitWanConfig both read. Only the chosen type's fields are overwritten; the others keep
     * whatever they held before.
     */
    private void saveFormToData() {
        if (connectionType == 0) {
            GattData.wanType = 0;

            GattData.wanStaticIp = ipAddress.getText().toString();
            GattData.wanStaticMask = subnetMask.getText().toString();
            GattData.wanStaticGateway = defaultGateway.getText().toString();
            GattData.wanStaticDns1 = primaryDns.getText().toString().isEmpty() ? "0.0.0.0" : primaryDns.getText().toString();
            GattData.wanStaticDns2 = secondaryDns.getText().toString().isEmpty() ? "0.0.0.0" : secondaryDns.getText().toString();
        } else if (connectionType == 1) {
            GattData.wanType = 1;

            GattData.wanPppoeUsername = username.getText().toString();
            GattData.wanPppoePassword = password.getText().toString();
            // The PPPoE connect type is always stored as 0.
            GattData.wanPppoeConnectType = 0;
        } else if (connectionType == 3) {
            GattData.wanType = 3;

            GattData.wanPptpUsername = pptpUsername.getText().toString();
            GattData.wanPptpPassword = pptpPassword.getText().toString();
            GattData.wanPptpGateway = pptpGateway.getText().toString();
            GattData.wanPptpConnectType = pptpStatic ? "1" : "0";
            GattData.wanPptpIpaddress = pptpIpAddress.getText().toString();
            GattData.wanPptpSubnetmask = pptpSubnetMask.getText().toString();
            GattData.wanPptpDefaultgateway = pptpDefaultGateway.getText().toString();
            // In dynamic mode the static fields are blanked after being read, so leftover values
            // in the hidden inputs are not sent.
            if(!pptpStatic){
                GattData.wanPptpIpaddress = "";
                GattData.wanPptpSubnetmask = "";
                GattData.wanPptpDefaultgateway = "";
            }
        } else if (connectionType == 4) {
            GattData.wanType = 4;

            GattData.wanL2tpUsername = l2tpUsername.getText().toString();
            GattData.wanL2tpPassword = l2tpPassword.getText().toString();
            GattData.wanL2tpGateway = l2tpGateway.getText().toString();
            GattData.wanL2pConnectType = l2tpStatic ? "1" : "0";
            GattData.wanL2tpIpaddress = l2tpIpAddress.getText().toString();
            GattData.wanL2tpSubnetmask = l2tpSubnetMask.getText().toString();
            GattData.wanL2tpDefaultgateway = l2tpDefaultGateway.getText().toString();
            if(!l2tpStatic){
                GattData.wanL2tpIpaddress = "";
                GattData.wanL2tpSubnetmask = "";
                GattData.wanL2tpDefaultgateway = "";
            }
        } else {
            // connectionType 2 ends up here.
            GattData.wanType = 2;  // DHCP
        }

    }

    /**
     * While an exchange runs, it shows the spinner and disables the finish button, which blocks a
     * second submit; false restores both.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            finishButton.setClickable(false);
            finishButton.setEnabled(false);
            finishButton.setAlpha(0.5f);
        } else {
            progressBar.setVisibility(View.GONE);
            finishButton.setClickable(true);
            finishButton.setEnabled(true);
            finishButton.setAlpha(1.0f);
        }
    }

    /**
     * saveFormToData must run first, because both paths read GattData afterwards.
     */
    private void submitWanConfig() {
        saveFormToData();

        if (isFirstRun) {
            startWanConfig();
        } else {
            // HTTP path: maps wanType to the API's type name, sending unknown codes as DHCP. It
            // passes every type's fields, not just the active one's.
            boolean canRouterMode = routerModeCheckBox.isChecked();

            int routerMode = canRouterMode ? 1 : 0;
            String type = "";

            switch (GattData.wanType) {
                case 0:
                    type = "StaticIP";
                    break;
                case 1:
                    type = "PPPoE";
                    break;
                case 2:
                    type = "DHCP";
                    break;
                case 3:
                    type = "PPTP";
                    break;
                case 4:
                    type = "L2TP";
                    break;
                default:
                    type = "DHCP";
                    break;
            }

            // Loading stays on until handleWanResult either schedules 202 or shows an error.
            setLoading(true);

            // send WAN api
            if (!MeshHttpConnector.WIZSetWanConnection(
                    AppState.getLoginInfo().serverUrl,
                    DeviceInfo2.loginUser, DeviceInfo2.loginPassword,
                    type,
                    GattData.wanStaticIp,
                    GattData.wanStaticMask,
                    GattData.wanStaticGateway,
                    GattData.wanStaticDns1,
                    GattData.wanStaticDns2,
                    GattData.wanPppoeUsername,
                    GattData.wanPppoePassword,
                    GattData.wanPptpUsername,
                    GattData.wanPptpPassword,
                    GattData.wanPptpGateway,
                    pptpStatic ? 1:0,
                    GattData.wanPptpIpaddress,
                    GattData.wanPptpSubnetmask,
                    GattData.wanPptpDefaultgateway,
                    GattData.wanL2tpUsername,
                    GattData.wanL2tpPassword,
                    GattData.wanL2tpGateway,
                    l2tpStatic ? 1:0,
                    GattData.wanL2tpIpaddress,
                    GattData.wanL2tpSubnetmask,
                    GattData.wanL2tpDefaultgateway,
                    routerMode,
                    handler,
                    101
            )) {
                // A false return is treated as a failure at once: loading is cleared and the error
                // dialog is shown.
                if(AppConfig.isDebug) Log.d("KK", "Login fail");
                handleWanResult(null);
            }
        }
    }

    /**
     * Receives MeshHttpConnector's reply, tagged with the 101 passed in the call.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * For 101, obj must be a Boolean; a missing or different obj counts as failure. 202 here
     * finishes the same way as 202 in handleGattMessage.
     */
    private void handleUpdateMessage(int code, Object obj) {
        switch (code) {
            case 101:
                if (obj != null && obj instanceof Boolean) {
                    Boolean success = (Boolean) obj;

                    handleWanResult(success);
                } else {
                    handleWanResult(null);
                }

                break;
            case 202:  // final step of blt
                FileLogger.error(TAG, "MSG_GATT_FINISH_UP");
                setLoading(false);
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                FileLogger.error(TAG, "unknown update message: " + code + "!");
                break;
        }
    }

    /**
     * True keeps loading on and posts 202 to messageHandler after 35 s; false or null clears
     * loading and shows the retry dialog.
     */
    private void handleWanResult(Boolean success) {
        if (AppConfig.isDebug) FileLogger.debug(TAG, "GetSetWanConnectionResult: " + success);

        if (success != null && success) {
            messageHandler.sendEmptyMessageDelayed(202, 35 * 1000);
        } else {
            setLoading(false);
            String alertTitle = getResources().getString(R.string.error_alert_title);
            showErrorDialog(alertTitle, "Failed to apply WAN settings, please try again.");
        }
    }

    private void showErrorDialog(String title, String msg) {
        String btnOk = getResources().getString(R.string.btn_ok);

        // Only one error dialog is shown at a time; an error raised while one is showing is
        // dropped, not queued.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
                alertDialog = new AlertDialog.Builder(selfActivity)
                .setTitle(title)
                .setMessage(msg)

                .setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    // No action; the button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    //type dropdown menu
    public void showTypePicker()
    {
        // Lists typeList in order. The tapped index is used as the connectionType, except for the
        // L2TP label, which always maps to 4, since its position shifts when PPTP is absent.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setItems(typeList.toArray(new String[typeList.size()]), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int type = which;
                if (typeList.get(which).equals(getResources().getString(R.string.wizard_step7_manualsetup_l2tp))) type = 4;
                selectType(type);
                // Labels the picker with the tapped entry, replacing the text selectType has just
                // set.
                connTypeView.setText(typeList.get(which));
            }
        });
        ab.show();
    }

    /**
     * Sets connectionType, labels the picker and shows one of the five layouts. -1 counts as PPPoE
     * in both steps. For 4, the label comes from the L2TP string rather than from typeList,
     * because the list may have no index 4.
     */
    public void selectType(int position)
    {
        connectionType = (position == -1) ? 1: position;// 0=static ip 1=dynamic pppoe

        connTypeView.setText(connectionType == 4 ? getResources().getString(R.string.wizard_step7_manualsetup_l2tp) : typeList.get(connectionType));

        if (position  == 0) {
            staticIpLayout.setVisibility(View.VISIBLE);
            pppoeLayout.setVisibility(View.GONE);
            pptpLayout.setVisibility(View.GONE);
            l2tpLayout.setVisibility(View.GONE);
            dhcpLayout.setVisibility(View.GONE);
        } else if (position == 1 || position == -1) {  // default is pppoe
            staticIpLayout.setVisibility(View.GONE);
            pppoeLayout.setVisibility(View.VISIBLE);
            pptpLayout.setVisibility(View.GONE);
            l2tpLayout.setVisibility(View.GONE);
            dhcpLayout.setVisibility(View.GONE);
        } else if (position == 2) {
            staticIpLayout.setVisibility(View.GONE);
            pppoeLayout.setVisibility(View.GONE);
            pptpLayout.setVisibility(View.GONE);
            l2tpLayout.setVisibility(View.GONE);
            dhcpLayout.setVisibility(View.VISIBLE);
        } else if (position== 3) {
            staticIpLayout.setVisibility(View.GONE);
            pppoeLayout.setVisibility(View.GONE);
            pptpLayout.setVisibility(View.VISIBLE);
            l2tpLayout.setVisibility(View.GONE);
            dhcpLayout.setVisibility(View.GONE);
        } else if ( position == 4) {
            staticIpLayout.setVisibility(View.GONE);
            pppoeLayout.setVisibility(View.GONE);
            pptpLayout.setVisibility(View.GONE);
            l2tpLayout.setVisibility(View.VISIBLE);
            dhcpLayout.setVisibility(View.GONE);
        }
    }
}
