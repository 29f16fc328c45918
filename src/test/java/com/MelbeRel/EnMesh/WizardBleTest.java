/*
 * Drives the Bluetooth LE setup wizard end to end under Robolectric. Each test sets fields on a
 * MeshNode and calls attach, then steps through the wizard screens with WizardHost, waiting for
 * each activity with at and acting on its views. The shared toWanCheck helper goes from the login
 * screen's wizard entry through scan, connect, naming and country choice to step 8, where the flow
 * branches on what the node reports. Assertions then read back what the node recorded (applied WAN
 * type, role, settings map) and the login that NetworkHelper saved. tearDown undoes the system
 * property WizardHost sets and the default time zone that one test changes.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.Melberel.EnMesh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.NetworkHelper;
import java.util.TimeZone;

import stubs.node.MeshNode;

/** The setup wizard over Bluetooth LE, against the stand-in mesh node (stubs/router/stubs/node). */
@RunWith(RobolectricTestRunner.class)
public class WizardBleTest {
    /**
     * Each test sets this node's fields before it calls attach.
     */
    private final MeshNode node = new MeshNode();
    /**
     * The constructor sets a JVM-wide property, grants permissions and resets static app flags, so
     * a new host per test starts from the same state.
     */
    private final WizardHost host = new WizardHost();

    @After
    public void tearDown() {
        // WizardHost's constructor sets this property for the whole JVM, so clearing it keeps it
        // from carrying into later test classes.
        System.clearProperty("robolectric.bindRealServices");
        // Passing null makes TimeZone fall back to the system default, which undoes the Tokyo zone
        // set in setsUpNewRouterOverBle.
        TimeZone.setDefault(null);
    }

    @Test
    public void setsUpNewRouterOverBle() {
        // The node's ISP reports PPPoE, and the test types these same credentials on the manual
        // screen, so PPPOE_USER can be checked at the end.
        node.ispType = "PPPoE";
        node.ispUser = "isp-user";
        node.ispPassword = "isp-pass";
        // A UTC+9 zone gives the TIME_ZONE setting asserted at the end a known expected value.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        node.attach();
        // Hallway goes in as the custom location, and the LOCATION setting must equal it at the
        // end.
        toWanCheck("Hallway");
        // DHCP (factory) gets no Internet from this line: step 8 fails, manual setup writes PPPoE over GATT
        host.at(Activity_Walkthrough_step_8_fail.class, 20000).findViewById(R.id.btn_manualsetup).performClick();
        Activity manual = host.at(Activity_Walkthrough_step_8_manual_setup.class);
        // The test waits up to 10 s of looper time for Finish to be enabled before it types, and
        // pump keeps handling system work during the wait.
        host.run(() -> manual.findViewById(R.id.btn_finish).isEnabled(), 10000);
        host.type(manual, R.id.editText_username, "isp-user");
        host.type(manual, R.id.editText_Password, "isp-pass");
        host.click(R.id.btn_finish);
        // After Finish the test expects the country screen again, within 60 s, and only then
        // checks which WAN type the node applied.
        host.at(Activity_Walkthrough_step_7_countrycode.class, 60000);
        assertEquals("PPPoE", node.wanApplied);
        host.click(R.id.btn_next);
        // Step 8 success is awaited before the role is checked, because the node takes the master
        // role along the way.
        host.at(Activity_Walkthrough_step_8_success.class, 30000);
        assertEquals("master", node.role);
        host.click(R.id.btn_next);
        Activity login = host.at(Activity_Walkthrough_step_9_loginpw.class);
        host.type(login, R.id.edit_username, "owner");
        host.type(login, R.id.editText_Password, "owner-pw-1");
        host.click(R.id.btn_next);
        // the node's own Wi-Fi name and key, read over GATT (the key in two 21-byte reads)
        Activity wifi = host.at(Activity_Walkthrough_step_10_wifiinfo.class);
        // The name and key fill in from GATT reads that finish later, so the test waits for the
        // password field to be enabled before reading either field.
        host.run(() -> wifi.findViewById(R.id.editText_Password).isEnabled(), 10000);
        assertEquals("EnMesh-3F2A", host.text(wifi, R.id.editText_Name));
        assertEquals("k7Pq2Xw9mB4tR8sV3nL6yH1c", host.text(wifi, R.id.editText_Password));
        host.click(R.id.btn_next);
        Activity review = host.at(Activity_Walkthrough_step_11_finalcheck.class);
        // Editing the SSID on the review screen replaces the node's own name, so the node ends
        // with HomeNet but keeps the key that was read.
        host.click(R.id.btn_edit);
        host.type(review, R.id.editText_ssid, "HomeNet");
        host.click(R.id.btn_check);
        host.at(Activity_Walkthrough_step_12_reloading.class);
        // Reloading up to the finish screen is given up to 70 s of looper time.
        host.at(Activity_Walkthrough_step_13_finish.class, 70000);

        assertTrue(node.configured);
        assertEquals("Hallway", node.settings.get(MeshNode.LOCATION));
        assertEquals("392", node.settings.get(MeshNode.COUNTRY));
        assertEquals("isp-user", node.settings.get(MeshNode.PPPOE_USER));
        assertEquals("HomeNet", node.settings.get(MeshNode.WLAN_SSID));
        assertEquals("k7Pq2Xw9mB4tR8sV3nL6yH1c", node.settings.get(MeshNode.WLAN_PASSWORD));
        assertEquals("owner", node.settings.get(MeshNode.LOGIN_USER));
        assertEquals("owner-pw-1", node.settings.get(MeshNode.LOGIN_PASSWORD));
        assertEquals("34", node.settings.get(MeshNode.TIME_ZONE)); // "UTC+09:00 Japan, Korea" in raw/timezone.json
        // the login kept for the new router: its mesh ID and UID as the node answered them
        String[] saved = NetworkHelper.loadLoginInfo(RuntimeEnvironment.getApplication());
        assertEquals(node.settings.get(MeshNode.MESH_ID), saved[0]);
        assertEquals(node.uid, saved[5]);
        assertEquals("owner", saved[4]);
    }

