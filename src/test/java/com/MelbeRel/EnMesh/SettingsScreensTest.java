/*
 * Drives HomeActivity's settings, firmware, time zone, language and help screens under Robolectric
 * against the router that RouterRule serves, and checks both what the screens show and what the
 * router's RouterState ends up holding. Most tests log in through ShellTest.login, wait for
 * HomeActivity, open a screen from the drawer and tap its views by id. What the app saved is
 * checked with router.held against the router's state. Requests the app must not send are checked
 * with router.received. Direct edits to RouterState happen inside synchronized (s), because the
 * router answers the app from other threads.
 */
package com.MelbeRel.EnMesh;

import static com.MelbeRel.EnMesh.ClientsScreensTest.row;
import static com.MelbeRel.EnMesh.ClientsScreensTest.text;
import static com.MelbeRel.EnMesh.ManagementScreensTest.shown;
import static com.MelbeRel.EnMesh.ManagementScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.Melberel.EnMesh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.LocaleManager;
import app.common.NetworkHelper;
import connect.MeshHttpConnector;
import stubs.router.RouterRule;
import stubs.router.RouterState;

/** The settings, firmware, time zone, language and help screens in HomeActivity against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * MAC of the node shown as "Bedroom"; the firmware test checks that only this node gets the
     * latest firmware.
     */
    static final String BEDROOM = "8E:DC:96:00:00:02";

    /**
     * A fresh rule per test instance, so each test starts from a new router state.
     */
    @Rule public final RouterRule router = new RouterRule();
    /**
     * Shortcut to router.state(), taken in quickRouter before each test.
     */
    private RouterState s;
    /**
     * Set by start(); tests that go through setting() or start() read it afterwards.
     */
    private HomeActivity home;

    @Before
    public void quickRouter() {
        // Fetched here rather than at field creation so it is the state of the router this test's
        // rule runs.
        s = router.state();
        s.testPolls = 0;
    }

    @After
    public void release() {
        // Releases the HTTP connectors the app opened, so the next test does not reuse this test's
        // connections.
        MeshHttpConnector.releaseAll();
    }

    private void start() {
        // Logs in without "remember" and waits up to 30 s for the login screen to start
        // HomeActivity; shows the test router's admin account is accepted.
        home = (HomeActivity) ShellTest.awaitNext(ShellTest.login(s.adminUser, s.adminPassword, false), 30000);
    }

    /** Opens Settings from the drawer and taps one of its rows. */
    private <T extends Fragment> T setting(int rowId, Class<T> type) {
        start();
        // Drives the drawer through the activity's own listener rather than by opening the drawer
        // view.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.menu_settings));
        // shown() returns the fragment currently on screen as the given type, so the Settings list
        // must be showing before its row is tapped.
        shown(home, SettingsFragment.class).getView().findViewById(rowId).performClick();
        // The tapped row must put a fragment of type in the content area, or shown() fails here.
        return shown(home, type);
    }

    private static void type(Fragment f, int id, String value) {
        ((EditText) f.getView().findViewById(id)).setText(value);
    }

    private static void layout(ViewGroup list) {
        // A RecyclerView adds no row views until it is measured and laid out; 1000 by 3000 px
        // exactly gives room for the rows the tests look for, such as "Belgium" or time zone
        // position 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button's handler posted to the main looper, such as the screen change
        // after a confirmed prompt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the password form and taps Save. */
    private void changePassword(Fragment f, String current, String confirmation) {
        // The username field must hold the router's admin user for the change to be accepted.
        type(f, R.id.edit_username, s.adminUser);
        type(f, R.id.edit_pw_current, current);
        // The new password is always "newpass123"; only the confirmation varies, so "newpass124"
        // makes a mismatch.
        type(f, R.id.edit_pw_new, "newpass123");
        type(f, R.id.edit_pw_confirm, confirmation);
        f.getView().findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void passwordIsChangedAndLoginIsAskedAgain() {
        changePassword(setting(R.id.text_change_pw, PasswordSettingsFragment.class), s.adminPassword, "newpass123");
        // Waits until the router itself holds the new password, not just until the screen accepts
        // it.
        router.held(() -> "newpass123".equals(s.adminPassword));
        // After the change the app must start the login screen within 10 s.
        assertTrue(ShellTest.awaitNext(home, 10000) instanceof Activity_Login);
    }

    @Test
    public void mismatchedConfirmationAndWrongCurrentPasswordAreRefused() {
        PasswordSettingsFragment f = setting(R.id.text_change_pw, PasswordSettingsFragment.class);
        changePassword(f, s.adminPassword, "newpass124");
        // The confirmation "newpass124" differs from "newpass123", so the form refuses before
        // sending anything.
        assertEquals(ShellTest.text(R.string.settings_changepassword_dialog_title_message_pw_nomatch), ShellTest.dialogMessage());
        // Dismissed so dialogMessage() reads the next dialog rather than this one; it returns null
        // for a dialog no longer showing.
        ShadowDialog.getLatestDialog().dismiss();
        // The current password is wrong while the confirmation matches, so only the
        // current-password check can refuse it.
        changePassword(f, "wrongpass1", "newpass123");
        assertEquals(ShellTest.text(R.string.settings_changepassword_dialog_title_message_currnetpw_error), ShellTest.dialogMessage());
        // Neither refusal may reach the router: no SetAccountPassword request at all.
        assertFalse(router.received("SetAccountPassword"));
    }

    @Test
    public void wanInfoShowsTheRoutersWanSettings() {
        synchronized (s) {
            s.wan.addProperty("WanType", "Static IP");
            s.wan.addProperty("IPAddress", "198.51.100.7");
            s.wan.addProperty("Gateway", "198.51.100.1");
            // An empty DNS object, so the screen has a DNS entry to read but no servers in it.
            s.wan.add("DNS", new com.google.gson.JsonObject());
        }
        // The WAN info screen is reached through the System Info screen, not straight from
        // Settings.
        setting(R.id.text_system_info, SystemInfoFragment.class).getView().findViewById(R.id.text_wan_info).performClick();
        SettingsWanInfoFragment f = shown(home, SettingsWanInfoFragment.class);
        // The address arriving shows the router's answer has been applied; the other fields are
        // checked only after that.
        RouterRule.await(() -> "198.51.100.7".equals(shows(f, R.id.edit_ip_address)), 20000);
        // The router's WanType "Static IP" is shown as the app's own translated text for a static
        // address.
        assertEquals(ShellTest.text(R.string.settings_wan_hint_static_ip_address), shows(f, R.id.edit_wen_type));
        assertEquals("198.51.100.1", shows(f, R.id.edit_default_gateway));
    }

    /** The WAN form once the stand-in's settings have filled it, switched to mode position. */
    private SettingsWanFragment wanForm(int position) {
        SettingsWanFragment f = setting(R.id.text_wan_settings, SettingsWanFragment.class);
        // Save becomes enabled once the router's WAN settings have filled the form; switching mode
        // earlier could be overwritten by that load.
        RouterRule.await(() -> f.getView().findViewById(R.id.btn_save).isEnabled(), 20000);
        Spinner modes = f.getView().findViewById(R.id.spinner_routing_mode);
        modes.setSelection(position);
        // Calls the fragment's selection listener directly, so the form switches its fields now
        // rather than when the spinner reports the change.
        f.onItemSelected(modes, null, position, position);
        return f;
    }

    @Test
    public void staticWanIsSaved() {
        // Position 2 is the static mode: the save below must leave WanType "Static IP" on the
        // router.
        SettingsWanFragment f = wanForm(2);
        type(f, R.id.edit_ip_address, "198.51.100.20");
        type(f, R.id.edit_subnetmask, "255.255.255.0");
        type(f, R.id.edit_default_gateway, "198.51.100.1");
        type(f, R.id.edit_primary_dns, "8.8.8.8");
        type(f, R.id.edit_secondary_dns, "8.8.4.4");
        f.getView().findViewById(R.id.btn_save).performClick();
        // Both the type and the typed address must have reached the router.
        router.held(() -> "Static IP".equals(s.wan.get("WanType").getAsString()) && "198.51.100.20".equals(s.wan.get("IPAddress").getAsString()));
        // After a WAN save the app shows its firmware update notice; the test waits for that
        // fragment tag as the end of the save.
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null, 20000);
    }

    @Test
    public void pptpWanIsSavedWithItsServer() {
        // Position 3 is PPTP, as the WanType expected below shows.
        SettingsWanFragment f = wanForm(3);
        type(f, R.id.editText_pptp_username, "vpnuser");
        type(f, R.id.editText_pptp_password, "vpnpass");
        type(f, R.id.editText_pptp_gateway, "198.51.100.99");
        f.getView().findViewById(R.id.btn_save).performClick();
        // The typed gateway must arrive as ServerGateway and the user name as Username.
        router.held(() -> "PPTP".equals(s.wan.get("WanType").getAsString()) && "198.51.100.99".equals(s.wan.get("ServerGateway").getAsString())
                && "vpnuser".equals(s.wan.get("Username").getAsString()));
    }

    @Test
    public void badStaticAddressIsRefused() {
        SettingsWanFragment f = wanForm(2);
        // 300 is outside 0 to 255, so the address is invalid even though the mask and gateway are
        // valid.
        type(f, R.id.edit_ip_address, "300.1.1.1");
        type(f, R.id.edit_subnetmask, "255.255.255.0");
        type(f, R.id.edit_default_gateway, "198.51.100.1");
        f.getView().findViewById(R.id.btn_save).performClick();
        assertEquals(ShellTest.text(R.string.error_ip_invalid), ShellTest.dialogMessage());
        // The refusal happens in the form: no SetApWanAllSettings request reaches the router.
        assertFalse(router.received("SetApWanAllSettings"));
    }

    /** The firmware list once the check has marked the nodes that have newer firmware. */
    private FirmwareSettingsFragment firmwareList() {
        FirmwareSettingsFragment f = setting(R.id.text_fw_update, FirmwareSettingsFragment.class);
        ListView rows = f.getView().findViewById(R.id.list_view);
        // The auto update switch is enabled only after the app has loaded the status; both
        // conditions are needed before the rows mean anything.
        RouterRule.await(() -> router.received("GetBaseStatus") && f.getView().findViewById(R.id.switch_auto_update).isEnabled(), 30000);
        // ListView rows are not created without layout; populateItems makes Robolectric build them
        // so row() can find them by text.
        shadowOf(rows).populateItems();
        return f;
    }

    @Test
    public void firmwareAutoUpgradeIsSwitchedAndACheckedNodeIsUpgraded() {
        FirmwareSettingsFragment f = firmwareList();
        // Tapping the switch turns automatic upgrade off on the router (autoUpgrade becomes 0).
        f.getView().findViewById(R.id.switch_auto_update).performClick();
        router.held(() -> s.autoUpgrade == 0);

        ListView rows = f.getView().findViewById(R.id.list_view);
        // The switch is not clickable while the change is being sent; the list is rebuilt after
        // that, so the rows are populated again.
        RouterRule.await(() -> f.getView().findViewById(R.id.switch_auto_update).isClickable(), 20000);
        shadowOf(rows).populateItems();
        // Ticks the Bedroom node only; the main node is left unticked.
        row(rows, "Bedroom").performClick();
        f.getView().findViewById(R.id.btn_check_update).performClick();
        FirmwareDevicesFragment devices = shown(home, FirmwareDevicesFragment.class);
        View upgrade = devices.getView().findViewById(R.id.btn_upgrade);
        // The upgrade button is enabled once the devices screen has loaded, up to 40 s.
        RouterRule.await(() -> upgrade.isEnabled(), 40000);
        upgrade.performClick();
        // Only the ticked node gets the latest firmware; the main node must keep its old version.
        router.held(() -> s.node(BEDROOM).fw.equals(s.latestFw) && !s.main().fw.equals(s.latestFw));
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null, 20000);
    }

    @Test
    public void changeLogOfANodeComesFromTheFirmwareList() {
        FirmwareSettingsFragment f = firmwareList();
        // Taps the row's detail view rather than the row itself, which would tick it instead.
        row(f.getView().findViewById(R.id.list_view), "Bedroom").findViewById(R.id.detail).performClick();
        FirmwareChangelogFragment log = shown(home, FirmwareChangelogFragment.class);
        // The version arrives from the router; the changelog is checked after that.
        RouterRule.await(() -> s.latestFw.equals(shows(log, R.id.text_firmware_version)), 20000);
        assertEquals(s.latestFwLog, shows(log, R.id.text_firmware_changelog));
    }

    @Test
    public void homeUpgradePromptOpensTheFirmwareList() {
        start();
        // Waits for the upgrade prompt shown after login when a node has newer firmware.
        RouterRule.await(() -> ShellTest.text(R.string.main_fw_upgrade_dialog_message).equals(ShellTest.dialogMessage()), 30000);
        // Accepting the prompt opens the firmware list directly, without going through Settings.
        confirm();
        FirmwareSettingsFragment f = shown(home, FirmwareSettingsFragment.class);
        ListView rows = f.getView().findViewById(R.id.list_view);
        RouterRule.await(() -> router.received("GetBaseStatus") && f.getView().findViewById(R.id.switch_auto_update).isEnabled(), 30000);
        shadowOf(rows).populateItems();
        // Kitchen's checkout mark is visible, so the list marks it as having newer firmware.
        assertTrue(row(rows, "Kitchen").findViewById(R.id.checkout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void legacyFirmwareIsDownloadedAndInstalled() {
        synchronized (s) {
            // With this main node model and firmware the Firmware row opens
            // OldFirmwareSettingsFragment instead of FirmwareSettingsFragment.
            s.main().model = "EMR3000";
            s.main().fw = "1.2.0";
        }
        OldFirmwareSettingsFragment f = setting(R.id.text_fw_update, OldFirmwareSettingsFragment.class);
        RecyclerView rows = f.getView().findViewById(R.id.list_view);
        // Waits until the list has its 3 entries, then until the check button is usable, before
        // tapping it.
        RouterRule.await(() -> rows.getAdapter().getItemCount() == 3, 20000);
        RouterRule.await(() -> f.getView().findViewById(R.id.btn_check_update).isEnabled(), 20000);
        f.getView().findViewById(R.id.btn_check_update).performClick();
        FirmwareDetailFragment detail = shown(home, FirmwareDetailFragment.class);
        // The detail screen shows the router's latest version before any download starts.
        assertEquals(s.latestFw, shows(detail, R.id.text_firmware_version));
        detail.getView().findViewById(R.id.btn_check_update).performClick();
        FirmwareDownloadFragment download = shown(home, FirmwareDownloadFragment.class);
        // The download screen's time field reads "100 %" once the download is complete.
        RouterRule.await(() -> "100 %".equals(shows(download, R.id.time)), 40000);
        // The install is done only when the router's main node reports the latest firmware.
        router.held(() -> s.main().fw.equals(s.latestFw));
    }

    @Test
    public void countryCodeIsSaved() {
        synchronized (s) {
            s.regularDomain = 1; // the list is drawn from the router's regulatory domain: 1 = Europe
        }
        AppState.setRegularDomain(0); // left by an earlier screen; the login replaces it
        CountryCodeFragment f = setting(R.id.text_countrycode, CountryCodeFragment.class);
        RecyclerView list = f.getView().findViewById(R.id.recyclerView);
        layout(list);
        View belgium = text(list, "Belgium");
        // text() finds the TextView; the click listener sits on the row, which is the ancestor
        // whose parent is the list itself.
        while (belgium.getParent() != list)
            belgium = (View) belgium.getParent();
        belgium.performClick();
        f.getView().findViewById(R.id.save_layout).performClick();
        // Belgium must be saved on the router as code 56.
        router.held(() -> s.countryCode == 56);
    }

    @Test
    public void timeZoneAndDaylightSavingAreSaved() {
        synchronized (s) { // the US rule: second Sunday of March 02:00 to first Sunday of November 02:00
            int[] rule = {3, 2, 6, 2, 11, 1, 6, 2};
            String[] keys = {"StartMonth", "StartWeek", "StartDay", "StartHour", "EndMonth", "EndWeek", "EndDay", "EndHour"};
            for (int i = 0; i < rule.length; i++)
                s.daylight.addProperty("DayLightSaving" + keys[i], rule[i]);
        }
        TimeZoneFragment f = setting(R.id.text_timezone, TimeZoneFragment.class);
        View dst = f.getView().findViewById(R.id.switch_day_light_saving);
        RouterRule.await(() -> dst.getVisibility() == View.VISIBLE && dst.isEnabled(), 20000);
        // The screen shows the current zone's label split at its first space, for example
        // "UTC+09:00 Japan, Korea" as "UTC+09:00" over "Japan, Korea".
        assertEquals(s.timeZones.get(s.timeZoneId).replaceFirst(" ", "\n"), shows(f, R.id.text_timezone));

        f.getView().findViewById(R.id.text_timezone).performClick();
        // The zone picker is a dialog; its list is laid out so the holder at position 2 exists.
        RecyclerView zones = ShadowDialog.getLatestDialog().findViewById(R.id.rv_time_zone);
        layout(zones);
        zones.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        // The chosen zone is shown at once, before anything is saved.
        assertEquals(s.timeZones.get(2).replaceFirst(" ", "\n"), shows(f, R.id.text_timezone));

        // The rule set above shows as read: month 3 as March, week 2 as 2nd week, day 6 as Sunday,
        // hour 2 as 02:00.
        assertEquals("March / 2nd week / Sunday / 02:00", shows(f, R.id.tv_start));
        // Tapping the switch makes the save send daylight saving as enabled (DayLightSavingEn 1).
        dst.performClick();
        f.getView().findViewById(R.id.tv_start).performClick();
        ((android.widget.NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker_month)).setValue(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        assertEquals("April / 2nd week / Sunday / 02:00", shows(f, R.id.tv_start));
        f.getView().findViewById(R.id.save_layout).performClick();
        // The router must hold zone 2, daylight saving on, start month 4 and NTP server index 0.
        router.held(() -> s.timeZoneId == 2 && s.daylight.get("DayLightSavingEn").getAsInt() == 1
                && s.daylight.get("DayLightSavingStartMonth").getAsInt() == 4 && s.ntpUsedIndex == 0);
    }

    @Test
    public void chosenLanguageIsSavedAndTheAppRestartsInIt() {
        LanguageSettingsFragment f = setting(R.id.text_language, LanguageSettingsFragment.class);
        f.getView().findViewById(R.id.de).performClick();
        f.getView().findViewById(R.id.btn_save).performClick();
        // Saving asks for confirmation before the language is applied.
        confirm();
        assertEquals("DE", NetworkHelper.getSavedLanguage(home));
        // The saved code "DE" is loaded back as locale "de".
        assertEquals("de", LocaleManager.loadLocale(home).getLanguage());
        assertTrue(home.isFinishing());
        // Changing the language finishes HomeActivity and restarts the app from SplashActivity.
        Activity restarted = ShellTest.next(home);
        assertTrue(restarted instanceof SplashActivity);
        // The restarted activity's resources already use the new locale.
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void helpPagesShowTheirAssets() throws Exception {
        start();
        int[] rows = {R.id.text_user_guide, R.id.text_eula, R.id.text_faqs};
        String[] pages = {"userguide", "eula", "faqs"};
        for (int i = 0; i < rows.length; i++) {
            // The About screen is opened again on each pass, because the previous tap replaced it
            // with a page.
            home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.menu_about));
            shown(home, AboutFragment.class).getView().findViewById(rows[i]).performClick();
            // Copied to a variable that never changes, so the lambda can use it.
            int page = i;
            RouterRule.await(() -> {
                Fragment top = home.getSupportFragmentManager().findFragmentById(R.id.flContent);
                // Passes only once a new fragment has replaced About, has its view and WebView,
                // and has loaded the expected asset page.
                return !(top instanceof AboutFragment) && top.getView() != null && top.getView().findViewById(R.id.webview) != null
                        && ("file:///android_asset/raw/" + pages[page] + ".html").equals(shadowOf((WebView) top.getView().findViewById(R.id.webview)).getLastLoadedUrl());
            }, 10000);
            // The asset the page loads must exist and be non-empty; a missing file makes open()
            // throw.
            assertTrue(new String(RuntimeEnvironment.getApplication().getAssets().open("raw/" + pages[i] + ".html").readAllBytes()).length() > 0);
        }
    }
}
