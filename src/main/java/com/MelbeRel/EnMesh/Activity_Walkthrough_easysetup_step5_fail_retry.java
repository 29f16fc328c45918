/*
 * Shows the devices that failed to join the mesh and lets the user send the add request for them
 * again. onCreate matches the ids in "failmaclist" against the ClientInfo entries in
 * "selectedList" by ip to fill a read-only list. Done sends the ips of every listed device through
 * retryAddNodes, and the reply arrives on messageHandler as message 102. handleUpdate passes a
 * Boolean reply to handleAddResult, which opens the sync screen on success, and any other reply to
 * showFailedNodes, which resends on its own until retryCount reaches 3. retryCount is the state
 * these methods share, and each Done tap resets it.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import com.MelbeRel.EnMesh.adapter.EasySetupReadOnlyAdapter;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ClientInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Activity_Walkthrough_easysetup_step5_fail_retry extends LocalizedActivity {
    private static final boolean isDebug = AppConfig.isDebug;
    private Activity_Walkthrough_easysetup_step5_fail_retry activity = null;
    private EasySetupReadOnlyAdapter deviceAdapter = null;
    private MeshHttpConnector connector = null;
    /**
     * Filled once in onCreate and handed to the adapter; the adapter's getDevices supplies the ips
     * for every later send and the list forwarded to the sync screen.
     */
    private ArrayList<ClientInfo> selectedDevices = new ArrayList();
    Boolean loggedIn = Boolean.valueOf(false);
    private ListView listDevices;
    private Button backButton;
    private TextView doneText;
    private RelativeLayout backButtonLayout;
    private int index = 0;
    private String statusText = "0";
    /**
     * 添加节点的重试次数
     */
    public int retryCount = 0;
    /**
     * Passes the what code and payload of each reply to handleUpdate on the thread that created
     * the activity; retryAddNodes registers this handler with code 102.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * 1、使用传入的Intend获取上个界面的失败列表
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity__walkthrough_easysetup_step5_fail_retry);
        this.activity = this;
        // Both extras are read without checks: "failmaclist" holds the ids that failed, and
        // "selectedList" holds the full ClientInfo list that the sync screen copied forward.
        Bundle bundle = getIntent().getExtras();
        List<String> failedList = bundle.getStringArrayList("failmaclist");
        ArrayList<ClientInfo> s = (ArrayList<ClientInfo>) bundle.getSerializable("selectedList");
        // Each failed id adds every device whose ip equals it, so rows follow the order of
        // failmaclist. An id listed twice, or matched by two devices, gives two rows, and ids with
        // no match are dropped.
        Iterator it = failedList.iterator();
        while (it.hasNext()) { //遍历arraylist
            String mac = (String) it.next();
            for (ClientInfo device : s) {
                if (device.ip.equals(mac)) {
                    selectedDevices.add(device);
                }
            }
        }
        this.loggedIn = AppState.getLoggedIn();
        this.listDevices = ((ListView) findViewById(R.id.list_devices));
        this.deviceAdapter = new EasySetupReadOnlyAdapter(this.activity, this.listDevices,
                this.selectedDevices);
        this.listDevices.setAdapter(this.deviceAdapter);
        this.deviceAdapter.notifyDataSetChanged();
        this.backButtonLayout = ((RelativeLayout) findViewById(R.id.relative_btn_back));
        // Both back controls do the same thing: returnToHome starts the next screen, then finish
        // is called.
        this.backButtonLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Activity_Walkthrough_easysetup_step5_fail_retry.this.returnToHome();
                Activity_Walkthrough_easysetup_step5_fail_retry.this.finish();
            }
        });
        this.backButton = ((Button) findViewById(R.id.btn_back));
        this.backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Activity_Walkthrough_easysetup_step5_fail_retry.this.returnToHome();
                Activity_Walkthrough_easysetup_step5_fail_retry.this.finish();
            }
        });
        this.doneText = ((TextView) findViewById(R.id.btn_done));
        this.doneText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //RE try addMESH
                ArrayList<ClientInfo> devices = Activity_Walkthrough_easysetup_step5_fail_retry.this.deviceAdapter.getDevices();
                ArrayList<String> macList = new ArrayList<String>();
                for (int i = 0; i < devices.size(); i++) {
                    macList.add(devices.get(i).ip);
                }
                // The count is reset before the first send so that each tap allows up to three
                // requests. This call makes the count 1, showFailedNodes resends at 1 and at 2,
                // and it stops at 3.
                retryCount = 0;
                retryAddNodes(macList);
            }
        });
    }

    public void onBackPressed() {
        // The default back handling runs first, then returnToHome picks and starts the next
        // screen.
        super.onBackPressed();
        returnToHome();
        finish();
    }

    public void returnToHome() {
        Intent intent = null;
        // With no pending count, the login screen is started with one raw flag value; otherwise
        // the home screen is started with a different one. Both use the same flip animation.
        if (AppState.pendingCount == 0) {
            intent = new Intent(this.activity, Activity_Login.class);
            intent.addFlags(268468224);
        } else {
            intent = new Intent(this.activity, HomeActivity.class);
            intent.addFlags(67108864);
        }
        this.activity.startActivity(intent);
        this.activity.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        this.activity.finish();
    }

    @SuppressWarnings("static-access")
    private void handleUpdate(int identifier, Object result) {
        switch (identifier) {

            // 102 is the code that retryAddNodes passes with the request. A Boolean payload is the
            // overall result; any other payload, null included, is treated as a String of failed
            // ids.
            case 102:
                if ((result == null) || (!(result instanceof Boolean))) {
                    String failedIds = (String) result;
                    showFailedNodes(failedIds);
                } else {
                    handleAddResult((Boolean) result);
                }
                break;

            default:
                FileLogger.error("Activity_Walkthrough_easysetup_step5_fail_retry", "unknown update message: " + identifier + "!");
        }
    }

    private void handleAddResult(Boolean value) {
        // False or null only shows a toast, and only in debug builds. The user stays here and can
        // tap Done to try again.
        if ((value == null) || (!value)) {
            String errMsg = (value == null) ? "addeshnodes api failed" : "addeshnodes api failed" + ", " + value;
            if (isDebug) Toast.makeText(activity, "addeshnodes api failed", Toast.LENGTH_SHORT).show();
        } else {

            // On success the current rows are forwarded as "selectedList" to the sync screen,
            // which copies its extras back here if nodes still fail. This activity is not finished
            // at this point.
            ArrayList<ClientInfo> devices = Activity_Walkthrough_easysetup_step5_fail_retry.this.deviceAdapter.getDevices();
            Intent intent = new Intent(activity,
                    Activity_Walkthrough_easysetup_sync.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedList", devices);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void showFailedNodes(String failedIds) {
        //collect the names of the failed devices
        if (retryCount >= 3) {
            ArrayList dev = deviceAdapter.getDevices();
            String fail = "";
            // failedIds is split on commas into ips, and the name of each matching listed device
            // is collected, followed by a newline.
            String mac[] = failedIds.split(",");
            ArrayList failedDevice = new ArrayList();
            for (int i = 0; i < mac.length; i++) {
                for (int j = 0; j < dev.size(); j++)
                    if (mac[i].equals(((ClientInfo) dev.get(j)).ip)) {
                        fail += ((ClientInfo) dev.get(j)).name + "\n";

                    }
            }
            if (isDebug) Toast.makeText(activity, "addeshnodes api failed", Toast.LENGTH_SHORT).show();

        } else {
            // Below the limit, the resend covers every listed device, not only the ids in
            // failedIds.
            ArrayList<ClientInfo> devices = deviceAdapter.getDevices();
            ArrayList<String> ips = new ArrayList<String>();
            for (int i = 0; i < devices.size(); i++)
                ips.add(devices.get(i).ip);

            retryAddNodes(ips);
        }

    }

    public void retryAddNodes(ArrayList<String> ips) {
        // The count goes up before the send, so a request that cannot be sent still counts toward
        // the limit.
        retryCount++;
        Log.e("retry times", "" + retryCount);
        // A false return means the request was not sent and no 102 reply will arrive. Only a debug
        // toast follows, and no automatic retry is made.
        if (!this.connector.EzSetupAddMeshNotes(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                ips,
                this.messageHandler, 102)) {

            if (isDebug)
                Toast.makeText(activity, "addeshnodes api failed", Toast.LENGTH_SHORT).show();


        }
    }
}
