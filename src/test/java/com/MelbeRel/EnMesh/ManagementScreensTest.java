/*
 * Drives HomeActivity's dashboard, diagnosis, Wi-Fi, node and iBeacon screens under Robolectric
 * against the router that RouterRule serves, checking both what each screen shows and which
 * commands reach the router. Each test starts from login(), which resets RouterState counters and
 * static app flags, logs in through MeshHttpConnector and builds HomeActivity; close() then
 * releases connections and destroys it. The helpers build on each other: open() and bedroom()
 * first wait for dashboard(), which waits through shown() for the fragment and then for the node
 * list to fill. Changes to RouterState made inside @Test methods are done under synchronized (s).
 */
package com.MelbeRel.EnMesh;

import static com.MelbeRel.EnMesh.ClientsScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;
import connect.MeshHttpConnector;
import stubs.router.RouterRule;
import stubs.router.RouterState;

/** The dashboard, diagnosis, Wi-Fi, node and iBeacon screens in HomeActivity against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManagementScreensTest {
    /**
     * MAC address of the node named Bedroom; nodeDetailRenamesTheNode checks that the node screen
     * shows exactly this text.
     */
    static final String BEDROOM = "8E:DC:96:00:00:02";

    @Rule public final RouterRule router = new RouterRule();
    /**
     * Shared router state for the current test, taken from the rule in login() and read or changed
     * by the tests.
     */
    private RouterState s;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void login() {
        s = router.state();
        // Poll counters are zeroed so a value left by an earlier test cannot make this test's
        // speed or trace polls behave differently.
        s.testPolls = 0;
        s.speedPolls = 0; // the router keeps the result of an earlier speed test
        // Static flags on the login, home and dashboard classes survive between tests in one JVM,
        // so they are reset here to first-launch values.
        Activity_Login.loginInProgress = false;
        HomeActivity.firstLaunch = true;
        HomeFragment.initialLoad = true;
        NetworkHelper.skipChecks = false;
        AppState.clearConnectParams();
        // One-element array lets the anonymous Handler hand its result out of the callback; it
        // stays null until a message arrives.
        final Object[] reply = new Object[1];
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // A null payload is stored as an empty string, so any reply, even one with no
                // object, ends the wait below.
                reply[0] = m.obj == null ? "" : m.obj;
            }
        };
        // Login must succeed at the HTTP level before the screens are built, because HomeActivity
        // starts loading router data as soon as it is set up.
        assertTrue(MeshHttpConnector.login(RuntimeEnvironment.getApplication(), null, router.router.host,
                router.router.httpsPort, s.adminUser, s.adminPassword, h, 1, true));
        // Waits up to 20000 ms for the handler to be called, so the test does not build the
        // activity before the login reply is in.
        RouterRule.await(() -> reply[0] != null, 20000);
        // Records the session in AppState so the home screens use this host, these credentials and
        // the mesh id and key.
        AppState.setLoginInfo(router.router.host, s.adminUser, s.adminPassword, s.meshId, s.meshKey, true);
        // setup() takes the activity through create, start and resume, so its first fragment is
        // attached before any helper looks for it.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    /** Ends the activity, so the screens' static state (instances, cached Wi-Fi data) goes with it. */
    @After
    public void close() {
        MeshHttpConnector.releaseAll();
        // Order matters: the controller must go through pause and stop before destroy, as Android
        // would.
        controller.pause().stop().destroy();
    }

    /**
     * Waits up to 10000 ms until the content frame holds a fragment of the wanted class, then
     * returns it cast; fragment changes are asynchronous, so reading the frame at once could
     * return the previous screen.
     */
    static <T extends Fragment> T shown(HomeActivity home, Class<T> type) {
        RouterRule.await(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.flContent)), 10000);
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }

    /** Opens a drawer entry once the dashboard has loaded, as a person would. */
    private <T extends Fragment> T open(int menuId, Class<T> type) {
        dashboard();
        // Calls the activity's navigation handler directly with the menu item, instead of opening
        // the drawer and clicking it.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(menuId));
        return shown(home, type);
    }

    /**
     * Reads the displayed text of a TextView (or subclass such as EditText) in the fragment's view
     * by id.
     */
    static String shows(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The dashboard once its load chain has listed the nodes. */
    private HomeFragment dashboard() {
        HomeFragment f = shown(home, HomeFragment.class);
        RecyclerView nodes = f.getView().findViewById(R.id.recyclerView_node_maps);
        // The node list is expected to hold one row fewer than s.history has entries, for example
        // three rows for four entries; until then the load chain is still running.
        RouterRule.await(() -> nodes.getAdapter().getItemCount() == s.history.size() - 1, 20000);
        return f;
    }

    /** Taps a view that shows text under root (or its nearest clickable parent). */
    private static void tap(View root, String label) {
        // Waits for the label to appear, since list rows are filled after network replies.
        RouterRule.await(() -> text(root, label) != null, 20000);
        View v = text(root, label);
        // Climbs from the text view to the first clickable ancestor, because rows often take the
        // click on their container rather than on the label itself.
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void dashboardListsNodesRunsSpeedTestAndShowsHelp() {
        HomeFragment f = dashboard();
        // The device count shown matches the node list size derived in dashboard(), the history
        // size minus one.
        assertEquals(String.valueOf(s.history.size() - 1), shows(f, R.id.textview_device_count));
        assertEquals(s.main().location, shows(f, R.id.text_nodeMap_master_name));
        assertNotNull(text(f.getView(), "Kitchen"));

        synchronized (s) {
            // Halving the line speed makes the new speed-test result differ from the earlier one,
            // so the download field changing proves the new test ran.
            s.ispDownMbps /= 2; // a slower line than at the earlier test
        }
        f.getView().findViewById(R.id.btn_layout_speed).performClick();
        // Confirms the button click sent RunMeshInternetSpeedTest to the router.
        router.held(() -> s.commands.contains("RunMeshInternetSpeedTest"));
        String download = speedResult("DownloadThroughput");
        // Waits up to 40000 ms for the dashboard to poll and display the new download figure.
        RouterRule.await(() -> download.equals(shows(f, R.id.text_download)), 40000);

        // The info menu item must open the help screen, which shown() waits for.
        shadowOf(home).clickMenuItem(R.id.action_info);
        shown(home, HomeInfoFragment.class);
    }

    /** A field of the speed-test result that the router has given or is about to give. */
    private String speedResult(String key) {
        // Waits until the router state holds a speed result; the field is then read under the lock
        // so the object does not change mid-read.
        router.held(() -> s.speedResult != null);
        synchronized (s) {
            return s.speedResult.get(key).getAsString();
        }
    }

    @Test
    public void chosenSpeedTestServerIsUsed() {
        HomeFragment f = dashboard();
        View row = f.getView().findViewById(R.id.cl_server);
        String sponsor = speedResult("Sponsor");
        // The server row must be enabled and show the current sponsor before it is clicked, or the
        // click could be ignored or start the list too early.
        RouterRule.await(() -> row.isEnabled() && sponsor.equals(shows(f, R.id.tv_sponsor)), 20000);
        row.performClick();
        // The row starts the server list for a result; the captured intent is used to build that
        // activity here, since Robolectric does not launch it.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        SponsorListActivity list = Robolectric.buildActivity(SponsorListActivity.class, request.intent).setup().get();
        RecyclerView servers = list.findViewById(R.id.rv);
        RouterRule.await(() -> servers.getAdapter().getItemCount() > 0, 20000);
        // RecyclerView only creates view holders after measure and layout, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        servers.measure(0, 0);
        servers.layout(0, 0, 1000, 2000);
        View first = servers.findViewHolderForAdapterPosition(0).itemView;
        // Picking the first server must finish the list activity with a result intent carrying
        // PARAM_URL.
        first.performClick();
        assertTrue(list.isFinishing());
        String url = shadowOf(list).getResultIntent().getStringExtra("PARAM_URL");
        // Finds the router's server entry whose name is shown on the picked row and checks that
        // its URL is the one returned.
        synchronized (s) {
            for (com.google.gson.JsonObject server : s.speedServers)
                if (text(first, server.get("Name").getAsString()) != null)
                    assertEquals(server.get("URL").getAsString(), url);
        }
        // Hands the result back to HomeActivity as the system would, which should make the app
        // send the chosen URL to the router.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        router.held(() -> url.equals(s.speedUrl));
    }

    @Test
    public void diagnosisDrawsTopologyAndMeasuresThroughput() {
        DiagnosisFragment f = open(R.id.menu_diagnosis, DiagnosisFragment.class);
        android.webkit.WebView chart = f.getView().findViewById(R.id.mesh_chart);
        // String.valueOf turns a null last URL into "null", so the check stays false instead of
        // throwing until the chart is loaded through the reqListener call.
        RouterRule.await(() -> String.valueOf(shadowOf(chart).getLastLoadedUrl()).startsWith("javascript:reqListener("), 20000);
        assertTrue(shadowOf(chart).getLastLoadedUrl().contains("Kitchen"));
        // The diagnosis screen shows the stored speed result at once, without running a new test.
        assertEquals(speedResult("DownloadThroughput"), shows(f, R.id.text_download));
        assertEquals(speedResult("UploadThroughput"), shows(f, R.id.text_upload));

        // Throughput is measured per child node, every node but the main one, so with three nodes
        // two result queries and two test runs are expected.
        int children = s.nodes.size() - 1;
        // The screen's initial load queries each child's last throughput result before the run
        // button is used.
        router.held(() -> Collections.frequency(s.commands, "GetMeshThroughputTestResult") == children);
        View run = f.getView().findViewById(R.id.btn_throughtput);
        RouterRule.await(run::isEnabled, 20000);
        run.performClick();
        router.held(() -> Collections.frequency(s.commands, "RunMeshThroughputTest") == children);
        RecyclerView rates = f.getView().findViewById(R.id.throughput_listview);
        // Done once the button is enabled again and at least one row shows a rate in Mbps.
        RouterRule.await(() -> run.isEnabled() && text(rates, "Mbps") != null, 40000);
    }

    @Test
    public void diagnosisThroughputMovesOnFromANodeWithNoResult() {
        DiagnosisFragment f = open(R.id.menu_diagnosis, DiagnosisFragment.class);
        int children = s.nodes.size() - 1;
        router.held(() -> Collections.frequency(s.commands, "GetMeshThroughputTestResult") == children);
        View run = f.getView().findViewById(R.id.btn_throughtput);
        RouterRule.await(run::isEnabled, 20000);
        run.performClick();
        router.held(() -> s.commands.contains("RunMeshThroughputTest"));
        synchronized (s) {
            // Per its note, this makes the first node's test end with no result; the run must
            // still go on to the other nodes.
            s.throughputPolls = -1; // the first node's test ends with no result
        }
        // Up to 60000 ms, as the failed node may hold the run until it is given up on.
        RouterRule.await(run::isEnabled, 60000);
        synchronized (s) {
            // One RunMeshThroughputTest per child node shows the run did not stop at the node
            // without a result.
            assertEquals(children, Collections.frequency(s.commands, "RunMeshThroughputTest"));
        }
    }

    @Test
    public void diagnosisSpeedTestGivesUpWhenTheRouterNeverFinishes() {
        DiagnosisFragment f = open(R.id.menu_diagnosis, DiagnosisFragment.class);
        View speed = f.getView().findViewById(R.id.btn_speedtest);
        RouterRule.await(speed::isEnabled, 20000);
        synchronized (s) {
            // Keeps the router reporting the test as running for far more polls than the screen
            // will make, so it has to give up.
            s.testPolls = 1000; // the router keeps reporting the test as running
        }
        speed.performClick();
        router.held(() -> s.commands.contains("RunMeshInternetSpeedTest"));
        // The button is enabled again only once the screen has stopped waiting; 90000 ms allows
        // for its whole polling period.
        RouterRule.await(speed::isEnabled, 90000);
        // The give-up message is the no-internet text in the refresh-time field.
        assertEquals(f.getString(R.string.speedtest_nointernet), shows(f, R.id.text_refreshtime));
        int polls;
        synchronized (s) {
            polls = Collections.frequency(s.commands, "GetMeshInternetSpeedTestResult");
        }
        // Counts the result polls, waits 4 seconds and counts again; an unchanged count shows
        // polling ended with the give-up rather than carrying on in the background.
        long later = System.currentTimeMillis() + 4000;
        RouterRule.await(() -> System.currentTimeMillis() > later, 10000);
        synchronized (s) {
            assertEquals(polls, Collections.frequency(s.commands, "GetMeshInternetSpeedTestResult"));
        }
        assertTrue(speed.isEnabled());
    }

    @Test
    public void wifiSettingsSaveSsidAndShareThem() {
        NetworkSettingsFragment f = open(R.id.menu_wifi, NetworkSettingsFragment.class);
        EditText name = f.getView().findViewById(R.id.edit_wifi_name);
        // Waits until the loaded SSID is in the field and the save button is enabled, so the test
        // edits loaded values rather than empty ones.
        RouterRule.await(() -> name.getText().toString().equals(s.wifi("WifiSsid"))
                && f.getView().findViewById(R.id.btn_save).isEnabled(), 20000);
        shadowOf(home).clickMenuItem(R.id.action_share);
        // Share starts a chooser intent; the actual send intent is wrapped in its EXTRA_INTENT,
        // and its text must include the SSID.
        Intent shared = shadowOf(home).getNextStartedActivity();
        Intent send = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(s.wifi("WifiSsid")));

        name.setText("NewNet");
        f.getView().findViewById(R.id.btn_save).performClick();
        // Saving must reach the router, changing its stored SSID to the new name.
        router.held(() -> "NewNet".equals(s.wifi("WifiSsid")));
        // The test ends once the home screen shows the fragment tagged
        // FirmwareUpdateNotifyDialogFragment after the save.
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null, 10000);
    }

    @Test
    public void invalidWifiKeyIsRefused() {
        NetworkSettingsFragment f = open(R.id.menu_wifi, NetworkSettingsFragment.class);
        EditText name = f.getView().findViewById(R.id.edit_wifi_name);
        RouterRule.await(() -> name.getText().toString().equals(s.wifi("WifiSsid"))
                && f.getView().findViewById(R.id.btn_save).isEnabled(), 20000);
        ((EditText) f.getView().findViewById(R.id.edit_wifi_pw)).setText("short");
        // A five-character key is refused: a dialog must appear and no SetWifiInfo command may be
        // sent.
        f.getView().findViewById(R.id.btn_save).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        synchronized (s) {
            assertTrue(!s.commands.contains("SetWifiInfo"));
        }
    }

    @Test
    public void advancedWifiSettingsSaveTheChannel() {
        NetworkSettingsFragment f = open(R.id.menu_wifi, NetworkSettingsFragment.class);
        EditText name = f.getView().findViewById(R.id.edit_wifi_name);
        RouterRule.await(() -> name.getText().toString().equals(s.wifi("WifiSsid"))
                && f.getView().findViewById(R.id.btn_save).isEnabled(), 20000);
        // Opens the advanced screen from the Wi-Fi screen and then the 2.4 GHz channel picker
        // dialog.
        f.getView().findViewById(R.id.text_wifi_adv).performClick();
        NetworkAdvancedSettingsFragment adv = shown(home, NetworkAdvancedSettingsFragment.class);
        adv.getView().findViewById(R.id.rl_content1).performClick();
        android.widget.ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_list);
        int six = 0;
        // Finds the first choice whose string form contains "=6}", the entry the test expects to
        // give channel 6, as the next check confirms.
        while (!choices.getAdapter().getItem(six).toString().contains("=6}"))
            six++;
        // Clicks the list item as if tapped, with position and id both set to the found index.
        choices.performItemClick(null, six, six);
        RouterRule.await(() -> "6".equals(shows(adv, R.id.text_wifi_channel_value24g)), 5000);
        adv.getView().findViewById(R.id.bottom_bar).findViewById(R.id.btn_save).performClick();
        // The save button inside bottom_bar must send channel 6 to the router.
        router.held(() -> "6".equals(s.wifi("Wifi24gChannel")));
    }

    /** The node screen for Bedroom, opened from its row on the dashboard. */
    private DeviceRangeFragment bedroom() {
        // Opens the node screen by tapping the Bedroom row in the dashboard's node list, then
        // waits until its editable title holds the name.
        tap(dashboard().getView().findViewById(R.id.recyclerView_node_maps), "Bedroom");
        DeviceRangeFragment f = shown(home, DeviceRangeFragment.class);
        EditText name = f.getView().findViewById(R.id.text_content_title);
        RouterRule.await(() -> name.getText().toString().equals("Bedroom"), 20000);
        return f;
    }

    @Test
    public void nodeDetailRenamesTheNode() {
        DeviceRangeFragment f = bedroom();
        assertEquals(BEDROOM, shows(f, R.id.text_mac));
        ((EditText) f.getView().findViewById(R.id.text_content_title)).setText("Study");
        f.getView().findViewById(R.id.btn_save).performClick();
        // Renaming must update the node's location on the router and then show the new name in the
        // room tabs.
        router.held(() -> "Study".equals(s.node(BEDROOM).location));
        RouterRule.await(() -> text(f.getView().findViewById(R.id.tabLayout_rooms), "Study") != null, 20000);
    }

    @Test
    public void nodeSettingsSwitchLedAndRestart() {
        bedroom().getView().findViewById(R.id.btn_setting).performClick();
        Fragment f = shown(home, DeviceSettingsFragment2.class);
        boolean led;
        synchronized (s) {
            // The LED state is read before the click so the check can demand that the router's
            // value flipped, whichever way it started.
            led = s.node(BEDROOM).ledOn;
        }
        RouterRule.await(() -> f.getView().findViewById(R.id.switch_led).isEnabled(), 20000);
        f.getView().findViewById(R.id.switch_led).performClick();
        router.held(() -> s.node(BEDROOM).ledOn != led);

        long boot;
        synchronized (s) {
            // A restart is detected by the node's boot time changing on the router, after the
            // confirmation dialog is accepted.
            boot = s.node(BEDROOM).bootTime;
        }
        RouterRule.await(() -> f.getView().findViewById(R.id.btn_restart).isEnabled(), 20000);
        f.getView().findViewById(R.id.btn_restart).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        router.held(() -> s.node(BEDROOM).bootTime != boot);
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null, 10000);
    }

    @Test
    public void olderRoutersNodeSettingsOfferRestartForAnOnlineNode() {
        synchronized (s) {
            // Together with the model set below, an older firmware makes the app open the older
            // DeviceSettingsFragment instead of DeviceSettingsFragment2.
            s.node(BEDROOM).fw = "1.2.0.1"; // older than the firmware the newer node screen needs
            s.node(BEDROOM).usb = "100"; // USB sharing on
        }
        String model = AppConfig.routerModel;
        // The model is static app state, so it is saved first and restored in finally, keeping
        // later tests on the default model even if this one fails.
        AppConfig.routerModel = NetworkHelper.modelEmr3000; // as a login to the older router sets it
        try {
            bedroom().getView().findViewById(R.id.btn_setting).performClick();
            Fragment f = shown(home, DeviceSettingsFragment.class);
            assertEquals(View.VISIBLE, f.getView().findViewById(R.id.btn_restart).getVisibility());
            android.widget.CompoundButton usb = f.getView().findViewById(R.id.switch_samba);
            // The USB sharing switch must become checked from the node's reported value.
            RouterRule.await(usb::isChecked, 20000);
        } finally {
            AppConfig.routerModel = model;
        }
    }

    @Test
    public void offlineNodeSettingsKeepItsControlsOff() {
        synchronized (s) {
            // The node stays in the router's history, so the dashboard still lists it, but it is
            // no longer among the online nodes.
            s.nodes.remove(s.node(BEDROOM)); // known to the router, but not on the mesh now
        }
        bedroom().getView().findViewById(R.id.btn_setting).performClick();
        Fragment f = shown(home, DeviceSettingsFragment2.class);
        // For an offline node the speed control stays disabled, yet delete still works and sends
        // DeleteMeshDevice.
        assertFalse(f.getView().findViewById(R.id.btn_layout_speed).isEnabled());
        f.getView().findViewById(R.id.btn_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        router.held(() -> s.commands.contains("DeleteMeshDevice"));
        RouterRule.await(() -> f.getView().findViewById(R.id.btn_delete).isEnabled(), 20000);
        // Even after delete finishes and its button is enabled again, the LED switch stays
        // disabled for the offline node.
        assertFalse(f.getView().findViewById(R.id.switch_led).isEnabled());
    }

    @Test
    public void devicesTileSettingsDeleteTheNode() {
        // Reaches the node settings through the devices tile and its room tabs instead of the node
        // map.
        dashboard().getView().findViewById(R.id.main_device).performClick();
        DevicesFragment list = shown(home, DevicesFragment.class);
        tap(list.getView().findViewById(R.id.tabLayout_rooms), "Kitchen");
        RouterRule.await(() -> "Kitchen".equals(((TextView) list.getView().findViewById(R.id.text_content_title)).getText().toString()), 20000);
        list.getView().findViewById(R.id.btn_setting).performClick();
        Fragment f = shown(home, DevicesSettingsFragment.class);
        RouterRule.await(() -> f.getView().findViewById(R.id.btn_delete).isEnabled(), 20000);
        f.getView().findViewById(R.id.btn_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The router must no longer know the node with the MAC the test expects for Kitchen.
        router.held(() -> s.node("8E:DC:96:00:00:03") == null);
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null, 20000);
    }

    @Test
    public void traceRouteListsTheHopsToTheMainRouter() {
        DeviceRangeFragment room = bedroom();
        synchronized (s) {
            // The first poll finds the trace still running, so the screen must poll again before
            // it can list the hops.
            s.testPolls = 1; // the first poll finds the trace still running
        }
        room.getView().findViewById(R.id.btn_map).performClick();
        TraceRouteFragment f = shown(home, TraceRouteFragment.class);
        // The trace must start from the Bedroom node; the list is then expected to show the main
        // router's name, Living Room.
        router.held(() -> BEDROOM.equals(s.traceSrc));
        RouterRule.await(() -> text(f.getView().findViewById(R.id.list_routes), "Living Room") != null, 20000);
        assertFalse(home.isFinishing()); // still in the management screens, not sent to login
    }

    @Test
    public void iBeaconIsEditedAndSaved() {
        IBeaconListFragment list = open(R.id.menu_ibeacon, IBeaconListFragment.class);
        tap(list.getView().findViewById(R.id.list_devices), "Bedroom");
        IBeaconSettingsFragment f = shown(home, IBeaconSettingsFragment.class);
        ((EditText) f.getView().findViewById(R.id.et_major)).setText("7");
        ((EditText) f.getView().findViewById(R.id.et_text)).setText("hello");
        f.getView().findViewById(R.id.btn_setting).performClick();
        // Both the major value and the text must reach the router, and the screen must return to
        // the iBeacon list.
        router.held(() -> s.node(BEDROOM).beaconMajor == 7 && "hello".equals(s.node(BEDROOM).beaconText));
        shown(home, IBeaconListFragment.class);
    }
}
