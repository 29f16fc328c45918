/*
 * Lets the user pick a country code and sends it to the mesh device. onCreateView chooses a names
 * array and a codes array by the router's regulatory domain, and pre-selects the row whose code
 * matches the current connect config. The save control is enabled only after a row is tapped.
 * Saving sends the code through MeshHttpConnector.SetCountryCode with this fragment's handler and
 * message 100. The reply passes through handleUpdateMessage to handleSaveResult, which clears the
 * saving state and, on success, shows a firmware-update notify dialog.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.lorsara.log.FileLogger;
import com.MelbeRel.EnMesh.adapter.CountryListAdapter;

import connect.MeshHttpConnector;

public class CountryCodeFragment extends Fragment {

    private HomeActivity activity;
    private CountryListAdapter adapter;
    /**
     * Read once from AppConfig when the class loads.
     */
    private static final boolean debug = AppConfig.isDebug;
    /**
     * True from saveCountryCode until the reply is handled; row taps are ignored while it is set,
     * and setSaving keeps it in step with the activity's busy indicator.
     */
    private boolean saving = false;

    private RecyclerView recyclerView;

    private RelativeLayout saveLayout;
    private String[] countryNames;
    private int[] countryCodes;
    /**
     * One index into both countryNames and countryCodes, so it picks a display name and the code
     * that goes with it.
     */
    private int selectedIndex;

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so
     * connector replies run on that thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * 100 is the request code passed to SetCountryCode in saveCountryCode; any other value is only
     * logged.
     */
    private void handleUpdateMessage(int what, Object obj) {
        switch (what) {
            case 100: {
                // A missing or non-Boolean payload is passed on as null and treated as a failed
                // save.
                if (obj == null || !(obj instanceof Boolean)) {
                    handleSaveResult(null);
                } else {
                    handleSaveResult((Boolean)obj);
                }
            }
            break;
            default:
                FileLogger.error("Activity_Walkthrough_step_7_countrycode", "unknown update message: " + what + "!");
                break;
        }
    }

    /**
     * Both null and false count as failure and only end the saving state; only true opens the
     * dialog.
     */
    private void handleSaveResult(Boolean result) {
        setSaving(false);

        if (result == null || !result) {
            if (debug)
                Log.d("Result", "pw error");
        } else {
            FirmwareUpdateNotifyDialogFragment fragment = FirmwareUpdateNotifyDialogFragment.newInstance();
            // The dialog gets this fragment as its target with request code 1, so it can report
            // back here.
            fragment.setTargetFragment(this, 1);
            fragment.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            fragment.setup(activity, "NetWork", 60);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity)getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.settings_countrycode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_settings_countrycode, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        Resources res = getResources();
        // The router's regulatory domain picks the list pair: 0, 1, or anything else. Each names array
        // must match its codes array in length and order, because one index is used for both.
        if (AppState.getRegularDomain() == 0){
            countryNames = res.getStringArray(R.array.countrycode_domain_0);
            countryCodes = res.getIntArray(R.array.countrycode_int_domain_0);
        }
        else if(AppState.getRegularDomain() == 1){
            countryNames = res.getStringArray(R.array.countrycode_domain_1);
            countryCodes = res.getIntArray(R.array.countrycode_int_domain_1);
        }
        else{
            countryNames = res.getStringArray(R.array.countrycode_domain_2_3);
            countryCodes = res.getIntArray(R.array.countrycode_int_domain_2_3);
        }

        adapter = new CountryListAdapter(activity, countryNames);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setVisibility(View.VISIBLE);



        // Looks for the row whose code equals the current one; if none matches, selectedIndex
        // stays 0 and the first country is shown as selected. Example: a current code equal to
        // countryCodes[3] gives selectedIndex 3.
        int country = AppState.getConnectConfig().countryCode;
        selectedIndex = 0;
        for (int i = 0; i < countryNames.length; i++)
            if (country == countryCodes[i]) {
                selectedIndex = i;
                break;
            }

        // The pre-selected row is marked in the adapter, but the save control stays disabled until
        // the user taps a row.
        adapter.setSelection(selectedIndex, true);
        adapter.setCountries(countryNames, selectedIndex);



        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a save is in flight, the selection can't change, so the code already sent
                // matches the highlighted row.
                if (saving)
                    return;

                adapter.setSelection(position, true);
                adapter.setCountries(countryNames, position);
                selectedIndex = position;
                // Any tap, even on the already-selected row, turns the save control fully opaque
                // and enables it.
                saveLayout.setAlpha(1.0f);
                saveLayout.setEnabled(true);
            }
        });

        // Assigned after the item listener is set, which works because the listener only reads
        // saveLayout when a row is tapped. It starts at half alpha and disabled.
        saveLayout = (RelativeLayout) view.findViewById(R.id.save_layout);
        saveLayout.setAlpha(0.5f);
        saveLayout.setEnabled(false);
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedIndex is read at click time, so the code saved is that of the last
                // tapped row.
                saveCountryCode(countryCodes[selectedIndex]);
            }
        });

        return view;
    }

    private void saveCountryCode(int code) {
        // Saving is set before the request so that row taps are blocked even if the reply comes
        // back quickly.
        setSaving(true);
        // When the request can't be sent, the user is taken to Activity_Login and the current
        // activity is finished.
        if (!MeshHttpConnector.SetCountryCode(code, handler, 100)) {
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    private void setSaving(boolean value) {
        activity.setBusy(value);
        saving = value;
    }
}
