package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

/** Issue 8, job 2: a satellite added over Bluetooth LE from the node screen of a logged-in router. */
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
        RouterState s = router.state();
        synchronized (s) {   // a router whose firmware predates easy setup: nodes are added over BLE
            s.main().model = "EMR3000";
            s.main().fw = "1.0.10";
        }
        node.wanCable = false;   // a satellite has no Internet line of its own
        node.meshInRange = s.meshId;
        node.meshInRangePassword = s.meshKey;
        node.attach();

        host.realMsPerStep = 100;
        Activity_Login login = (Activity_Login) host.launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        login.accountField.setText(s.adminUser);
        login.passwordField.setText(s.adminPassword);
        login.loginButton.performClick();
        HomeActivity home = host.at(HomeActivity.class, 30000);
        RecyclerView nodes = home.findViewById(R.id.recyclerView_node_maps);
        host.run(() -> nodes != null && nodes.getAdapter() != null && nodes.getAdapter().getItemCount() > 0, 30000);
        tapText(nodes, "Bedroom");
        host.run(() -> fragment(home) instanceof DeviceRangeFragment, 10000);
        TextView title = fragment(home).getView().findViewById(R.id.text_content_title);
        host.run(() -> title.getText().toString().equals("Bedroom"), 30000);   // the node screen has loaded
        host.run(() -> { shadowOf(home).clickMenuItem(R.id.action_setting); return true; }, 0);
        Activity pager = host.at(Activity_Walkthrough_step_1_pager.class, 30000);
        host.realMsPerStep = 2;

        pager.findViewById(R.id.next_layout).performClick();
        Activity list = host.at(Activity_Walkthrough_step_5_ble_list.class, 20000);
        host.tap(list.findViewById(R.id.list_devices), 0);
        host.at(Activity_Walkthrough_step_6_nameit.class, 5000);
        host.click(R.id.checkBox_bedroom);
        host.click(R.id.btn_next);
        Activity country = host.at(Activity_Walkthrough_step_7_countrycode.class);
        RecyclerView countries = country.findViewById(R.id.recyclerView);
        host.run(() -> countries.getChildCount() > 2, 5000);
        countries.getChildAt(2).performClick();
        host.click(R.id.btn_next);
        host.at(Activity_Walkthrough_step_13_finish.class, 120000);

        assertTrue(node.joinedAt >= 0);
        assertEquals(s.meshId, node.settings.get(MeshNode.MESH_ID));
        assertEquals(s.meshKey, node.settings.get(MeshNode.MESH_PASSWORD));
        assertEquals("392", node.settings.get(MeshNode.COUNTRY));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wizard_step6_nameit_bedroom),
                node.settings.get(MeshNode.LOCATION));
    }

    private static Fragment fragment(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private void tapText(View root, String label) {
        View[] v = new View[1];
        host.run(() -> (v[0] = find(root, label)) != null, 20000);
        while (!v[0].isClickable())
            v[0] = (View) v[0].getParent();
        v[0].performClick();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), label);
                if (f != null)
                    return f;
            }
        return null;
    }
}
