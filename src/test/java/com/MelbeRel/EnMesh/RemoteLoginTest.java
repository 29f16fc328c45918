/*
 * Tests remote login from Activity_Login with the remote box checked, filling the UID field with
 * either a UID or a host address. remoteLogin() builds the screen, fills UID, account and password
 * from the router's state and clicks login; each test then checks whether HomeActivity was started
 * and whether the router received a Login command. release() drops MeshHttpConnector connections
 * after each test.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Melberel.EnMesh.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import connect.MeshHttpConnector;
import stubs.router.RouterRule;

/** Remote login from Activity_Login, by UID through the tunnel stand-in or by a dotted host. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoginTest {
    @Rule public final RouterRule router = new RouterRule();

    @After
    public void release() {
        MeshHttpConnector.releaseAll();
    }

    private Activity_Login remoteLogin(String uid) {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        login.remoteCheckBox.setChecked(true);
        login.uidField.setText(uid);
        login.accountField.setText(router.state().adminUser);
        login.passwordField.setText(router.state().adminPassword);
        login.loginButton.performClick();
        return login;
    }

    @Test
    public void loginByUidReachesHomeThroughTheTunnel() {
        // The router is given this UID, so the same UID typed into the field can be resolved
        // through the tunnel.
        router.setUid("Qx7Mesh");
        Activity_Login login = remoteLogin("Qx7Mesh");
        // Up to 60000 ms for the next started activity, which must be the home screen.
        assertTrue(ShellTest.awaitNext(login, 60000) instanceof HomeActivity);
        assertTrue(router.received("Login"));
    }

    @Test
    public void illFormedUidIsRefused() {
        // A UID with a dash is refused before any request: the UID error message is shown, loading
        // stays false and the router sees no Login.
        Activity_Login login = remoteLogin("Qx7-M");
        assertEquals(ShellTest.text(R.string.uid_error_message), ShellTest.dialogMessage());
        assertFalse(login.loading);
        assertFalse(router.received("Login"));
    }

    @Test
    public void loginByDottedHostConnectsDirectly() {
        System.clearProperty("udptunnel.router"); // no tunnel reaches the router: only the address does
        // The router's host address goes into the UID field in place of a UID.
        Activity_Login login = remoteLogin(router.router.host);
        assertTrue(ShellTest.awaitNext(login, 60000) instanceof HomeActivity);
        assertTrue(router.received("Login"));
    }
}
