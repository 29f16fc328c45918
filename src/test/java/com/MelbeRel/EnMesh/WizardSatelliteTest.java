/*
 * Adds a satellite over Bluetooth LE from a logged-in session. The RouterRule's state is set up as
 * the main router, the MeshNode is made to see that router's mesh, and WizardHost logs in and
 * opens Bedroom's settings, which lead to the wizard pager. The test picks the node, the Bedroom
 * name and a country, waits for the finish screen and checks what the node stored. tearDown clears
 * the host's system property and releases MeshHttpConnector's connections.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.Melberel.EnMesh.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import connect.MeshHttpConnector;
import stubs.node.MeshNode;
import stubs.router.RouterRule;
import stubs.router.RouterState;

/** A satellite added over Bluetooth LE from the node screen of a logged-in router. */
@RunWith(RobolectricTestRunner.class)
public class WizardSatelliteTest {
    @Rule public final RouterRule router = new RouterRule();
    private final MeshNode node = new MeshNode();
    private final WizardHost host = new WizardHost();

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        MeshHttpConnector.releaseAll();
    }

    @Test
    public void addsSatelliteOverBle() {
        // The changes are made while holding the state's monitor, so code that synchronizes on it
        // sees them together.
        RouterState s = router.state();
        synchronized (s) {   // a router whose firmware predates easy setup: nodes are added over BLE
            s.main().model = "EMR3000";
            s.main().fw = "1.0.10";
            s.wifi.addProperty("Wifi5gChannel", "149");   // the mesh backhaul's channel
        }
        node.wanCable = false;   // a satellite has no Internet line of its own
        // The node sees the router's mesh ID and key, which it is expected to store at the end.
        node.meshInRange = s.meshId;
        node.meshInRangePassword = s.meshKey;
        node.attach();

        // The host logs in with the router's admin credentials without remembering them, and this
        // sets realMsPerStep to 100 for the HTTP phase.
        host.bedroomSettings(s.adminUser, s.adminPassword, false);
        Activity pager = host.at(Activity_Walkthrough_step_1_pager.class, 30000);
        // Drops back to 2 ms per step once the wizard's BLE phase begins.
        host.realMsPerStep = 2;

        pager.findViewById(R.id.next_layout).performClick();
        Activity list = host.at(Activity_Walkthrough_step_5_ble_list.class, 20000);
        host.tap(list.findViewById(R.id.list_devices), 0);
        host.at(Activity_Walkthrough_step_6_nameit.class, 5000);
        // Picks the preset Bedroom name, whose string resource the LOCATION setting must equal.
        host.click(R.id.checkBox_bedroom);
        host.click(R.id.btn_next);
        Activity country = host.at(Activity_Walkthrough_step_7_countrycode.class);
        RecyclerView countries = country.findViewById(R.id.recyclerView);
        host.run(() -> countries.getChildCount() > 2, 5000);
        countries.getChildAt(2).performClick();
        host.click(R.id.btn_next);
        // Joining the mesh is given up to 120 s of looper time.
        host.at(Activity_Walkthrough_step_13_finish.class, 120000);

        assertTrue(node.joinedAt >= 0);
        assertEquals(s.meshId, node.settings.get(MeshNode.MESH_ID));
        assertEquals(s.meshKey, node.settings.get(MeshNode.MESH_PASSWORD));
        assertEquals("392", node.settings.get(MeshNode.COUNTRY));
        // Matches the Wifi5gChannel set on the router above.
        assertEquals("149", node.settings.get(MeshNode.MESH_CHANNEL));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wizard_step6_nameit_bedroom),
                node.settings.get(MeshNode.LOCATION));
    }
}
