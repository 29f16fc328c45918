/*
 * Drives a mesh-network diagnosis screen: a WebView chart of the node topology, the internet speed
 * test result, and a RecyclerView of per-node throughput results. Each request goes through
 * MeshHttpConnector with mainHandler and a message code, and replies arrive on mainHandler as
 * messages that dispatchUpdate routes to one handler per code, but only while the fragment is
 * resumed. The node-info request from onCreateView leads to fetching the stored internet result.
 * Showing that result in showResults builds the topology JSON, rebuilds results and its adapter,
 * and on first load walks results reading each node's stored throughput. The two buttons start new
 * tests whose progress is polled through a Timer shared by both pollers, with currentIndex
 * stepping through results one node at a time.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.MelbeRel.EnMesh.adapter.DiagnosisListAdapter;
import com.MelbeRel.EnMesh.adapter.ListDividerDecoration;
import com.MelbeRel.EnMesh.view.TouchWebView;
import com.Melberel.EnMesh.R;

import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisFragment extends Fragment {
    private static final boolean DEBUG = AppConfig.isDebug;

    private MeshHttpConnector connector = null;

    private TextView refreshTimeText;
    private TextView downloadText;
    private TextView uploadText;
    private TextView downloadUnitText;
    private TextView uploadUnitText;
    private ScrollView scrollView;
    private RecyclerView throughputList;
    private CoordinatorLayout coordinator;
    private TouchWebView chartView;
    /**
     * Set to this in onCreate and onCreateView; refreshHandler only shows results while it is
     * non-null and the fragment is resumed.
     */
    private DiagnosisFragment fragment;
    /**
     * Replaced on every buildTopologyJson call, so the throughput handlers' setItems calls always
     * reach the adapter built for the latest topology.
     */
    private DiagnosisListAdapter adapter;

    Button speedTestButton;
    Button throughputButton;

    // update messages
    private final int MSG_NODE_INFO = 101;
    private final int MSG_INTERNET_RESULT = 102;
    private final int MSG_THROUGHPUT_RUN = 103;
    /**
     * MSG_THROUGHPUT_LIST answers the polling done while a new throughput test runs and goes to
     * handleThroughputResult.
     */
    private final int MSG_THROUGHPUT_LIST = 104;
    /**
     * MSG_INTERNET_RUN is the reply to starting the internet speed test and is handled by
     * handleNodeInfoStatus, not by an internet-result handler.
     */
    private final int MSG_INTERNET_RUN=105;
    /**
     * MSG_THROUGHPUT_GET carries node info, not throughput; it refreshes nodes through updateNodes
     * after a speed test is started.
     */
    private final int MSG_THROUGHPUT_GET=106;
    /**
     * MSG_THROUGHPUT_RESULT answers reading a node's stored throughput without a new test and goes
     * to handleThroughputResults.
     */
    private final int MSG_THROUGHPUT_RESULT=107;

    /**
     * Removes five of the seven reply codes; queued MSG_THROUGHPUT_GET and MSG_THROUGHPUT_RESULT
     * replies stay in the queue and are dropped only by the resumed check in mainHandler.
     */
    private void clearPendingMessages() {
        mainHandler.removeMessages(MSG_NODE_INFO);
        mainHandler.removeMessages(MSG_INTERNET_RESULT);
        mainHandler.removeMessages(MSG_THROUGHPUT_RUN);
        mainHandler.removeMessages(MSG_THROUGHPUT_LIST);
        mainHandler.removeMessages(MSG_INTERNET_RUN);
    }

    /**
     * Each case checks the payload type and passes null when it is missing or of another type, so
     * a handler's null branch covers both a failed request and an unexpected payload.
     */
    private void dispatchUpdate(int what, Object obj) {
        switch (what) {
            case MSG_NODE_INFO:
                if (obj == null || !(obj instanceof MeshHttpConnector.MeshNodeInfo[])) {
                    storeNodes(null);
                    break;
                }

                storeNodes((MeshHttpConnector.MeshNodeInfo[]) obj);
                break;

            case MSG_INTERNET_RESULT:
                if (obj == null || !(obj instanceof MeshHttpConnector.InternetSpeedResult)) {
                    handleInternetResult(null);
                    break;
                }

                handleInternetResult((MeshHttpConnector.InternetSpeedResult) obj);
                break;

            case MSG_THROUGHPUT_RUN:
                if (obj == null || !(obj instanceof String)) {
                    handleThroughputStatus(null);
                    break;
                }

                handleThroughputStatus((String) obj);
                break;

            case MSG_THROUGHPUT_LIST:
                if (obj == null || !(obj instanceof String[])) {
                    handleThroughputResult(null);
                    break;
                }

                handleThroughputResult((String[]) obj);
                break;
            case MSG_INTERNET_RUN:
                if (obj == null || !(obj instanceof String)) {
                    handleNodeInfoStatus(null);
                    break;
                }
                handleNodeInfoStatus((String) obj);
                break;
            case MSG_THROUGHPUT_GET:
                if (obj == null || !(obj instanceof MeshHttpConnector.MeshNodeInfo[])) {
                    updateNodes(null);
                    break;
                }
                updateNodes((MeshHttpConnector.MeshNodeInfo[]) obj);
                break;
            case MSG_THROUGHPUT_RESULT:
                if (obj == null || !(obj instanceof String[])) {
                    handleThroughputResults(null);
                    break;
                }
                handleThroughputResults((String[]) obj);
                break;
            // An unrecognised code is logged to file and otherwise ignored.
            default:
                FileLogger.error("DiagnosisFragment", "unknown update message: " + what + "!");
                break;
        }
    }
    /**
     * Counts failed attempts to start a test on the current node; runNextThroughputTest resets it
     * to 0 before each node's first attempt.
     */
    private int retryCount = 0;
    // result
    private ArrayList<NodeResult> results = new ArrayList<>();


    // connector update message handler
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While resumed is false, replies are discarded rather than kept for later;
            // super.handleMessage runs in both cases.
            if (resumed)
                dispatchUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };
    // internet status timer task
    private Timer pollTimer = null;
    /**
     * Shared by internet polling and throughput polling: setPolling sets and clears it,
     * setThroughputPolling(true) sets it, and handleInternetResult clears it when a result is
     * final.
     */
    private boolean polling = false;
    /**
     * Timer tasks run on the Timer's own background thread, so the task only posts what=1 to
     * pollHandler, which runs the fetch on the looper thread the handler was created on.
     */
    private class InternetPollTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            pollHandler.sendMessage(message);
        }
    }
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: { // fetch internet result
                    fetchInternetResult();
                    break;
                }
            }
        }
    };
    /**
     * Starting resets idleCount and schedules fetchInternetResult 25 s later and then every 3 s on
     * a daemon Timer. Stopping clears polling and cancels whatever timer pollTimer holds; because
     * setThroughputPolling stores its timer in the same field, this can also stop throughput
     * polling.
     */
    public void setPolling(boolean poll) {
        if (poll) {
            polling = true;
            idleCount = 0;
            pollTimer = new Timer(true);
            InternetPollTask pollTask = new InternetPollTask();
            pollTimer.schedule(pollTask, 25000, 3000);

            if (DEBUG) FileLogger.debug("DiagnosisFragment", "timer start");
        } else {
            polling = false;
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;

                if (DEBUG) FileLogger.debug("DiagnosisFragment", "timer cancel");
            }
        }
    }

    /**
     * The reply comes back as MSG_INTERNET_RUN in handleNodeInfoStatus. A false return from the
     * connector is treated as a lost login: the login screen opens and the host activity finishes.
     */
    private void runInternetSpeedTest() {
        HomeActivity.instance.setBusy(true);
        setLoading(true);

        if(!MeshHttpConnector.RunMeshInternetSpeedTest(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, "", mainHandler, MSG_INTERNET_RUN))
        {
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
        }

    }
    /**
     * Counts fetchInternetResult calls; setPolling(true) resets it, and handleInternetResult gives
     * up on a still-running test once it exceeds 12.
     */
    private int idleCount = 0;
    /**
     * Starts true, so replies that arrive before the first onResume are still dispatched;
     * onDestroy clears it.
     */
    private boolean resumed = true;
    /**
     * Handles the reply to starting the speed test. A null reply or an unknown status sends the
     * user to login. "OK" or an already-running test re-requests node info and starts result
     * polling. "ERROR_NO_INTERNET" re-requests node info and records the no-internet state.
     */
    private void handleNodeInfoStatus(String result){
        if(result == null){
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
            return;
        }

        noInternet = false;
        if (result.equals("OK")||result.equals("ERROR_PROCESS_IS_RUNNING")) {
            // The inner if has no braces, so the outer if guards only the debug log, and
            // setPolling(true) runs whether or not the node request was sent.
            if(!connector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, mainHandler, MSG_THROUGHPUT_GET))
            if (DEBUG) {
                Log.d("DiagnosisFragment", "Login fail");
            }
            setPolling(true);
        }

        else if (result.equals("ERROR_NO_INTERNET")) {
            if(!connector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, mainHandler, MSG_THROUGHPUT_GET))
                if (DEBUG) {
                    Log.d("DiagnosisFragment", "Login fail");
                }
            // Read by updateNodes: when the node reply arrives it calls showResults directly,
            // because no internet result will be polled.
            noInternet = true;

                // Stored in AppState so that showResults, reached through updateNodes, shows the
                // no-internet text instead of speeds.
                MeshHttpConnector.InternetSpeedResult res = new MeshHttpConnector.InternetSpeedResult("ERROR_NO_INTERNET", "", "", "", "", "ERROR_NO_INTERNET");
                AppState.setConnectParams(res);

        }
        else {
            // Any status other than OK, running or no-internet is treated like a lost login.
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }
    // throughput status timer task
    private class ThroughputPollTask extends TimerTask {
        @Override
        public void run() {
            // Same hand-off as InternetPollTask, but to throughputHandler, which fetches the
            // result for the node at currentIndex.
            Message message = new Message();
            message.what = 1;
            throughputHandler.sendMessage(message);
        }
    }
    private Handler throughputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: { // fetch throughput result

                // Ticks that arrive after currentIndex has moved past the end of results, or for a
                // null entry, fetch nothing.
                if (currentIndex < results.size()) {
                    if (results.get(currentIndex) != null) {
                        fetchThroughputResult(results.get(currentIndex).mac);
                    }
                }
                    break;
                }
            }
        }
    };
    /**
     * Starting resets requestCount, sets the shared polling flag and schedules
     * fetchThroughputResult 13 s later and then every 5 s. Stopping only cancels the timer held in
     * pollTimer and leaves polling unchanged.
     */
    public void setThroughputPolling(boolean poll) {
        if (poll) {
            requestCount = 0;
            polling = true;
            pollTimer = new Timer(true);
            ThroughputPollTask pollTask = new ThroughputPollTask();
            pollTimer.schedule(pollTask, 13000, 5000);

            if (DEBUG) FileLogger.debug("DiagnosisFragment", "timer start");
        } else {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;

                if (DEBUG) FileLogger.debug("DiagnosisFragment", "timer cancel");
            }
        }
    }
    /**
     * Reply to starting a throughput test. Any other status, or none (null), restarts the test for
     * the same node.
     * retryCount is reset per node, so the third failure (retryCount 3) marks the node as not
     * running and moves to the next one.
     */
    private void handleThroughputStatus(String result) {
        // The test was accepted or is already running on the device, so periodic result polling
        // for currentIndex begins.
        if ("OK".equals(result)||"ERROR_PROCESS_IS_RUNNING".equals(result)) {
            setThroughputPolling(true);
        }else if ("ERROR_NO_INTERNET".equals(result)) {
            // Records no internet and refreshes the display; currentIndex is not advanced and no
            // polling starts, so the run stops at this node.
            MeshHttpConnector.InternetSpeedResult res = new MeshHttpConnector.InternetSpeedResult("ERROR_NO_INTERNET", "", "", "", "", "ERROR_NO_INTERNET");
            AppState.setConnectParams(res);
            Message message = new Message();
            message.what = 1;
            refreshHandler.sendMessage(message);
        }

        else {
            retryCount++;
            Log.e("retrytime_run",""+retryCount);

            Log.e("runMThroughtTestResult","fail");
            // retryCount 3 is the third failed start on this node; the node is marked not running
            // and the walk moves on.
            if(retryCount>2){

                if(DEBUG) Log.d("Run",currentIndex+"/"+results.size());
                results.get(currentIndex).running = false;
                adapter.setItems(results);
                currentIndex++;

                runNextThroughputTest();

            }else {
                String childNodeMac = results.get(currentIndex).mac;
                String parentNodeMac = results.get(currentIndex).parentMac;

                if(DEBUG) Log.d("Run",currentIndex+"/"+results.size());
                startThroughputTest(childNodeMac, parentNodeMac);
            }

        }
    }
    /**
     * Position in results of the node being tested or read; only the throughput button sets it
     * back to 0, and the handlers advance it by one per finished node.
     */
    private int currentIndex = 0;
    /**
     * Counts result fetches for the current node; fetchThroughputResult and fetchNextResult
     * increment it before each request.
     */
    private int requestCount = 0;
    /**
     * A reply seen with requestCount above 4 ends the node. For a new test that is the reply to
     * the fifth fetch, about 13 + 4 × 5 = 33 s after polling starts.
     */
    private int maxRetries = 4;
    /**
     * Handles each polled result while a new test runs. Every branch that finishes a node stops
     * the timer, fills the node's fields, advances currentIndex and starts the next test. Branches
     * that wait leave the timer running for another fetch.
     */
    private void handleThroughputResult(String[] result) {
         // Late replies after the last node has finished are ignored.
         if (currentIndex >= results.size()) {
            return;
        }
        // Too many fetches without a final result: the node gets "--" speeds with "Mbps" units and
        // the run continues with the next node.
        if (requestCount > maxRetries) {
            requestCount = 0;
            setThroughputPolling(false);
            results.get(currentIndex).running = false;
            results.get(currentIndex).downloadSpeed = "--";
            results.get(currentIndex).downloadUnit = "Mbps";
            results.get(currentIndex).uploadSpeed = "--";
            results.get(currentIndex).uploadUnit = "Mbps";

            adapter.setItems(results);
            currentIndex++;
            runNextThroughputTest();
            return;
        }
        // Both statuses keep the timer running, so the next 5 s tick fetches again and
        // requestCount rises toward the limit.
        if (result != null && result[0].equals("ERROR_MESH_DISABLED")) {
            if (DEBUG) Log.d("DiagnosisFragment", result[0]);
        } else if (result != null && result[0].equals("ERROR_PROCESS_IS_RUNNING")) {
            if (DEBUG) Log.d("DiagnosisFragment", result[0]);
        }
        else {
            // A one-element reply is a bare status with no speed pair, so the node is finished
            // without numbers.
            if (result == null || result.length == 1) { // no result
                requestCount = 0;
                setThroughputPolling(false);
                results.get(currentIndex).running = false;
                results.get(currentIndex).downloadSpeed = "--";
                results.get(currentIndex).downloadUnit = "Mbps";
                results.get(currentIndex).uploadSpeed = "--";
                results.get(currentIndex).uploadUnit = "Mbps";

                adapter.setItems(results);
                currentIndex++;
                runNextThroughputTest();
                return;
            }
            setThroughputPolling(false);

            // result[0] is the send side and result[1] the receive side, each "value unit"
            // separated by a space; for example "95.2 Mbps" splits into ["95.2", "Mbps"]. Send
            // fills upload and receive fills download.
            String[] send_resultStrings = result[0].split(" ");
            String[] receive_resultStrings = result[1].split(" ");
            // A side without a space cannot be split into value and unit, so both speeds show
            // "--".
            if (send_resultStrings.length==1||receive_resultStrings.length==1) {
                if (DEBUG) Log.e("DiagnosisFragment", "crash crash crash");
                results.get(currentIndex).running = false;
                results.get(currentIndex).downloadSpeed = "--";
                results.get(currentIndex).downloadUnit = "Mbps";
                results.get(currentIndex).uploadSpeed = "--";
                results.get(currentIndex).uploadUnit = "Mbps";

            } else {
                results.get(currentIndex).running = false;
                results.get(currentIndex).downloadSpeed = receive_resultStrings[0];
                results.get(currentIndex).downloadUnit = receive_resultStrings[1];
                results.get(currentIndex).uploadSpeed = send_resultStrings[0];
                results.get(currentIndex).uploadUnit = send_resultStrings[1];
            }
            adapter.setItems(results);
            currentIndex++;
            runNextThroughputTest();
        }
    }
    /**
     * Reply to reading a node's stored throughput result without starting a new test; this is the
     * path taken on first load. Any status containing "ERROR", or none, marks the node "--" and
     * moves on to the next node.
     */
    private void handleThroughputResults(String[] result){
        // requestCount is reset only here, in the one-element branch, or by
        // setThroughputPolling(true), so on this path it can build up across nodes. currentIndex
        // is not advanced in this branch, so fetchNextThroughput reads the same node again with
        // the count back at 0.
        if (requestCount > maxRetries) {
            requestCount = 0;
            setThroughputPolling(false);
            results.get(currentIndex).running = false;
            results.get(currentIndex).downloadSpeed = "--";
            results.get(currentIndex).downloadUnit = "Mbps";
            results.get(currentIndex).uploadSpeed = "--";
            results.get(currentIndex).uploadUnit = "Mbps";

            adapter.setItems(results);
            fetchNextThroughput();
            return;
        }
        if(result == null || result[0].contains("ERROR")){
            setThroughputPolling(false);
            results.get(currentIndex).running = false;
            results.get(currentIndex).downloadSpeed = "--";
            results.get(currentIndex).downloadUnit = "Mbps";
            results.get(currentIndex).uploadSpeed = "--";
            results.get(currentIndex).uploadUnit = "Mbps";

            adapter.setItems(results);
            currentIndex++;

        }else {
            // A bare status with no speeds switches from reading to running a new test, starting
            // at this same node. handleThroughputStatus and handleThroughputResult then carry the
            // walk to the end, and the return skips fetchNextThroughput.
            if (result.length == 1) { // no result
                requestCount = 0;
                setThroughputPolling(false);
                results.get(currentIndex).running = false;
                results.get(currentIndex).downloadSpeed = "--";
                results.get(currentIndex).downloadUnit = "Mbps";
                results.get(currentIndex).uploadSpeed = "--";
                results.get(currentIndex).uploadUnit = "Mbps";

                adapter.setItems(results);
                runNextThroughputTest();
                return;
            }
            setThroughputPolling(false);

            // Same "value unit" split as in handleThroughputResult: send fills upload and receive
            // fills download.
            String[] send_resultStrings = result[0].split(" ");
            String[] receive_resultStrings = result[1].split(" ");
            if (send_resultStrings.length==1||receive_resultStrings.length==1) {
                results.get(currentIndex).running = false;
                results.get(currentIndex).downloadSpeed = "--";
                results.get(currentIndex).downloadUnit = "Mbps";
                results.get(currentIndex).uploadSpeed = "--";
                results.get(currentIndex).uploadUnit = "Mbps";

            } else {
                results.get(currentIndex).running = false;
                results.get(currentIndex).downloadSpeed = receive_resultStrings[0];
                results.get(currentIndex).downloadUnit = receive_resultStrings[1];
                results.get(currentIndex).uploadSpeed = send_resultStrings[0];
                results.get(currentIndex).uploadUnit = send_resultStrings[1];
            }
            adapter.setItems(results);
            currentIndex++;

        }
        // Reached after both the error branch and the success branch, which have already advanced
        // currentIndex, so the next node is read.
        fetchNextThroughput();
    }


    /**
     * Handles each internet result fetch; profileName carries the status. A null reply goes to
     * login and stops the poll timer. Final results are stored in AppState and shown through
     * refreshHandler.
     */
    private void handleInternetResult(MeshHttpConnector.InternetSpeedResult res) {
        if (res == null) {
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
            setThroughputPolling(false);
            return;
        }

        // Example: setPolling(true) sets idleCount to 0, the first tick comes at 25 s (count 1)
        // and later ticks every 3 s. Count 13 is reached at about 25 + 12 × 3 = 61 s, and that
        // reply gives up and reports no internet.
        if (res.profileName.equals("ERROR_PROCESS_IS_RUNNING")) { // fetch until OK/ERROR
            if (!polling)
                setPolling(true);
            else if(polling){

                // polling is cleared here, but the timer keeps running until showResults calls
                // setPolling(false).
                if(idleCount>12 ){
                    if (polling) {
                        if (DEBUG) FileLogger.debug("running?", "close");
                        polling = false;
                        setLoading(false);
                    }
                    MeshHttpConnector.InternetSpeedResult sres = new MeshHttpConnector.InternetSpeedResult("ERROR_NO_INTERNET", "", "", "", "", "ERROR_NO_INTERNET");
                    AppState.setConnectParams(sres);
                    Message message = new Message();
                    message.what = 1;
                    refreshHandler.sendMessage(message);

                }


            }
        } else if (res.profileName.equals("ERROR_NO_INTERNET")){ // nointernet
           if (polling) {
                if (DEBUG) FileLogger.debug("running?", "close");
                polling = false;
                setLoading(false);
            }
            // A fresh no-internet result is stored instead of res, so showResults sees exactly
            // "ERROR_NO_INTERNET" in profileName.
            MeshHttpConnector.InternetSpeedResult sres = new MeshHttpConnector.InternetSpeedResult("ERROR_NO_INTERNET", "", "", "", "", "ERROR_NO_INTERNET");
            AppState.setConnectParams(sres);
            Message message = new Message();
            message.what = 1;
            refreshHandler.sendMessage(message);
        } else if(res.profileName.equals("OK")){
            if (polling) {
                if (DEBUG) FileLogger.debug("running?", "close");
                polling = false;
                setLoading(false);
            }
            AppState.setConnectParams(res);
            Message message = new Message();
            message.what = 1;
            refreshHandler.sendMessage(message);
        }
        else {
            if (polling) {
                if (DEBUG) FileLogger.debug("running?", "close");
                polling = false;
                setLoading(false);
            }
            AppState.setConnectParams(res);
            Message message = new Message();
            message.what = 1;
            refreshHandler.sendMessage(message);
        }
    }
    /**
     * Internet handlers post what=1 here so that showResults runs as its own message. When the
     * fragment is gone or not resumed, only internet polling is stopped.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (fragment != null && resumed) {
                showResults();
            } else {
                setPolling(false);
            }
        }
    };
    /**
     * Set by handleNodeInfoStatus, and read by updateNodes to decide whether to show results right
     * away.
     */
    private boolean noInternet = false;
    /**
     * Set on each onResume; the first showResults after that reads stored throughput for every
     * node, and later calls only unlock the screen.
     */
    private boolean firstLoad = true;
    /**
     * Reads the result last stored in AppState rather than taking a parameter, so every path that
     * stores a result and posts to refreshHandler ends here. Each call rebuilds the chart data,
     * results and adapter from nodes.
     */
    public void showResults() {

        MeshHttpConnector.InternetSpeedResult res = AppState.getConnectParams();
        if (res == null) return;

        if (res.profileName.equals("ERROR_NO_INTERNET")) {
            refreshTimeText.setText(getResources().getString(R.string.speedtest_nointernet));
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("--");
            uploadUnitText.setText("--");
            if(HomeActivity.instance.menuEnabled)
                HomeActivity.instance.menuEnabled = false;
        } else if (!res.profileName.equals("ERROR") && !res.profileName.equals("")) {
            // The speed test result reuses connect-parameter fields: region holds the time,
            // password and ssid hold download and upload, and authMode and encryptionKey hold
            // their units.
            refreshTimeText.setText(getResources().getString(R.string.main_refresh_time) + " " + res.region);
            downloadText.setText(res.password);
            uploadText.setText(res.ssid);
            downloadUnitText.setText(res.authMode);
            uploadUnitText.setText(res.encryptionKey);
        } else {
            refreshTimeText.setText("");
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("--");
            uploadUnitText.setText("--");
            if(HomeActivity.instance.menuEnabled)
                HomeActivity.instance.menuEnabled = false;
        }

        // A result is on screen, so the internet poll timer is cancelled.
        setPolling(false);

        scrollView.setVisibility(View.VISIBLE);
        if (DEBUG) Log.e("DiagnosisFragment", "showing");
        // Injected at once for a page that has already loaded. The WebViewClient set below injects
        // again once vis.html finishes loading, with JSON rebuilt from nodes at that moment.
        String nodeJson = buildTopologyJson();
        chartView.loadUrl("javascript:reqListener("+nodeJson+")");

        chartView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                String nodeJson = buildTopologyJson();
                view.loadUrl("javascript:reqListener("+nodeJson+")");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(errorCode == 404){
                    String nodeJson = buildTopologyJson();
                    view.loadUrl("javascript:reqListener("+nodeJson+")");
                }
            }

        });
        // First load marks every row as loading and reads stored results from currentIndex onward.
        // Later calls only release the loading lock.
        if (firstLoad) {
            firstLoad = false;
            adapter.showAllLoading();
            fetchNextThroughput();
        } else
            setLoading(false);
    }

    /**
     * Called once from storeNodes and then on every poll tick. The lock is taken only when not
     * polling, so repeated ticks do not lock again. idleCount rises on every call, including the
     * first one before polling starts.
     */
    private void fetchInternetResult() {
        if (!polling) setLoading(true);
        idleCount++;
        if(!MeshHttpConnector.GetMeshInternetSpeedTestResult(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, "", mainHandler, MSG_INTERNET_RESULT))
        {
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
            setThroughputPolling(false);
        }
    }
    /**
     * Latest node list from the connector, in reply order; buildTopologyJson reads it and each
     * node reply replaces it.
     */
    private ArrayList<MeshHttpConnector.MeshNodeInfo> nodes = new ArrayList<>();
    /**
     * Reply to the node request made in onCreateView. On success it empties nodes, asks for the
     * stored internet result, and refills nodes in reply order. The internet reply then leads to
     * showResults, which draws these nodes. A null reply shows the network error dialog and leaves
     * nodes unchanged.
     */
    private void storeNodes(MeshHttpConnector.MeshNodeInfo[] result) {
        if (result == null) {
            NetworkHelper.showNetworkErrorDialog(HomeActivity.instance);
            return;
        }
        nodes.clear();
        fetchInternetResult();
        if(result.length > 0 && result[0].id.equals("OK")){

        }

        for (int i = 0; i < result.length; i++) {
            nodes.add(result[i]);


        }

    }
    /**
     * Reply to the node request made after starting a speed test. It replaces nodes the same way
     * as storeNodes but fetches no internet result. In the no-internet case it shows results
     * itself, because no poll will.
     */
    private void updateNodes(MeshHttpConnector.MeshNodeInfo[] result) {
        if (result == null) {
            NetworkHelper.showNetworkErrorDialog(HomeActivity.instance);
            return;
        }
        nodes.clear();
        if(result.length > 0 && result[0].id.equals("OK")){

        }

        for (int i = 0; i < result.length; i++) {
            nodes.add(result[i]);

        }
        if(noInternet){
            showResults();
        }
    }
    /**
     * The page is blanked and the WebView detached from its parent before destroy(). resumed is
     * cleared so connector replies and refresh messages that arrive later no longer touch views.
     */
    @Override
    public void onDestroy() {
        if (chartView != null) {
            chartView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            chartView.clearHistory();

            ((ViewGroup) chartView.getParent()).removeView(chartView);
            chartView.destroy();
            chartView = null;
        }

        clearPendingMessages();
        resumed = false;
        // Stops the shared timer and drops any ticks already posted by either poll task, so no
        // fetch starts after destroy.
        setPolling(false);
        pollHandler.removeMessages(1);
        throughputHandler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // HomeActivity.instance is set here and used by the rest of this class.
        HomeActivity.instance = (HomeActivity) getActivity();
        fragment = this;

    }

    /**
     * Starts a new test on the node at currentIndex, skipping nodes without a parent, and ends the
     * walk by releasing the loading lock once currentIndex reaches results.size(). The status
     * handlers call it again after they advance currentIndex.
     */
    private void runNextThroughputTest() {

        if(DEBUG)Log.d("DiagnosisFragment",currentIndex+" "+results.size());
        if (currentIndex >= results.size()) {
            setLoading(false);

            if(DEBUG)Log.d("DiagnosisFragment","finish");
            return;
        } else {

            // An empty parentMac means the node had no uplink tag in buildTopologyJson, so there
            // is no pair to test. Recursion skips it and uses one stack frame per skipped node.
            if(results.get(currentIndex).parentMac.isEmpty()){
                if(DEBUG)Log.d("DiagnosisFragment",results.get(currentIndex).parentMac);
                currentIndex++;
                runNextThroughputTest();
                return;
            }
        }
        String childNodeMac = results.get(currentIndex).mac;
        String parentNodeMac = results.get(currentIndex).parentMac;

        if(DEBUG) Log.d("Run",currentIndex+"/"+results.size());
        results.get(currentIndex).running = true;
        adapter.setItems(results);
        // The retry budget is per node, so each node gets three start attempts.
        retryCount=0;
        startThroughputTest(childNodeMac, parentNodeMac);
    }
    /**
     * Same walk as runNextThroughputTest, but it reads each node's stored result with
     * fetchNextResult instead of starting a test, and it leaves retryCount alone.
     */
    private void fetchNextThroughput() {
        if(DEBUG)Log.d("DiagnosisFragment",currentIndex+" "+results.size());
        if (currentIndex >= results.size()) {
            setLoading(false);

            if(DEBUG)Log.d("DiagnosisFragment","finish");
            return;
        } else {

            if(results.get(currentIndex).parentMac.isEmpty()){
                if(DEBUG)Log.d("DiagnosisFragment",results.get(currentIndex).parentMac);
                currentIndex++;
                fetchNextThroughput();
                return;
            }
        }

        String childNodeMac = results.get(currentIndex).mac;
        if(DEBUG) Log.d("Get",currentIndex+"/"+results.size());
        results.get(currentIndex).running = true;
        adapter.setItems(results);
        fetchNextResult(childNodeMac);
    }

    /**
     * Takes the loading lock before the request; handleThroughputStatus answers with
     * MSG_THROUGHPUT_RUN.
     */
    private void startThroughputTest(String childNodeMac, String parentNodeMac) {
        setLoading(true);
        if(!MeshHttpConnector.RunMeshThroughputTest(AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, childNodeMac, parentNodeMac, mainHandler, MSG_THROUGHPUT_RUN))
        {
            if(DEBUG) Log.e("runMeshThrou...","login");
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
            setThroughputPolling(false);
        }

    }

    /**
     * Called by each throughput poll tick; the reply goes to handleThroughputResult.
     */
    private void fetchThroughputResult(String mac) {
        requestCount++;
        if(DEBUG) Log.d("Get",currentIndex+"/"+results.size());
        if(!MeshHttpConnector.getMeshThroughputTestResult(AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, mac, mainHandler, MSG_THROUGHPUT_LIST))
        {
            if(DEBUG) Log.e("getMeshThrou...","login");
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
            setThroughputPolling(false);
        }

    }

    /**
     * Sends the same request as fetchThroughputResult, but the reply code routes it to
     * handleThroughputResults, the read-only path.
     */
    private void fetchNextResult(String childNodeMac) {
        requestCount++;
        if(DEBUG) Log.d("Get",currentIndex+"/"+results.size());
        if(!MeshHttpConnector.getMeshThroughputTestResult(AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, childNodeMac, mainHandler, MSG_THROUGHPUT_RESULT))
        {
            if(DEBUG) Log.e("getMeshThrou...","login");
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
            ActivityCompat.finishAfterTransition(getActivity());
            setThroughputPolling(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_fragment, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Shows the intro fragment over flContent and adds it to the back stack, so Back returns
        // to this screen.
        if (id == R.id.action_info) {
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.flContent, DiagnosisIntroFragment.newInstance())
                    .addToBackStack("DiagnosisFragment")
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up before any request is sent, because every reply handler writes to
        // them.
        View rootView = inflater.inflate(R.layout.activity_diagnosis, container, false);
        fragment = this;

        chartView = (TouchWebView) rootView.findViewById(R.id.mesh_chart);
        coordinator = (CoordinatorLayout) rootView.findViewById(R.id.coordinator);
        refreshTimeText = (TextView) rootView.findViewById(R.id.text_refreshtime);
        downloadText = (TextView) rootView.findViewById(R.id.text_download);
        uploadText = (TextView) rootView.findViewById(R.id.text_upload);
        downloadUnitText = (TextView) rootView.findViewById(R.id.text_downloadunit);
        uploadUnitText = (TextView) rootView.findViewById(R.id.text_uploadunit);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        throughputList = (RecyclerView) rootView.findViewById(R.id.throughput_listview);
        speedTestButton = (Button) rootView.findViewById(R.id.btn_speedtest);
        speedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runInternetSpeedTest();
            }
        });
        throughputButton = (Button) rootView.findViewById(R.id.btn_throughtput);
        throughputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the run from the first node of the current results; rows show loading
                // until each node finishes.
                currentIndex = 0;
                adapter.showAllLoading();

                // Posted to the view's queue so the scroll runs after this click handler returns.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                runNextThroughputTest();

            }
        });

        chartView.getSettings().setJavaScriptEnabled(true);
        // Exposes DiagnosisJsBridge to the page's JavaScript as the global object named
        // DiagnosisFragment.
        chartView.addJavascriptInterface(new DiagnosisJsBridge(HomeActivity.instance), "DiagnosisFragment");
        chartView.loadUrl("file:///android_asset/vis.html");

        // Its reply, MSG_NODE_INFO, goes to storeNodes and starts the whole load chain.
        if(!connector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, mainHandler, MSG_NODE_INFO))
            if (DEBUG) {
                Log.d("DiagnosisFragment", "Login fail");
            }

        HomeActivity.instance.setBusy(true);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        resumed = true;
        firstLoad = true;
        HomeActivity.instance.setTitleRes(R.string.diagnosis_title);
    }


    /**
     * Methods callable from vis.html; WebView invokes JavascriptInterface methods on a background
     * thread, not the UI thread.
     */
    public class DiagnosisJsBridge {

        Context ctx;

        DiagnosisJsBridge(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void nodeClicked(String id) {
            if (DEBUG) Log.d("DiagnosisFragment", "Node clicked: " + id);
        }

        @JavascriptInterface
        public void edgeClicked(String nodes) {
            StringTokenizer token = new StringTokenizer(nodes, ",");
            String parent = token.nextToken();
            String child = token.nextToken();
        }

    }

    /**
     * Turns nodes into the chart's {"nodes", "edges"} JSON and, as a side effect, rebuilds results
     * and a fresh adapter for the throughput list. The server node goes to level 1 below the
     * internet root. Other nodes get levels from their parent links. Nodes whose chain has no
     * uplink are dropped from both the chart and the list.
     */
    private String buildTopologyJson() {
        JSONObject rootObj = new JSONObject();
        JSONArray nodeArray = new JSONArray();
        JSONArray edgeArray = new JSONArray();
        String serverLabel = "";
        String serverMac = "";
        try {
            // nodeArray[0] and edgeArray[0] are the internet root, and node i of nodes sits at
            // index i + 1 in both arrays. The level and detach passes rely on this pairing.
            JSONObject internetNode = new JSONObject();
            internetNode.put("id", "internet");
            internetNode.put("label", "");
            internetNode.put("level", 0);
            internetNode.put("image", "icn_diagnosis_main globe.png");
            internetNode.put("shape", "image");
            nodeArray.put(internetNode);

            JSONObject rootEdge = new JSONObject();
            rootEdge.put("from", "internet");
            rootEdge.put("to", "");
            rootEdge.put("color", "#000000");

            edgeArray.put(rootEdge);
            // Only non-server nodes are added to results, so the list has one row per non-server
            // node that survives the filtering below.
            results.clear();
            String serverId = "";
            for (int i = 0; i < nodes.size(); i++) {

                JSONObject node = new JSONObject();
                node.put("id", nodes.get(i).gateway.toUpperCase());
                node.put("label", nodes.get(i).name + formatVersion(nodes.get(i).label));
                node.put("next", nodes.get(i).tag.toUpperCase());
                JSONObject font = new JSONObject();
                font.put("background", "white");
                node.put("font", font);
                // The server node has no "next" link; its edge points to internet further down.
                if (nodes.get(i).type.equals("server")) {
                    node.remove("next");
                    node.put("image", "icn_diagnosis_main_master.png");
                    if (nodes.get(i).note.toLowerCase().equals(NetworkHelper.modelEmr5000.toLowerCase())||
                            nodes.get(i).note.toLowerCase().equals(NetworkHelper.modelEsr530.toLowerCase())||
                            nodes.get(i).note.toLowerCase().equals(NetworkHelper.modelEsr580.toLowerCase()))
                        node.put("image", "icn_diagnosis_main_emr5000_master.png");
                    node.put("shape","image");
                    node.put("level", 1);
                    serverId = nodes.get(i).gateway.toUpperCase();
                    serverLabel = nodes.get(i).name + formatVersion(nodes.get(i).label);
                    // The server's note value, not its gateway, is what reaches the adapter as
                    // serverMac.
                    serverMac = nodes.get(i).note;
                } else {
                    // The note field holds the model name, compared without regard to case;
                    // unknown models use the default image.
                    String model = nodes.get(i).note;
                    if(model.toLowerCase().equals(NetworkHelper.modelEmr3000.toLowerCase())){
                        node.put("image", "icn_diagnosis_main_mode.png");
                    }else if(model.toLowerCase().equals(NetworkHelper.modelEmr5000.toLowerCase())||
                            model.toLowerCase().equals(NetworkHelper.modelEsr530.toLowerCase())||
                            model.toLowerCase().equals(NetworkHelper.modelEsr580.toLowerCase())){
                        node.put("image", "icn_diagnosis_main_emr5000.png");
                    }else if(model.toLowerCase().equals(NetworkHelper.modelEmd1.toLowerCase())||
                            model.toLowerCase().equals(NetworkHelper.modelEmd11.toLowerCase())){
                        node.put("image", "icn_diagnosis_main_emd1.png");
                    }else if(model.toLowerCase().equals(NetworkHelper.modelEws1025cam.toLowerCase())){
                        node.put("image", "icn_diagnosis_main_cam.png");
                    }else if(model.toLowerCase().equals(NetworkHelper.modelEmd2.toLowerCase())){
                        node.put("image", "icn_diagnosis_main_emd2.png");
                    }else {
                        node.put("image", "icn_diagnosis_main_mode.png");
                    }


                    node.put("shape","image");
                    // The node colour is derived from x, while the edge colour below is derived
                    // from count.
                    node.put("color", getStatusText(nodes.get(i).note, nodes.get(i).x));
                    node.put("level", -1);

                    // Argument order: label gets id, subtitle gets name plus version, mac gets the
                    // upper-cased gateway, signal gets count and model gets note. parentMac is ""
                    // for a node without a tag, and "-1" otherwise, which becomes serverId at the
                    // end.
                    results.add(new NodeResult(false, nodes.get(i).id, nodes.get(i).name + formatVersion(nodes.get(i).label), nodes.get(i).gateway.toUpperCase(), "", nodes.get(i).tag.equals("")?"":"-1", "--", "--", "Mbps", "Mbps", nodes.get(i).count, nodes.get(i).note));
                }

                nodeArray.put(node);

                JSONObject edge = new JSONObject();
                edge.put("color", getStatusText(nodes.get(i).note, nodes.get(i).count));

                edge.put("to", nodes.get(i).tag.toUpperCase());

                edge.put("from", nodes.get(i).gateway.toUpperCase());

                // Server nodes, and nodes whose mac is "server" with no tag, link to internet in
                // grey. A "server"-mac node with count above 99 gets a dark solid edge, and any
                // other edge is dashed.
                if (nodes.get(i).type.equals("server") || (nodes.get(i).mac.equals("server")&&nodes.get(i).tag.isEmpty())) {
                    edge.put("to", "internet");
                    edge.put("color", "#626262");
                } else if (nodes.get(i).mac.equals("server")&&nodes.get(i).count>99) {
                    edge.put("color", "#353333");
                } else {
                    edge.put("dashes", "[5, 5]");
                }

                edgeArray.put(edge);
            }


            // assign tree levels by following each node's parent link
            boolean calculated = false;
            int depth = 0;
            int maxLevel = 0;
            // Each pass gives a node at level -1 the level of its parent plus one. Example: server
            // at 1, A linked to the server becomes 2, and B linked to A becomes 3, in the same
            // pass if A comes first or in the next pass otherwise. maxLevel ends at 3.
            while (!calculated) {
                calculated = true;
                for (int i = 0; i < nodeArray.length(); i++) {
                    int passedLevel = nodeArray.getJSONObject(i).getInt("level");
                    if (!edgeArray.getJSONObject(i).getString("to").equals("") && passedLevel == -1) {
                        for (int j = 0; j < nodeArray.length(); j++) {
                            String nextId = edgeArray.getJSONObject(i).getString("to");
                            String outputId = nodeArray.getJSONObject(j).getString("id");
                            // Ids are compared from index 3 on, so ids that differ only in their
                            // first three characters count as the same node.
                            if (nextId.substring(3).equals(outputId.substring(3))) {
                                // Parent not placed yet; this node waits for a later pass.
                                if (nodeArray.getJSONObject(j).getInt("level") == -1)
                                    break;

                                nodeArray.getJSONObject(i).put("level", nodeArray.getJSONObject(j).getInt("level") + 1);
                                if (maxLevel < nodeArray.getJSONObject(j).getInt("level") + 1)
                                    maxLevel = nodeArray.getJSONObject(j).getInt("level") + 1;
                            }
                        }
                        // Set for every node that was still -1 when checked, even one placed in
                        // this pass, so the loop always runs one more pass to confirm.
                        calculated = false;
                    }
                }

                // depth caps the loop at 11 passes, so a cycle in parent links cannot loop
                // forever.
                if (++depth > 10)
                    calculated = true;
            }

            // Nodes with no uplink, and any node still unplaced after the cap, go one level below
            // the deepest placed node.
            for (int i = 0; i < nodeArray.length(); i++) {
                if (edgeArray.getJSONObject(i).getString("to").equals("") && nodeArray.getJSONObject(i).getInt("level") == -1) {
                    nodeArray.getJSONObject(i).put("level", maxLevel + 1);
                }
            }

            for (int i = 0; i < nodeArray.length(); i++) {
                if (nodeArray.getJSONObject(i).getInt("level") == -1) {
                    nodeArray.getJSONObject(i).put("level", maxLevel + 1);
                }
            }

            // detach nodes whose parent has no uplink, then keep only linked nodes
            ArrayList<NodeResult> newResults = new ArrayList<>();
            JSONArray newNodeArray = new JSONArray();
            JSONArray newEdgeArray = new JSONArray();
            // j is not used inside; the pass runs nodeArray.length() times so that detachment
            // spreads down a chain by one link per pass.
            for (int j = 0; j < nodeArray.length(); j++) {

                for (int i = 2; i < nodeArray.length(); i++) {
                    // k starts at 1 so the root edge, whose "to" is empty, never detaches the
                    // nodes that link to internet.
                    for (int k = 1; k < nodeArray.length(); k++) {
                        String nextId = edgeArray.getJSONObject(i).getString("to");
                        String outputId = edgeArray.getJSONObject(k).getString("from");
                        if (nextId.equals("") || !nextId.substring(3).equals(outputId.substring(3)))
                            continue;

                        if (edgeArray.getJSONObject(k).getString("to").equals(""))
                            edgeArray.getJSONObject(i).put("to", "");
                    }
                }
            }

            // The internet root is kept unconditionally; its edge is removed again after
            // filtering.
            newNodeArray.put(nodeArray.getJSONObject(0));
            newEdgeArray.put(edgeArray.getJSONObject(0));

            for (int i = 1; i < nodeArray.length(); i++) {
                if (!edgeArray.getJSONObject(i).getString("to").equals("")) {
                    newNodeArray.put(nodeArray.getJSONObject(i));
                    newEdgeArray.put(edgeArray.getJSONObject(i));
                }
            }
            // Keeps results whose mac matches a kept edge's "from", ignoring the first three
            // characters, in the order of results.
            for (int i = 0; i < results.size(); i++) {
                for (int j = 0; j < newEdgeArray.length(); j++) {

                    if (results.get(i).mac.substring(3).equals(newEdgeArray.getJSONObject(j).getString("from").substring(3))) {
                        newResults.add(results.get(i));
                    }

                }
            }
            results = newResults;
            nodeArray = newNodeArray;

            edgeArray = newEdgeArray;
            // The root edge only held the array pairing, so the chart receives edges between real
            // nodes and to internet only.
            edgeArray.remove(0);

            rootObj.put("nodes", nodeArray);
            rootObj.put("edges", edgeArray);
            for(int i =0;i<results.size();i++){
                results.get(i).serverLabel = serverLabel;
                // Nodes that had an uplink tag are all paired with the server for throughput
                // tests, whatever their actual parent.
                if(results.get(i).parentMac.equals("-1"))
                results.get(i).parentMac=serverId;
            }

            if (DEBUG) Log.d("DiagnosisFragment", rootObj.toString(2));
        } catch (JSONException ex) {
            if (DEBUG) Log.e("DiagnosisFragment", "Parsing error", ex);
        }

        // A new adapter, layout manager and divider decoration are set on the list on every call,
        // even when parsing failed partway.
        adapter = new DiagnosisListAdapter(getActivity(), serverMac, results);
        throughputList.setAdapter(adapter);

        throughputList.setLayoutManager(new LinearLayoutManager(getActivity()));

        throughputList.addItemDecoration(new ListDividerDecoration(getActivity(), 0, 1, getResources().getColor(R.color.cool_grey)));

        // If a JSONException was thrown before the arrays were stored, the page receives an object
        // without nodes or edges.
        return rootObj.toString();
    }

    /**
     * Maps NetworkHelper's signal level to a chart colour: 0 is purple, 1 is teal, and any other
     * level is orange.
     */
    private String getStatusText(String note, int signal) {
        int type = NetworkHelper.getSignalLevel(note, signal);

        String text = NetworkHelper.colorOrange;
        if (type == 0)
            text = NetworkHelper.colorPurple;
        if (type == 1)
            text = NetworkHelper.colorTeal;

        return text;
    }

    /**
     * One throughput row; the handlers mutate the fields in place, and running controls the row's
     * in-progress state.
     */
    public static class NodeResult implements Serializable {
        public boolean running;
        public String label;
        public String subtitle;
        public String mac;
        public String serverLabel;
        public String parentMac;
        public String downloadSpeed;
        public String uploadSpeed;
        public String downloadUnit;
        public String uploadUnit;
        public int signal;
        public String model;

        public NodeResult(boolean running, String label, String subtitle, String mac, String serverLabel, String parentMac,
                String downloadSpeed, String uploadSpeed, String downloadUnit, String uploadUnit, int signal, String model) {
            this.running = running;
            this.label = label;
            this.subtitle = subtitle;
            this.mac = mac;
            this.serverLabel = serverLabel;
            this.parentMac = parentMac;
            this.downloadSpeed = downloadSpeed;
            this.uploadSpeed = uploadSpeed;
            this.downloadUnit = downloadUnit;
            this.uploadUnit = uploadUnit;
            this.signal = signal;
            this.model = model;
        }
    }

    /**
     * Locks the screen while a request runs: buttons are disabled and dimmed to 0.5 alpha, and the
     * host activity is marked busy. Passing false restores full alpha and re-enables them.
     */
    public void setLoading(boolean loading) {
        if (DEBUG) Log.e("loading lock:", loading + "");
        coordinator.setEnabled(loading ? false : true);
        coordinator.setClickable(loading ? false : true);
        coordinator.setFocusable(loading ? false : true);

        throughputButton.setEnabled(loading ? false : true);
        speedTestButton.setEnabled(loading ? false : true);

        float alpha = loading ? 0.5f : 1f;
        throughputButton.setAlpha(alpha);
        speedTestButton.setAlpha(alpha);

        HomeActivity.instance.setBusy(loading);
    }

    /**
     * "2.1.0.1234" has four parts and becomes "\n (v2.1.0)"; "2.1" becomes "\n (v2.1)". An empty
     * string, or one with no dot, becomes "". The leading newline puts the version on its own line
     * in chart labels.
     */
    public String formatVersion(String ver) {
        if (!ver.isEmpty() && ver.contains(".")) {
            String[] splitted = ver.split("\\.");
            if (splitted.length > 3)
                ver = " (v" + splitted[0] + "." + splitted[1] + "." + splitted[2] + ")";
            else
                ver = " (v" + ver + ")";
            ver = "\n" + ver;
        } else
            ver = "";
        return ver;
    }
}
