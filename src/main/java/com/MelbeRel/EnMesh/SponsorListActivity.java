/*
 * Lets the user pick a speed-test server for one device, identified by the "mac" extra. The flow
 * first asks the connector to find servers (code 1000). When that request succeeds, it polls for
 * the best-server result (code 1001) every 2 seconds until a JSONArray arrives. parseServers then
 * fills the list, and tapping a server returns its URL with RESULT_OK. retryCount limits failures
 * on both steps; a request that cannot be started finishes the activity with the default
 * RESULT_CANCELED.
 */
package com.MelbeRel.EnMesh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.MelbeRel.EnMesh.adapter.ServerListAdapter;
import com.Melberel.EnMesh.R;

import app.common.AppState;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SponsorListActivity extends AppCompatActivity {

    private ServerListAdapter serverAdapter;
    private String strMac = "";
    /**
     * Each failure decrements this before testing it, so starting from 2 allows one retry: 2
     * becomes 1 and retries, 1 becomes 0 and stops.
     */
    private int retryCount = 2;
    private final List<ServerInfo> servers = new ArrayList<ServerInfo>();
    private ConstraintLayout loadingLayout;

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor_list);
        loadingLayout = findViewById(R.id.cl_loading);

        findViewById(R.id.btn_back).setOnClickListener(v -> closeActivity(v));
        initViews();
    }

    private void closeActivity(View v) {
        finish();
    }

    private void initViews() {
        // Set first so any early finish, including the back button or a failed request start,
        // returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, getIntent());
        serverAdapter = new ServerListAdapter(server -> selectServer(server));
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(serverAdapter);

        Intent intent = getIntent();
        if (intent.hasExtra("mac")) {
            strMac = intent.getStringExtra("mac");
        }
        showLoading(true);
        findSpeedTestServer();
    }

    private void selectServer(ServerInfo server) {
        Intent result = getIntent();
        // The result reuses the launching intent, so the caller also gets back the "mac" extra it
        // passed.
        result.putExtra("PARAM_IS_RUN_SPEED_TEST", true);
        result.putExtra("PARAM_URL", server.url);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void findSpeedTestServer() {
        // Requires saved login info and throws NullPointerException if there is none; replies
        // arrive as code 1000.
        boolean res = MeshHttpConnector.FindSpeedTestVestServer(Objects.requireNonNull(AppState.getLoginInfo()).userName,
                AppState.getLoginInfo().secret, strMac,
                messageHandler,
                1000);

        if (!res) {
            finish();
        }
    }

    /**
     * Polled after a delay; replies arrive as code 1001.
     */
    private void fetchBestServerResult() {
        boolean res = MeshHttpConnector.GetSpeedTestBestServerResult(Objects.requireNonNull(AppState.getLoginInfo()).userName,
                AppState.getLoginInfo().secret, strMac,
                messageHandler,
                1001);

        if (!res) {
            finish();
        }
    }

    private void parseServers(JSONArray servers) {
        // The list is cleared first, so each reply replaces the previous one rather than adding to
        // it.
        this.servers.clear();
        try {
            for (int i = 0; i < servers.length(); i++) {
                String name;
                String url;
                String country;
                String lat;
                String lon;
                int dist;
                String sponsor;
                JSONObject obj = servers.getJSONObject(i);
                name = obj.getString("Name");
                url = obj.getString("URL");
                country = obj.getString("Country");
                lat = obj.getString("Latitude");
                lon = obj.getString("Longitude");
                String distance = obj.getString("Distance");
                sponsor = obj.getString("Sponsor");

                // Distance arrives as text and is rounded to whole units: "12.6" becomes 13.
                dist = Math.round(Float.parseFloat(distance));

                this.servers.add(new ServerInfo(name, url, country, lat, lon, dist, sponsor));
            }

        } catch (Exception e) {
        }
        serverAdapter.setServers(this.servers);
        serverAdapter.notifyDataSetChanged();
        showLoading(false);
    }

    private void retryAfterDelay() {
        // Waits 2000 ms on the current thread's looper before asking for the best-server result
        // again.
        new Handler().postDelayed(() -> fetchBestServerResult(), 2000);
    }

    private void handleUpdate(int msgWhat, Object data) {
        switch (msgWhat) {
            case 1000:
                if (data instanceof String) {
                    switch ((String) data) {
                        case "ERROR_UNAUTHORIZED":
                        case "ERROR_MESH_DISABLED":
                        case "ERROR": {
                            // Errors from the find step retry the find request itself while
                            // retries remain; otherwise the spinner is hidden and the list stays
                            // empty.
                            if (--retryCount > 0) {
                                findSpeedTestServer();
                            } else {
                                showLoading(false);
                            }
                            break;
                        }
                        case "OK":
                        case "ERROR_PROCESS_IS_RUNNING": {
                            // The find step started or is already running, so the retry budget is
                            // refilled and polling for results begins.
                            retryCount = 2;
                            retryAfterDelay();
                            break;
                        }
                    }
                } else {
                    if (--retryCount > 0) {
                        findSpeedTestServer();
                    } else {
                        showLoading(false);
                    }
                }
                break;
            case 1001:
                if (data instanceof String) {
                    switch ((String) data) {
                        case "ERROR_UNAUTHORIZED":
                        case "ERROR_MESH_DISABLED":
                        case "ERROR": {
                            // Errors from the result step poll again after the delay instead of
                            // restarting the find step.
                            if (--retryCount > 0) {
                                retryAfterDelay();
                            } else {
                                showLoading(false);
                            }
                            break;
                        }
                        case "ERROR_PROCESS_IS_RUNNING": {
                            // The server is still working, so polling goes on without using up the
                            // retry budget.
                            retryCount = 2;
                            retryAfterDelay();
                            break;
                        }
                    }
                } else if (data instanceof JSONArray) {
                    // A JSONArray is the finished result and ends polling.
                    parseServers((JSONArray) data);
                } else {
                    if (--retryCount > 0) {
                        retryAfterDelay();
                    } else {
                        showLoading(false);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void showLoading(boolean loading) {
        if (loading) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
