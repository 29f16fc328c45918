/*
 * Lists saved login profiles and lets the user either pick one, returning its credentials to the
 * caller, or switch to a delete mode to check and remove several. selectionMode holds the state: 1
 * is browse and 0 is delete, and setMode swaps the visible buttons and the adapter's edit mode
 * together. DeviceCheckAdapter reports clicks and check changes back through OnItemActionListener;
 * clicks pick or toggle depending on the mode, and check changes drive whether OK is enabled.
 * Deletions go to LoginProfileStore first and then to the adapter, after which browse mode reloads
 * the profiles from the store.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.adapter.DeviceCheckAdapter;
import com.MelbeRel.EnMesh.gatt.DeviceInfo;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.LocalizedActivity;
import app.common.LoginProfileStore;

import java.util.ArrayList;

public class Activity_profile_selection extends LocalizedActivity implements DeviceCheckAdapter.OnItemActionListener {
    private static final boolean DEBUG = AppConfig.isDebug;

    private Activity_profile_selection selfActivity = null;
    private Button backButton, deleteButton;
    private TextView okButton, cancelButton;
    private ListView deviceList;
    private DeviceCheckAdapter deviceAdapter;
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    /**
     * Starts at 0, the delete-mode value, and only becomes 1 through setMode; with no saved
     * profiles it stays 0 and the adapter is never attached.
     */
    private int selectionMode = 0;
    TextView messageView;

    @Override
    public void onBackPressed() {
        // The adapter check matters because selectionMode stays 0 when no profiles were loaded; in
        // that case back closes the screen instead of calling setMode.
        if (selectionMode == 0 && deviceList.getAdapter() != null) {  // in delete mode
            setMode(1);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // set not to show a title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_profile_selection);
        selfActivity = this;

        backButton = (Button) findViewById(R.id.btn_back);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        okButton = (TextView) findViewById(R.id.tv_ok);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        messageView = (TextView) findViewById(R.id.textview_message);

        String name = getResources().getString(R.string.app_name);
        String message = String.format(getResources().getString(R.string.login_profile_message), name);
        messageView.setText(message);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_profile_selection.this.finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1);
            }
        });

        deviceList = (ListView)findViewById(R.id.list_devices);
        devices = LoginProfileStore.loadProfiles(selfActivity);
        deviceAdapter = new DeviceCheckAdapter(selfActivity, deviceList, devices);

        // With no profiles the list gets no adapter and no listener, so no item events arrive, and
        // Delete is dimmed and disabled.
        if ((devices == null) || devices.isEmpty() || devices.size() == 0) {
            setButtonEnabled(deleteButton, false);
        } else {
            deviceList.setAdapter(deviceAdapter);
            deviceAdapter.setListener(this);
            setMode(1);  // activate browse mode
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(View clickedView, int position, int id) {
        if (DEBUG) FileLogger.info("activity_profile_selection", "item clicked: " + position);
        // In delete mode a tap flips the row's checkbox; a row without that checkbox is ignored.
        if (selectionMode == 0) { // delete mode
            AppCompatCheckBox checkBox = (AppCompatCheckBox) clickedView.findViewById(R.id.checkout);
            if (checkBox != null) {
                boolean newState = !checkBox.isChecked();
                checkBox.setChecked(newState);
            }
        } else {  // browse mode, select a profile
            // The result goes back through this activity's own intent with the extras username,
            // password, uid and newapi, read from the devices entry at the clicked position (saved
            // by HomeFragment as ssid = uid, password = account, location = password, enabled = newapi).
            getIntent().putExtra("username", devices.get(position).getPassword());
            getIntent().putExtra("password", devices.get(position).getLocation());
            getIntent().putExtra("uid", devices.get(position).getSsid());
            getIntent().putExtra("newapi", devices.get(position).isEnabled());

            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Takes TextView so it serves both the Button and the TextView controls; disabled ones are
     * drawn at half opacity.
     */
    private void setButtonEnabled(TextView button, boolean enable) {
        button.setEnabled(enable);
        if (!enable) {
            button.setAlpha(0.5f);
        } else {
            button.setAlpha(1f);
        }
    }

    @Override
    public void onItemCheckChanged(View clickedView, int position, boolean isChecked) {
        if (DEBUG) FileLogger.info("activity_profile_selection", "item " + (isChecked ? "checked: " : "unchecked: ") + position);
        // Positions outside the currently loaded devices list are ignored.
        if ((position < 0) || (position >= devices.size())) return;

        updateOkButton(isChecked);
    }

    /**
     * Checking any row enables OK; unchecking disables it only when the adapter reports nothing
     * checked, so with two rows checked and one cleared OK stays enabled.
     */
    private void updateOkButton(boolean isItemChecked) {
        if (isItemChecked) {
            setButtonEnabled(okButton, true);
        } else {
            if (!deviceAdapter.hasCheckedItems()) {
                setButtonEnabled(okButton, false);
            }
        }
    }

    /**
     * Entering delete mode always starts with OK disabled until a row is checked. Browse mode
     * reloads devices from the store, so onItemClick positions index the freshly loaded list, and
     * Delete is hidden if it came back empty.
     */
    private void setMode(int mode) {
        selectionMode = mode;
        if (mode == 0) {  // delete mode
            setButtonEnabled(okButton, false);
            deleteButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);

            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

        } else if (mode == 1) { // browse mode
            devices = LoginProfileStore.loadProfiles(selfActivity);
            if ((devices == null) || devices.isEmpty() || devices.size() == 0) {
                deleteButton.setVisibility(View.INVISIBLE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
            backButton.setVisibility(View.VISIBLE);

            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
        }
        // The adapter's edit mode follows the same test, so any mode value other than 0 turns it
        // off.
        deviceAdapter.setEditMode((mode == 0));
    }

    private void deleteSelected() {
        // Each checked profile is removed from storage before the adapter, then setMode(1) reloads
        // the list and hides Delete when nothing is left; notifyDataSetChanged redraws the rows.
        ArrayList<DeviceInfo> selectedItems = deviceAdapter.getCheckedItems();
        if (selectedItems == null) {
            if (DEBUG) FileLogger.warn("activity_profile_selection", "cannot delete with null list!");
            return;
        }
        for (int i = 0; i < selectedItems.size(); i++) {
            DeviceInfo deviceInfo = selectedItems.get(i);
            LoginProfileStore.removeProfile(selfActivity, deviceInfo);
            deviceAdapter.removeDevice(deviceInfo);
        }
        setMode(1); // exit the selection mode by one click
        deviceAdapter.notifyDataSetChanged();
    }
}
