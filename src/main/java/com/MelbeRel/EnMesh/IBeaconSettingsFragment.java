/*
 * Edits the iBeacon settings of one mesh device entry handed over by the list screen. newInstance
 * stores the entry in the fragment arguments, onCreateView binds the views, and onViewCreated
 * fills them from the entry. Tapping the setting button builds a new entry from the edits and
 * sends it through MeshHttpConnector with reply code 101. A true reply clears the busy state and
 * leaves the page through Back; any other reply only logs. The host must be a HomeActivity, whose
 * busy indicator tracks the pending request.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.lorsara.log.FileLogger;
import com.MelbeRel.EnMesh.gatt.DeviceInfo3;
import connect.MeshHttpConnector;

public class IBeaconSettingsFragment extends Fragment implements View.OnClickListener {
    private static final boolean DEBUG = AppConfig.isDebug;
    private static final String TAG = "iBeaconSettingsFragment";
    private static final String ARG_ROOM_INFO = "ARG_ROOM_INFO";

    private HomeActivity activity;

    private ImageView roomsImage;
    private SwitchCompat enableSwitch;

    private TextView roomsTitle;
    private TextView macText;
    private TextView uuidText;
    private EditText majorEdit;
    private EditText minorEdit;
    private EditText textEdit;
    private DeviceInfo3 roomInfo;
    Button btnSetting;

    private MeshHttpConnector connector = null;

    /**
     * Holds the entry's advertising flag as loaded; onClick reads the switch itself rather than
     * this field.
     */
    private boolean enabled = false;

    private static IBeaconSettingsFragment instance = null;
    /**
     * Drops a queued reply with code 101 so it is not handled after the fragment is destroyed.
     */
    private void cancelPendingRequest() {
        handler.removeMessages(101);
    }

    // update the messages from other threads
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * A non-Boolean payload is treated as a failed save by passing null.
     */
    private void handleUpdateMessage(int code, Object content)
    {
        switch(code) {
            case 101:
                if(content == null || !(content instanceof Boolean)) {
                    handleSetResult(null);
                } else {
                    handleSetResult((Boolean)content);
                }
                break;

            default:
                FileLogger.error(TAG, "unknown update message: " + code + "!");
                break;
        }
    }

    /**
     * The busy state is cleared first, so it ends on both outcomes. Only a true reply pops this
     * page through the activity's Back handling, returning to the screen below.
     */
    private void handleSetResult(Boolean result){
        setLoading(false);
        if(result != null && result) {
            getActivity().onBackPressed();
        } else {
            if (DEBUG) Log.e(TAG, "SetMeshDeviceIbeacondResult: " + result);
        }
    }

    /**
     * The entry travels as a Parcelable in the arguments Bundle, which the framework keeps when it
     * recreates the fragment, so onViewCreated can read it back.
     */
    public static IBeaconSettingsFragment newInstance(DeviceInfo3 roomInfo) {
        IBeaconSettingsFragment fragment = new IBeaconSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ROOM_INFO, roomInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        instance = null;
        cancelPendingRequest();
        super.onDestroy();
        if(DEBUG) FileLogger.debug(TAG , "destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.ibeaconsetting_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity)getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout container for this fragment
        View view = inflater.inflate(
                R.layout.fragment_ibeacons_settings, container, false);

        roomsImage = (ImageView) view.findViewById(R.id.img_rooms);
        roomsTitle = (TextView) view.findViewById(R.id.text_rooms_title);
        uuidText = (TextView) view.findViewById(R.id.text_uuid);
        macText = (TextView) view.findViewById(R.id.text_mac);

        enableSwitch = (SwitchCompat)view.findViewById(R.id.switch_enable);
        btnSetting = (Button) view.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        majorEdit = (EditText) view.findViewById(R.id.et_major);
        minorEdit = (EditText) view.findViewById(R.id.et_minor);
        textEdit = (EditText) view.findViewById(R.id.et_text);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // If the entry is missing, the fields keep their layout defaults.
        roomInfo = b.getParcelable(ARG_ROOM_INFO);

        if(roomInfo != null) {

            roomsTitle.setText(roomInfo.location);
            enabled = roomInfo.advertising;
            enableSwitch.setChecked(enabled);

            uuidText.setText(roomInfo.uuid);
            macText.setText(roomInfo.targetMac);
            // major and minor are shown as decimal text so that onClick can parse them back.
            majorEdit.setText("" + roomInfo.major);
            minorEdit.setText("" + roomInfo.minor);
            textEdit.setText(roomInfo.text);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_setting){
            String majorStr = majorEdit.getText().toString();
            String minorStr = minorEdit.getText().toString();
            int major;
            int minor;
            // Both fields must parse as decimal ints. "12" and "3" give 12 and 3, while empty
            // text, letters or a value beyond the int range throw; the method then logs and
            // returns without sending anything.
            try {
                major = Integer.parseInt(majorStr);
                minor = Integer.parseInt(minorStr);
            } catch (NumberFormatException e) {
                FileLogger.error(TAG, "invalid major/minor input: " + majorStr + ", " + minorStr);
                return;
            }
            // The new entry copies uuid, location and targetMac unchanged and passes an
            // empty string in the fourth position. The switch state and the edit fields supply the
            // rest.
            DeviceInfo3 newRoomInfo = new DeviceInfo3(
                enableSwitch.isChecked(),
                roomInfo.uuid,
                roomInfo.location,
                "",
                textEdit.getText().toString(),
                major,
                minor,
                roomInfo.targetMac
            );
            // When the connector refuses the request, busy is never set and the page stays as it
            // is. Otherwise the activity stays busy until handleSetResult runs.
            if (!connector.SetMeshDeviceIbeacon(AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, newRoomInfo, handler, 101)) {
                if (DEBUG) Log.d(TAG, "Login fail");
                return;
            }

            activity.setBusy(true);
        }
    }

    /**
     * set the loading status of this fragment
     * @param loading true if loading
     */
    private void setLoading(boolean loading) {
        activity.setBusy(loading);
    }
}
