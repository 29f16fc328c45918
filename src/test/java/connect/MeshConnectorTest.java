/*
 * Runs MeshHttpConnector jobs against the RouterRule router after a login through LoginProcess.
 * Results arrive two ways. Login statuses come through the LoginCallback into statuses. Job
 * results come as Message.obj on a main-looper Handler into results. Both helpers wait with
 * RouterRule.await until their list is non-empty. Every test logs in first, so the later calls run
 * with a router token. release() frees the connector after each test.
 */
package connect;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.common.AppConfig;
import app.common.AppState;
import com.MelbeRel.EnMesh.Activity_Login;
import stubs.router.RouterRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The connector's jobs against the router stand-in, started from discovery as the app does. */
@RunWith(RobolectricTestRunner.class)
public class MeshConnectorTest {
    @Rule
    public final RouterRule router = new RouterRule();

    /**
     * statuses is filled only by onResult and results only by handleMessage. login() and await()
     * read the first entry of each.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only msg.obj is kept and the request number passed to each call is not checked, so
            // results are matched purely by arrival order.
            results.add(msg.obj);
        }
    };

    @After
    public void release() {
        // JUnit runs this after every test, even a failing one, so connector state does not carry
        // over to the next test.
        MeshHttpConnector.releaseAll();
    }

    private String login(String password) {
        // The login screen (whose flag the Login parser reads) is loaded on the main thread, as in the app.
        Activity_Login.loginInProgress = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppState.remember = false;
        LoginProcess login = new LoginProcess();
        login.listener = new LoginProcess.LoginCallback() {
            @Override
            public void onResult(String status) {
                statuses.add(status);
            }

            @Override
            public void onToken(String address) {
            }
        };
        login.start(activity, router.state().adminUser, password, "", 0, false);
        // Waits up to 60 s. Only the first status is returned, which is why each test logs in at
        // most once.
        RouterRule.await(() -> !statuses.isEmpty(), 60000);
        return statuses.get(0);
    }

    private Object await() {
        RouterRule.await(() -> !results.isEmpty(), 30000);
        // remove(0) makes consecutive await() calls hand back results one at a time, in the order
        // they arrived.
        return results.remove(0);
    }

    @Test
    public void logsInThroughDiscovery() {
        assertEquals("ok", login(router.state().adminPassword));
        // A successful login leaves exactly one token in the router state, and a refused one
        // leaves none.
        assertEquals(1, router.state().tokens.size());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals("pw error", login(router.state().adminPassword + "x"));
        assertTrue(router.state().tokens.isEmpty());
    }

    @Test
    public void setWifiInfoIsReadBack() {
        login(router.state().adminPassword);
        String user = router.state().adminUser, password = router.state().adminPassword;
        // Only the SSID "NewNet", the 10-character key and channel "6" are read back below. The
        // other arguments are left empty or at -1.
        assertTrue(MeshHttpConnector.SetWifiInfo("", AppConfig.controlPort, user, password, "NewNet", "newpass123",
                0, "Guest", "guestpass1", "HT20", "6", "psk2+ccmp", "none", "-1", "", "", "", "-1", "", "", "",
                -1, -1, "", "", "", "", handler, 1));
        assertEquals(Boolean.TRUE, await());
        assertTrue(MeshHttpConnector.GetWifiInfo("", AppConfig.controlPort, user, password, handler, 2));
        // The response fields are read as this connector fills them: bssid carries the SSID that
        // was set, macAddress the key, and gateway the channel value.
        MeshHttpConnector.WifiInfoResponse info = (MeshHttpConnector.WifiInfoResponse) await();
        assertEquals("NewNet", info.bssid);
        assertEquals("newpass123", info.macAddress);
        assertEquals(6, MeshHttpConnector.getChannel(info.gateway));
    }

    @Test
    public void logoutEndsTheSession() {
        login(router.state().adminPassword);
        assertTrue(MeshHttpConnector.Logout("", AppConfig.controlPort, handler, 3));
        assertEquals(Boolean.TRUE, await());
        // Logout removes the session's token, so the router holds no tokens afterward.
        assertTrue(router.state().tokens.isEmpty());
    }
}
