/*
 * Lets the user choose a country: it clears the stored country code, picks name and code arrays by
 * AppState.getRegularDomain and shows the names through CountryListAdapter in a RecyclerView.
 * Tapping row p marks it in the adapter, stores countryCodes[p] as text in GattData.countryCode
 * and DeviceInfo2.countryCode and enables Next, which opens step 8.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedActivity;
import com.MelbeRel.EnMesh.adapter.CountryListAdapter;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;

public class Activity_Walkthrough_step_7_countrycode extends LocalizedActivity {
    TextView   nextView;
    Button backButton;
    private RecyclerView recyclerView;
    private CountryListAdapter countryAdapter;
    private String[] countryDomains;
    private int[] countryCodes;
    Boolean secondaryFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView(R.layout.activity_walkthrough_step_7_countrycode);
        secondaryFlag = AppState.getShowSplash();
        // Both codes are cleared on every create, so Next stays disabled until a row is picked.
        GattData.countryCode = "";
        DeviceInfo2.countryCode = "";
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        nextView = (TextView) findViewById(R.id.btn_next);
        // Runs right after the clear, so Next starts greyed at alpha 0.5 and unclickable.
        updateNextButtonState();


        backButton  = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Resources res = getResources();
        // getRegularDomain picks the list: 0 and 1 get their own arrays and any other value uses
        // the 2_3 arrays. Each name array and int array are paired by index, so they must match in
        // length and order.
        if( AppState.getRegularDomain() == 0 )
        {
            countryDomains = res.getStringArray(R.array.countrycode_domain_0);     // list of countries <-----
            countryCodes = res.getIntArray(R.array.countrycode_int_domain_0);
        }
        else if( AppState.getRegularDomain() == 1  )
        {
            countryDomains = res.getStringArray(R.array.countrycode_domain_1);     // list of countries <-----
            countryCodes = res.getIntArray(R.array.countrycode_int_domain_1);

        }
        else
        {
            countryDomains = res.getStringArray(R.array.countrycode_domain_2_3);     // list of countries <-----
            countryCodes = res.getIntArray(R.array.countrycode_int_domain_2_3);
        }

        countryAdapter = new CountryListAdapter(this, countryDomains);  // names on UI

        recyclerView.setAdapter(countryAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setVisibility(View.VISIBLE);

        // Passes -1 at start; the click handler below passes the tapped position p instead.
        countryAdapter.setCountries(countryDomains, -1);

        countryAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int p, long id) {

                // The adapter is told both through setSelection and by passing p again with the
                // names.
                countryAdapter.setSelection(p,true);
                countryAdapter.setCountries(countryDomains, p);         // When user selects a country code, update the list and the stored code
                // The int is stored as its decimal text, for example 7 becomes "7"; p must be a
                // valid index into countryCodes, which holds when both arrays have the same
                // length.
                GattData.countryCode = "" + countryCodes[p];
                DeviceInfo2.countryCode = "" + countryCodes[p];

                updateNextButtonState();
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Does not finish this screen, so Back from step 8
                                            // returns here with the choice kept.
                                            Intent intent = new Intent(Activity_Walkthrough_step_7_countrycode.this,
                                                    Activity_Walkthrough_step_8.class);
                                            startActivity(intent);


                                        }
                                    }
        );





    }//onCreate

    /**
     * Reads only GattData.countryCode, which is always written together with
     * DeviceInfo2.countryCode; an empty code disables Next and dims it to alpha 0.5.
     */
    public void updateNextButtonState() {

        if (!GattData.countryCode.isEmpty()) {
            nextView.setClickable(true);
            nextView.setEnabled(true);
            nextView.setAlpha(1f);
        } else {
            nextView.setClickable(false);
            nextView.setEnabled(false);
            nextView.setAlpha(0.5f);
        }
    }

}