    @Test
    public void manualSetupSendsL2tpWhenTheNodeHasNoPptp() {
        // The node has no PPTP and its ISP type is L2TP; the test picks L2TP by hand and checks
        // that the node applied L2TP.
        node.pptp = false;
        node.ispType = "L2TP";
        node.attach();
        toWanCheck("Hallway");
        host.at(Activity_Walkthrough_step_8_fail.class, 20000).findViewById(R.id.btn_manualsetup).performClick();
        Activity manual = host.at(Activity_Walkthrough_step_8_manual_setup.class);
        host.run(() -> manual.findViewById(R.id.btn_finish).isEnabled(), 10000);
        // Clicking the spinner opens a dialog list, and the next line clicks a row of that dialog
        // directly.
        host.click(R.id.spnType);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3); // L2TP, after Static, PPPoE, DHCP
        // Lets the selection take effect so the L2TP fields are shown before the test types into
        // them.
        host.idle();
        assertEquals(View.VISIBLE, manual.findViewById(R.id.l2tp_layout).getVisibility());
        host.type(manual, R.id.editText_l2tp_username, "isp-user");
        host.type(manual, R.id.editText_l2tp_password, "isp-pass");
        host.type(manual, R.id.editText_l2tp_gateway, "vpn.example.com");
        host.click(R.id.btn_finish);
        host.at(Activity_Walkthrough_step_7_countrycode.class, 60000);
        assertEquals("L2TP", node.wanApplied);
    }

    @Test
    public void wanPortWithoutCableShowsTheWanPortScreen() {
        // With no WAN cable the check at step 8 goes to the WAN-port screen instead of the
        // Internet check.
        node.wanCable = false;
        node.attach();
        toWanCheck("Hallway");
        host.at(Activity_Walkthrough_step_8_checktwenport_fail.class);
        assertEquals("", node.role);   // the setup stopped before the mesh role
    }

    @Test
    public void scanFindingNothingShowsTheConnectError() {
        // An unpowered node is never found, so the scan ends on the connect-error screen within 20
        // s.
        node.powered = false;
        node.attach();
        host.openWizard(R.id.btn_blue);
        host.at(Activity_Walkthrough_step_5_ble_connect_error.class, 20000);
    }

    @Test
    public void olderEntryFindsAndConnectsTheNode() {
        node.attach();
        // The test starts at the older steps-1-to-4 screen directly instead of going through the
        // login screen's pager.
        host.launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Walkthrough_step_1to4.class));
        // Three Next taps go through the pages of steps 1 to 4 and reach the scan list.
        for (int step = 1; step <= 3; step++)
            host.click(R.id.btn_next);
        Activity list = host.at(Activity_Walkthrough_step_5_ble_list.class, 20000);
        ListView devices = list.findViewById(R.id.list_devices);
        // The list has exactly one entry, the attached node.
        assertEquals(1, devices.getCount());
        host.tap(devices, 0);
        host.at(Activity_Walkthrough_step_6_nameit.class, 5000);
        assertTrue(node.connected);
    }

    // ---- the flow up to step 8's WAN-port check

    /** Login screen's wizard entry, BLE path, scan, connect, name (custom), country (Japan), step 8. */
    private void toWanCheck(String location) {
        // Starts from the login screen and takes the BLE path.
        host.openWizard(R.id.btn_blue);
        Activity list = host.at(Activity_Walkthrough_step_5_ble_list.class, 20000);
        host.tap(list.findViewById(R.id.list_devices), 0);
        Activity name = host.at(Activity_Walkthrough_step_6_nameit.class, 5000);
        // Choosing the custom location makes the text field below the name; in this layout that
        // field's id is editText_Password.
        host.click(R.id.custom_location);
        host.type(name, R.id.editText_Password, location);
        host.click(R.id.btn_next);
        Activity country = host.at(Activity_Walkthrough_step_7_countrycode.class);
        RecyclerView countries = country.findViewById(R.id.recyclerView);
        // RecyclerView lays out its rows later, so the test waits for at least three children
        // before it clicks the third.
        host.run(() -> countries.getChildCount() > 2, 5000);
        countries.getChildAt(2).performClick();   // domain 2: Australia, New Zealand, Japan, ...
        host.click(R.id.btn_next);
        // Waits with at's default of 3 s.
        host.at(Activity_Walkthrough_step_8.class);
    }

}
