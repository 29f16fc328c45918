/*
 * Runs the setup wizard for a factory router over its setup Wi-Fi, the mobile data error screen,
 * easy setup of more nodes, the connection test and the six-digit code refusal, against the router
 * that RouterRule serves. A WizardHost runs the activities and the looper: host.run repeats a step
 * until a condition holds, and realMsPerStep sets how much real time each step takes. at() calls
 * radio() on every step, so the phone joins any Wi-Fi network the app enables and the app receives
 * the broadcast about it. Each test changes RouterState inside synchronized (s) before driving the
 * screens, and held() waits until the router's state shows the app's requests took effect.
 * tearDown puts back the time zone, camera image and regular domain the tests change.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.TimeZone;

import app.common.AppState;
import connect.MeshHttpConnector;
import stubs.router.RouterRule;
import stubs.router.RouterState;

/** Setup of a new router over its setup Wi-Fi (QR code or six-digit code), and easy setup of more nodes. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    @Rule public final RouterRule router = new RouterRule();
    /**
     * Created per test instance, so each test starts with no activities running.
     */
    private final WizardHost host = new WizardHost();
    /**
     * The JVM's time zone property as it was before this test; setsUpNewRouterOverItsSetupWifi
     * changes it.
     */
    private final String zone = System.getProperty("user.timezone");
    /**
     * Read when the test instance is created, before any test changes it, and put back in
     * tearDown.
     */
    private final int domain = AppState.getRegularDomain();   // step 5 keeps the router's regular domain there

    @After
    public void tearDown() {
        // A property that was absent is removed again instead of being set to null, which
        // setProperty does not accept.
        if (zone == null)
            System.clearProperty("user.timezone");
        else
            System.setProperty("user.timezone", zone);
        // Makes the JVM read its default zone again from the restored property.
        TimeZone.setDefault(null);
        // Sets the camera image back to null, so the next test does not scan this test's QR code.
        CaptureActivity.showToCamera(null);
        AppState.setRegularDomain(domain);
        MeshHttpConnector.releaseAll();
    }

    /** Login screen's wizard entry, Wi-Fi (orange) path, code entry, scanner screen. */
    private Activity openScanner() {
        // Without the camera permission the scanner screen is not reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.openWizard(R.id.btn_orange);
        host.at(Activity_Walkthrough_step_4_qrcode.class);
        host.click(R.id.btn_next);
        return host.at(Activity_Walkthrough_step_4_qrcodescanner.class);
    }

    /** False while the phone keeps its traffic off the joined Wi-Fi (the system never reports it connected). */
    private boolean wifiUsable = true;

    /** The phone's Wi-Fi radio (a device): joins the network the app last enabled and tells the app. */
    private void radio() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        // The SSID with its quotes removed; null when the app has enabled no network yet.
        String ssid = enabled == null ? null : shadowOf(wifi).getWifiConfiguration(enabled.first).SSID.replace("\"", "");
        // Nothing to do when no network was enabled or the phone already sits on it; this keeps
        // repeated polling from broadcasting again.
        if (ssid == null || ssid.equals(wifi.getConnectionInfo().getSSID().replace("\"", "")))
            return;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // With wifiUsable false the phone still joins and the broadcast is still sent, but the
        // connectivity service never reports Wi-Fi as connected.
        if (wifiUsable)
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setNetworkInfo(ConnectivityManager.TYPE_WIFI, up);
        // The app learns of the joined network only through this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
    }

    private <T extends Activity> T at(Class<T> screen, long maxMs) {
        // The radio runs on every step, so a network the app enables mid-wait is joined within one
        // step.
        host.run(() -> {
            radio();
            return screen.isInstance(host.top());
        }, maxMs);
        // Cast after the wait; host.run is expected to fail if the screen never arrived within
        // maxMs.
        return screen.cast(host.top());
    }

    private static Bitmap qrCode(String text) throws WriterException {
        // Encodes text as a 200 by 200 QR code; each module is copied pixel by pixel because the
        // scanner reads a Bitmap.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    @Test
    public void setsUpNewRouterOverItsSetupWifi() throws WriterException {
        RouterState s = router.state();
        synchronized (s) {   // a factory router on a PPPoE line: no Internet until the WAN setup
            s.configured = false;
            s.ispType = "PPPoE";
        }
        // The phone's zone becomes Tokyo; step 12 must then pick the matching zone from the
        // router's list.
        System.setProperty("user.timezone", "Asia/Tokyo");
        // The looper runs 10x faster than real time while step 5 finds the router (UDP and Bonjour answers come on
        // their own threads and the Bonjour one hops to the main thread: a slow looper would let both log in).
        host.realMsPerStep = 10;
        openScanner();
        CaptureActivity.showToCamera(qrCode("A1B2C3"));
        at(Activity_Walkthrough_step_5_wificonnecting.class, 3000);
        // The QR code "A1B2C3" makes the app join the network "EMRSetup" followed by that code.
        assertEquals("EMRSetupA1B2C3", Activity_Walkthrough_step_5_wificonnecting.currentSsid);
        // Finding the router can take long at 10 ms per step, so up to 300 s is allowed.
        at(Activity_Walkthrough_step_5_wifi_connect_success.class, 300000);
        host.realMsPerStep = 100;
        host.click(R.id.btn_next);
        Activity name = at(Activity_Walkthrough_step_6_nameit.class, 3000);
        // Picks a custom location, so the name typed next is used as the main node's location.
        host.click(R.id.custom_location);
        host.type(name, R.id.editText_Password, "Hallway");
        host.click(R.id.btn_next);
        Activity country = at(Activity_Walkthrough_step_7_countrycode.class, 3000);
        RecyclerView countries = country.findViewById(R.id.recyclerView);
        // Waits until at least three country rows exist before tapping the third.
        host.run(() -> countries.getChildCount() > 2, 5000);
        countries.getChildAt(2).performClick();
        host.click(R.id.btn_next);
        Activity manual = at(Activity_Walkthrough_step_8_manual_setup.class, 30000);   // PPPoE, as the router detected
        host.type(manual, R.id.editText_username, s.ispUser);
        host.type(manual, R.id.editText_Password, s.ispPassword);
        host.click(R.id.btn_finish);
        // Waits until the router holds the typed ISP user name as the WAN Username.
        held(() -> s.ispUser.equals(s.wan.get("Username").getAsString()));   // WIZSetWanConnection
        host.realMsPerStep = 2;   // the 35 s the router takes to apply it
        // Two real ms per step makes the long wait for the router pass quickly.
        host.run(() -> manual.isFinishing(), 40000);
        host.realMsPerStep = 100;
        at(Activity_Walkthrough_step_8_success.class, 30000);
        host.click(R.id.btn_next);
        Activity login = at(Activity_Walkthrough_step_9_loginpw.class, 3000);
        host.type(login, R.id.edit_username, "owner");
        host.type(login, R.id.editText_Password, "owner-pw-1");
        host.click(R.id.btn_next);
        Activity wifi = at(Activity_Walkthrough_step_10_wifiinfo.class, 3000);
        // The Wi-Fi name field starts with the router's current SSID, "MeshHome".
        assertEquals("MeshHome", host.text(wifi, R.id.editText_Name));
        host.type(wifi, R.id.editText_Name, "HomeNet");
        host.click(R.id.btn_next);
        at(Activity_Walkthrough_step_11_finalcheck.class, 3000);
        host.click(R.id.btn_check);
        at(Activity_Walkthrough_step_12_reloading.class, 3000);
        // The router counts as configured once the final check's requests arrive.
        held(() -> s.configured);   // GetTimeZoneCapability, WIZSetAll
        host.realMsPerStep = 2;
        at(Activity_Walkthrough_step_13_finish.class, 70000);
        synchronized (s) {
            // step 12's time zone: the phone's zone (Tokyo) found on the router's list
            assertEquals(s.timeZones.indexOf("UTC+09:00 Japan, Korea"), s.timeZoneId);
            assertEquals("HomeNet", s.wifi("WifiSsid"));
            assertEquals("owner", s.adminUser);
            assertEquals("owner-pw-1", s.adminPassword);
            assertEquals("Hallway", s.main().location);
            // Every value typed in the wizard must now be held by the router.
            assertEquals("PPPoE", s.wan.get("WanType").getAsString());
        }
    }

    @Test
    public void setupWifiThatCarriesNoTrafficShowsTheMobileDataScreen() throws WriterException {
        // Wi-Fi still joins and is broadcast, but the system never reports it connected, so the
        // app must give up on the setup Wi-Fi.
        wifiUsable = false;
        host.realMsPerStep = 10;
        openScanner();
        CaptureActivity.showToCamera(qrCode("A1B2C3"));
        // Instead of connecting, the app must show the mobile data error screen within 60 s.
        at(Activity_Walkthrough_step_5_wifi_connect_error_4g.class, 60000);
    }

    @Test
    public void addsNodesThroughTheMeshByEasySetup() {
        RouterState s = router.state();
        RouterState.Node far = null;
        synchronized (s) {   // the second candidate is out of range at first: accepted, but it does not join
            for (RouterState.Node c : s.candidates)
                if (c.mac.equals("8E:DC:96:00:00:05"))
                    far = c;
            // Marks the far candidate so it fails to join; later it is set back to succeed.
            far.joinFails = true;
        }
        host.bedroomSettings(s.adminUser, s.adminPassword, true);   // remembered: easy setup logs in again with the saved account
        Activity intro = host.at(Activity_Walkthrough_easysetup_1to3.class, 10000);
        ((ViewPager) intro.findViewById(R.id.viewpager)).setCurrentItem(2);   // the third page logs in and starts the scan
        Activity list = host.at(Activity_Walkthrough_easysetup_step4_devicelist.class, 60000);
        ListView candidates = list.findViewById(R.id.list_devices);
        // Waits until both candidates are listed; row 1 is the one tapped.
        host.run(() -> candidates.getChildCount() == 2, 30000);
        candidates.getChildAt(1).performClick();   // ticks the row's box
        host.idle();
        // Next becomes usable only once a candidate is ticked.
        assertTrue(list.findViewById(R.id.next_layout).isEnabled());
        host.click(R.id.next_layout);
        host.at(Activity_Walkthrough_easysetup_sync.class, 10000);
        host.realMsPerStep = 2;
        Activity retry = host.at(Activity_Walkthrough_easysetup_step5_fail_retry.class, 170000);   // EzSetupGetFailMeshNodes
        // The retry screen lists exactly one node, the one that failed to join.
        assertEquals(1, ((ListView) retry.findViewById(R.id.list_devices)).getCount());
        synchronized (s) {
            far.joinFails = false;   // moved closer
        }
        host.realMsPerStep = 100;
        // Done on the retry screen starts a new sync attempt.
        host.click(R.id.btn_done);
        host.at(Activity_Walkthrough_easysetup_sync.class, 10000);
        host.realMsPerStep = 2;
        // The second attempt succeeds, so the normal step 5 screen follows.
        host.at(Activity_Walkthrough_easysetup_step5.class, 170000);
        host.click(R.id.next_layout);
        host.at(Activity_Walkthrough_easysetup_step6_finish.class, 3000);
        synchronized (s) {
            assertEquals(4, s.nodes.size());
            // The node that joined on the retry must be a child of the main node.
            assertEquals(s.main().mac, s.node("8E:DC:96:00:00:05").parentMac);
        }
    }

    @Test
    public void connectionTestJoinsTheTypedNetworkAndTimesIt() {
        Activity test = org.robolectric.Robolectric.buildActivity(Activity_ConnectionTest.class).setup().get();
        host.type(test, R.id.editText_ssid, "HomeNet");
        host.type(test, R.id.editText_password, "homepass1");
        long start = System.currentTimeMillis();
        test.findViewById(R.id.button_start).performClick();
        TextView joined = test.findViewById(R.id.textView_time1), up = test.findViewById(R.id.textView_time2);
        RouterRule.await(() -> {
            radio();
            // Passes once the second time field holds only digits, meaning the connection test has
            // finished.
            return up.getText().toString().matches("\\d+");
        }, 10000);
        long took = System.currentTimeMillis() - start;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WifiInfo reports the SSID in quotes, so the joined network reads "\"HomeNet\"".
        assertEquals("\"HomeNet\"", wifi.getConnectionInfo().getSSID());
        // Both times are in ms counted from the tap, so neither can exceed the wall time measured
        // here.
        assertTrue(Long.parseLong(joined.getText().toString()) <= took);
        assertTrue(Long.parseLong(up.getText().toString()) <= took);
    }

    /** Waits until what the stand-in holds satisfies check. */
    private void held(java.util.function.BooleanSupplier check) {
        host.run(() -> {
            // Locks the router state while reading it, as the router's threads lock it while
            // changing it.
            synchronized (router.state()) {
                return check.getAsBoolean();
            }
        }, 30000);
    }

    /** A page of the scanner screen: the window of the activity it embeds (0 the QR scanner, 1 the keypad). */
    private static View page(Activity scanner, int index) {
        // The ViewPager's child views are the embedded activities' windows, in page order.
        return ((ViewPager) scanner.findViewById(R.id.viewpager)).getChildAt(index);
    }

    @Test
    public void wrongSixDigitCodeIsRefused() {
        Activity scanner = openScanner();
        ((ViewPager) scanner.findViewById(R.id.viewpager)).setCurrentItem(1);
        host.idle();
        // Six nines is a code the router does not accept.
        for (int key : new int[] {R.id.btn_9, R.id.btn_9, R.id.btn_9, R.id.btn_9, R.id.btn_9, R.id.btn_9})
            page(scanner, 1).findViewById(key).performClick();
        page(scanner, 1).findViewById(R.id.btn_ok).performClick();
        host.idle();
        assertEquals(ShellTest.text(R.string.wizard_step4_qrcode_scanner_6digitcode_errormessage), ShellTest.dialogMessage());
        // The refusal keeps the scanner screen on top.
        assertTrue(host.top() == scanner);
        // The keypad page's view belongs to its embedded activity, which is its Context.
        Activity keypad = (Activity) page(scanner, 1).findViewById(R.id.btn_ok).getContext();
        host.click(R.id.textview_cancel);   // leaving the scanner closes the pages it hosts
        // Closing the scanner must destroy the embedded keypad activity too.
        assertTrue(keypad.isDestroyed());
    }
}
