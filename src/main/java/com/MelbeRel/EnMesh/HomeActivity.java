/*
 * Hosts the main screen in a navigation drawer: the drawer menu swaps fragments in flContent, a
 * web option opens the device's web interface in a browser, and logout ends the session and
 * returns to Activity_Login. A static instance gives other code the current activity and its
 * session config through getSession. Firmware upgrades are detected from mesh info delivered to
 * the MeshCommandChannel resultListener; when any node reports an update and HomeFragment is
 * visible a dialog is shown, otherwise checkUpgrade keeps polling on a Handler every 500 ms. Node
 * details from HomeFragment are joined and sent back over the same channel until that dialog
 * appears.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.MelbeRel.EnMesh.gatt.DeviceConfig;
import com.lorsara.log.FileLogger;

import connect.SearchOnlyProcess;
import connect.MeshCommandChannel;
import connect.MeshHttpConnector;

import app.common.AppConfig;
import app.common.NetworkHelper;
import app.common.AppState;

public class HomeActivity extends NavigationDrawerActivity
        implements NavigationView.OnNavigationItemSelectedListener,
            FragmentManager.OnBackStackChangedListener,
            HomeFragment.NodeDetailsListener {
    public static boolean firstLaunch = true;

    private ActionBarDrawerToggle drawerToggle;
    private MenuItem pendingMenuItem;
    private boolean navigating = false;
    private boolean drawerBusy = false;
    /**
     * Set by onBackPressed just before popping the stack, and consumed once by onBackStackChanged
     * to detach and reattach the fragment then on top.
     */
    private boolean reattachFragment = false;
    /**
     * Handed out by getSession; it lives as long as this activity.
     */
    private DeviceConfig sessionData = new DeviceConfig();
    private MeshHttpConnector httpConnector = null;
    private MeshCommandChannel connector;
    private boolean webDialogShowing = false;
    public boolean menuEnabled = true;
    /**
     * How many more 500 ms rechecks checkUpgrade may schedule while no upgrade is flagged; set to
     * 3 when one is found and cleared when the dialog shows.
     */
    private int retryCount = 0;
    private boolean upgradeAvailable = false;
    private Handler handler = new Handler();
    private MeshHttpConnector.MeshInfo meshInfo;
    private MeshHttpConnector.MeshDeviceEntry[] devices;
    /**
     * Kept as one Runnable so onDestroy can cancel every pending post of it with removeCallbacks.
     */
    private Runnable checkUpgradeTask = this::checkUpgrade;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so destroying an
     * older activity does not clear a newer one.
     */
    static HomeActivity instance = null;

    /**
     * Message 100 carries the logout result; a missing or non-Boolean payload is passed on as
     * null, and logout runs the same steps either way.
     */
    private void handleUpdateMessage(int type, Object data) {
        switch (type) {
            case 100: // logout result
                if (data != null && data instanceof Boolean) {
                    logout((Boolean) data);
                } else {
                    logout(null);
                }
                break;
            default:
                FileLogger.warn("HomeActivity", "unknown update message: " + type + "!");
                break;
        }
    }

    /**
     * Works through the static instance, not this: it clears the login flag and busy state,
     * releases the HTTP connectors when one exists, opens Activity_Login with CLEAR_TOP and
     * finishes this screen after its transition.
     */
    private void logout(Boolean success) {
        if (AppConfig.isDebug) FileLogger.info("HomeActivity", "logout result");
        AppState.loggedIn = false;
        instance.setBusy(false);
        if (MeshHttpConnector.getInstance() != null) {
            MeshHttpConnector.releaseAll();
        }
        startActivity(new Intent(instance, Activity_Login.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        ActivityCompat.finishAfterTransition(instance);
    }

    /**
     * Created during construction on the main thread, so this no-argument Handler delivers logout
     * results on the main looper.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setupDrawer();
        instance = this;

        // The HomeFragment tag is what checkUpgrade and onMeshInfoReceived look up to decide
        // whether the upgrade dialog can be shown.
        FragmentManager fragmentManager = instance.getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .replace(R.id.flContent, HomeFragment.newInstance(), "HomeFragment")
            .commit();

        fragmentManager.addOnBackStackChangedListener(this);

        connector = new MeshCommandChannel();

        // Mesh info results go to onMeshInfoReceived; showFirmwareUpgradeDialog later sets this to
        // null, which also stops onNodeDetails from sending.
        connector.resultListener = this::onMeshInfoReceived;
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawerLayout.addDrawerListener(drawerToggle);
        navigating = false;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        handler.removeCallbacks(checkUpgradeTask);
        drawerLayout.removeDrawerListener(drawerToggle);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Builds the toggle over the inherited drawerLayout and toolbar and routes menu taps to
     * onNavigationItemSelected; onResume registers the toggle as a drawer listener and
     * onPostCreate syncs its icon.
     */
    private void setupDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                if ((newState == DrawerLayout.STATE_IDLE) && drawerBusy) return;
                if (newState == DrawerLayout.STATE_IDLE) {
                    MenuItem item = pendingMenuItem;
                }
            }
        };
        navigationView.setNavigationItemSelectedListener(this);
    }

    public static DeviceConfig getSession() {
        return ((instance != null) ? instance.sessionData : null);
    }

    /**
     * Chooses a fragment class by menu id, with unknown ids falling back to HomeFragment. Logout
     * only shows the confirm dialog and the web item only launches the browser or a dialog; both
     * return before any fragment is created.
     */
    private void navigateTo(MenuItem item) {
        Fragment fragment = null;
        Class fragmentClass;
        boolean duplicated = false;
        boolean isWebOption = false;
        switch (item.getItemId()) {
            case R.id.menu_about:
                fragmentClass = AboutFragment.class;
                break;
            case R.id.menu_client:
                if (AppConfig.isDebug) Log.e("AutoTest", "AutoTest Mode finish");
                AppConfig.autoTest = false;
                // skipChecks swaps in DeviceRangeFragment here and ParentalControlMainFragment for
                // the user item.
                if (NetworkHelper.skipChecks) {
                    fragmentClass = DeviceRangeFragment.class;
                } else {
                    fragmentClass = DevicesFragment.class;
                }
                break;
            case R.id.menu_diagnosis:
                fragmentClass = DiagnosisFragment.class;
                break;
            case R.id.menu_ibeacon:
                fragmentClass = IBeaconListFragment.class;
                break;
            case R.id.menu_logout:
                showLogoutConfirm(getResources().getString(R.string.error_alert_title),
                        getResources().getString(R.string.message_logout));
                fragmentClass = HomeFragment.class;
                duplicated = true;
                break;
            case R.id.menu_settings:
                fragmentClass = SettingsFragment.class;
                break;
            case R.id.menu_web:
                isWebOption = true;
                fragmentClass = AboutFragment.class;
                break;
            case R.id.menu_wifi:
                fragmentClass = NetworkSettingsFragment.class;
                break;
            case R.id.menu_user:
                if (NetworkHelper.skipChecks) {
                    fragmentClass = ParentalControlMainFragment.class;
                } else {
                    fragmentClass = ClientsFragment.class;
                }
                break;
            default:
                fragmentClass = HomeFragment.class;
        }
        if (duplicated) return;

        if (isWebOption) {
            webDialogShowing = false;
            // Each of the three branches below sets AppState.loggedIn back to false.
            AppState.loggedIn = true;
            ConnectivityManager ConnectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = ConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifiConn = networkInfo.isConnected();
            // Branch order: a local login opens the stored server address directly; a mesh router
            // model on Wi-Fi looks the device up first; anything else shows the web interface
            // message.
            if (NetworkHelper.localLogin) {
                AppState.loggedIn = false;
                String url_address = "http://" + AppState.getLoginInfo().serverUrl;
                if (AppConfig.isDebug) Log.e("web control:", url_address);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_address));
                startActivity(intent);
            } else if (NetworkHelper.isMeshDevice(instance, AppConfig.routerModel) && isWifiConn) {
                AppState.loggedIn = false;
                SearchOnlyProcess deviceLookup = new SearchOnlyProcess();
                deviceLookup.callback = new SearchOnlyProcess.SearchCallback() {
                    @Override
                    public void onResult(String web_if, final String mes_id) {

                        if (web_if.equals("No Device Mesh_ID match") || web_if.equals("No Device scanned")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessageDialog(getResources().getString(R.string.web_interface_title),
                                            getResources().getString(R.string.web_interface_message));
                                }
                            });
                            AppState.loggedIn = false;
                        } else {
                            if (mes_id.equals(AppState.getLoginInfo().meshId)) {
                                String web_url = "http://" + web_if;
                                if (AppConfig.isDebug) Log.e("web control:", web_url);
                                Intent intent_1 = new Intent(Intent.ACTION_VIEW, Uri.parse(web_url));
                                startActivity(intent_1);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessageDialog(getResources().getString(R.string.web_interface_title),
                                                getResources().getString(R.string.web_interface_message));
                                    }
                                });
                            }
                        }
                    }
                };
                deviceLookup.start(instance);
            } else {
                AppState.loggedIn = false;
                showMessageDialog(getResources().getString(R.string.web_interface_title),
                        getResources().getString(R.string.web_interface_message));
            }
            return;
        }

        // Every chosen class is built through its no-argument constructor; the two device
        // fragments are then rebuilt through their factories with a null room.
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fragment instanceof DevicesFragment) {
            fragment = DevicesFragment.newInstance((RoomInfo) null);
        }
        if (fragment instanceof DeviceRangeFragment) {
            fragment = DeviceRangeFragment.newInstance((RoomInfo) null);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // With entries on the back stack, the replacement is followed by popping all of them
        // inclusive, so the chosen page ends up as the root; the fade runs only on the plain path.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
                    .replace(R.id.flContent, fragment).commit();
        }
        item.setChecked(true);
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in order: close the drawer, stop if locked, do nothing on
        // HomeFragment, and let a ListSelectionCallbacks with pending presses handle it. After that it
        // pops the stack, or otherwise returns to HomeFragment and rechecks for an upgrade.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (loading) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.flContent);
        if (fragment instanceof HomeFragment) {
            // do nothing
        } else {
            // some other fragment at top, i.e. a sub-fragment
            // if the fragment is implementing ListSelectionCallbacks for backpress handling with multiple backs to handle
            // offer it a chance to do this now
            if (fragment instanceof ListSelectionCallbacks) {
                ListSelectionCallbacks bpfr = (ListSelectionCallbacks) fragment;
                // A positive selection mode means the fragment still has a selection to leave;
                // isSelectable is called and the press is consumed.
                if (bpfr.getSelectionMode() > 0) {
                    bpfr.isSelectable();
                    return;
                }
            }

            if (fragmentManager.getBackStackEntryCount() != 0) {
                reattachFragment = true;
                fragmentManager.popBackStack();
            } else {
                fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
                        .replace(R.id.flContent, HomeFragment.newInstance(), "HomeFragment").commit();
                // Returning to HomeFragment gives a pending upgrade dialog another chance to show.
                checkUpgrade();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // navigating blocks a second selection while navigateTo runs and is cleared afterwards;
        // returning false tells the menu the tap was not handled.
        if (navigating) return false;

        navigating = true;
        pendingMenuItem = item;

        drawerLayout.closeDrawer(GravityCompat.START);

        navigateTo(pendingMenuItem);

        pendingMenuItem = null;
        navigating = false;

        return true;
    }

    @Override
    public void onBackStackChanged() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (reattachFragment) {
            reattachFragment = false;
            // Detaching and reattaching the fragment left on top rebuilds its view after the pop.
            getSupportFragmentManager().beginTransaction().detach(frag).attach(frag).commit();
        }
    }

    /**
     * Cancel only closes the dialog; the dialog uses the static instance as its context.
     */
    private void showLogoutConfirm(String title, String message) {
        new AlertDialog.Builder(HomeActivity.instance).setTitle(title).setMessage(message)
            .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Busy first. If Logout returns false, busy ends at once; otherwise the result
                    // arrives on messageHandler as message 100.
                    HomeActivity.instance.setBusy(true);
                    if (!httpConnector.Logout(AppState.getLoginInfo().serverUrl,
                            AppConfig.controlPort, messageHandler,
                            100)) {
                        HomeActivity.instance.setBusy(false);
                    }
                }
            })
            .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    private void showMessageDialog(String title, String message) {
        // While webDialogShowing is true no new message dialog is built; its OK button clears the
        // flag.
        if (webDialogShowing) return;
        new AlertDialog.Builder(HomeActivity.instance).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webDialogShowing = false;
                    }
                })
                .show();
    }

    /**
     * A flagged upgrade with HomeFragment visible shows the dialog; flagged but hidden rechecks
     * every 500 ms until it shows or the flag is cleared. Unflagged, it spends retryCount: with 2
     * left, two more checks run 500 ms apart and then it stops.
     */
    public void checkUpgrade() {
        if (upgradeAvailable) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
            if (fragment != null && fragment.isVisible()) {
                showFirmwareUpgradeDialog();
            } else {
                handler.postDelayed(checkUpgradeTask, 500);
            }
        } else if (retryCount > 0) {
            handler.postDelayed(checkUpgradeTask, 500);
            retryCount--;
        }
    }

    @Override
    public void onNodeDetails(MeshHttpConnector.MeshDeviceEntry[] devices) {
        this.devices = devices;
        StringBuilder info = new StringBuilder();
        try {
            for (MeshHttpConnector.MeshDeviceEntry d : devices) {
                if (!info.toString().isEmpty()) {
                    info.append(",");
                }
                info.append(d);
            }

            if (connector.resultListener != null) {
                new Handler().postDelayed(() -> sendDeviceList(info), 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendDeviceList(StringBuilder info) {
        // Sends the joined list as one string over the command channel.
        connector.send(1, info.toString(), 0);
    }

    /**
     * The response is stored even on failure and later passed to the upgrade fragment. The scan
     * stops at the first node whose checkResult is "1"; an exception while scanning leaves the
     * flag false.
     */
    private void onMeshInfoReceived(boolean success, String message, MeshHttpConnector.MeshInfo response) {
        this.meshInfo = response;
        if (success) {
            boolean upgradeAvailable = false;
            try {
                for (MeshHttpConnector.DeviceInfo node : response.devices.values()) {
                    if (node.checkResult.equals("1")) {
                        upgradeAvailable = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.upgradeAvailable = upgradeAvailable;
            if (upgradeAvailable) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
                if (fragment != null && fragment.isVisible()) {
                    showFirmwareUpgradeDialog();
                }
                // Three rechecks are allowed after a hit, whether or not the dialog was shown just
                // above.
                retryCount = 3;
            }
        }
    }

    /**
     * Clears the flag, the retries and resultListener before showing, so checkUpgrade and
     * onNodeDetails stop once this dialog appears. It cannot be cancelled, leaving only the two
     * buttons.
     */
    private void showFirmwareUpgradeDialog() {
        retryCount = 0;
        upgradeAvailable = false;
        connector.resultListener = null;
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(getResources().getString(R.string.main_fw_upgrade_dialog_title))
                .setMessage(getResources().getString(R.string.main_fw_upgrade_dialog_message))
                .setPositiveButton(getResources().getString(R.string.main_fw_upgrade_dialog_positive), (dialog1, which1) -> openUpgradeFragment(dialog1, which1))
                .setNegativeButton(getResources().getString(R.string.main_fw_upgrade_dialog_negative), (dialog12, which12) -> dismissDialog(dialog12, which12))
                .setCancelable(false)
                .create();
        dialog.show();
        // AlertDialog.getButton returns the buttons only after show, so all-caps is turned off
        // after the first show.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setAllCaps(false);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setAllCaps(false);
        dialog.show();
    }

    /**
     * Adds the upgrade screen over the current content rather than replacing it and records a
     * back-stack entry, so back pops it through onBackPressed's reattach path. devices and
     * meshInfo are whatever was last received and may still be null.
     */
    private void openUpgradeFragment(DialogInterface dialog, int which) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, FirmwareSettingsFragment.newInstance(true, devices, meshInfo))
                .addToBackStack(HomeActivity.class.getSimpleName())
                .commit();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * After this, checkUpgrade finds nothing to do, so rechecks already posted end without
     * scheduling more.
     */
    public void resetUpgradeState() {
        upgradeAvailable = false;
        retryCount = 0;
    }
}
