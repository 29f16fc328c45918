/*
 * Checks the app's start screen, local login, saved login profiles, introduction pages and home
 * drawer under Robolectric against the router that RouterRule serves. The static helpers next,
 * awaitNext, login, dialogMessage and text are shared with the other screen tests: login fills and
 * submits the login form, and awaitNext then waits until that activity starts the next screen and
 * builds it. Activities never start one another on their own here; each intent an activity sends
 * is taken from its shadow and built with Robolectric. RouterRule.await and router.received check
 * timing and which requests reached the router.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.gatt.DeviceInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.common.AppState;
import app.common.LoginProfileStore;
import app.common.NetworkHelper;
import connect.MeshHttpConnector;
import stubs.router.RouterRule;

/** The start, local login, saved login profiles and the home drawer, against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * A new router per test instance, so logins and received requests do not carry over.
     */
    @Rule public final RouterRule router = new RouterRule();

    @After
    public void release() {
        // Releases the app's HTTP connectors after each test, so the next test opens its own.
        MeshHttpConnector.releaseAll();
    }

    /** The activity that from asked for, started as the system would; null when it asked for none yet. */
    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity is built
        // once and a second call returns the next one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            return null;
        try {
            // setup() takes the activity through create, start and resume, as starting it on a
            // device would.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until from starts another activity, and starts it. */
    static Activity awaitNext(Activity from, long timeoutMs) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Activity[] started = new Activity[1];
        // next() is retried until it returns an activity; the one it built is kept, since a second
        // call would consume another intent.
        RouterRule.await(() -> (started[0] = next(from)) != null, timeoutMs);
        return started[0];
    }

    static void wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected, which the app checks before the saved-login start goes on to
        // log in.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Fills the login form and taps Log in. */
    static Activity_Login login(String account, String password, boolean remember) {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        login.accountField.setText(account);
        login.passwordField.setText(password);
        login.rememberCheckBox.setChecked(remember);
        // Only taps Log in; the caller waits for the result, since the login runs against the
        // router off the main thread.
        login.loginButton.performClick();
        return login;
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or it has been dismissed; otherwise the text of the
        // dialog's standard message view.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startWithoutSavedLoginWaitsThenOpensLogin() {
        long start = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(awaitNext(splash, 10000) instanceof Activity_Login);
        // The splash screen holds for at least 4.2 s before moving to the login screen.
        assertTrue(System.currentTimeMillis() - start >= 4200);
    }

    @Test
    public void startWithSavedAutoConnectLogsInAndGoesHome() {
        // A saved login with the router's mesh id and admin password; index 4 holds the account,
        // as the local-login test reads back.
        NetworkHelper.saveLoginInfo(RuntimeEnvironment.getApplication(), new String[]{
                router.state().meshId, router.state().adminPassword, "1", "1", "admin", "", "0", "1"});
        wifiConnected();
        AppState.remember = false; // as in a new process (a remote login sets it)
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity login = awaitNext(splash, 30000);
        // The login started by the splash carries "gohome", and the router already received Login
        // by then.
        assertTrue(login.getIntent().getBooleanExtra("gohome", false));
        assertTrue(router.received("Login"));
        assertTrue(next(login) instanceof HomeActivity);
    }

    @Test
    public void localLoginReachesHomeAndSavesTheCredentials() {
        Activity_Login login = login("admin", router.state().adminPassword, true);
        HomeActivity home = (HomeActivity) awaitNext(login, 30000);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HomeFragment);
        // With remember ticked the saved info holds the password at index 1, "1" at index 2 and
        // the account at index 4.
        String[] saved = NetworkHelper.loadLoginInfo(login);
        assertEquals(router.state().adminPassword, saved[1]);
        assertEquals("1", saved[2]);
        assertEquals("admin", saved[4]);
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        // An empty password is refused before any request: the router never receives Login for it.
        login("admin", "", false);
        assertEquals(text(R.string.password_error_message), dialogMessage());
        assertFalse(router.received("Login"));

        Activity_Login login = login("admin", "wrong", false);
        // The wrong password is sent; loading turns false once the router's answer has been
        // handled.
        RouterRule.await(() -> !login.loading, 30000);
        assertTrue(router.received("Login"));
        assertEquals(text(R.string.password_error_message), dialogMessage());
        // A refused login must not start any activity.
        assertEquals(null, next(login));
    }

    @Test
    public void savedProfilesAreListedDeletedAndHandedBack() {
        Context app = RuntimeEnvironment.getApplication();
        LoginProfileStore.addProfile(app, new DeviceInfo("AB12cd9", "admin", "emradmin", "Home", true));
        LoginProfileStore.addProfile(app, new DeviceInfo("ZZ99yy8", "guest", "guestpw", "Office", false));
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        login.profileButton.performClick();
        // peek leaves the intent queued, so next(login) below can still build the selection
        // screen, and the request is kept to hand back the result.
        Intent asked = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity_profile_selection select = (Activity_profile_selection) next(login);
        ListView list = select.findViewById(R.id.list_devices);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());

        // Delete mode makes the rows' checkout boxes tickable.
        select.findViewById(R.id.btn_delete).performClick();
        list.getChildAt(0).findViewById(R.id.checkout).performClick(); // the newest: Office
        select.findViewById(R.id.tv_ok).performClick();
        // Deleting Office leaves only the Home profile saved.
        assertEquals(1, LoginProfileStore.loadProfiles(app).size());

        // The list rows are built again after the deletion.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.ll_clickzone).performClick();
        assertTrue(select.isFinishing());
        // Robolectric does not route results between activities, so the selection's result is
        // handed to the login screen by hand.
        shadowOf(login).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("AB12cd9", login.uidField.getText().toString());
        assertEquals("admin", login.accountField.getText().toString());
        // The chosen Home profile's id, account and password fill the login form.
        assertEquals("emradmin", login.passwordField.getText().toString());
    }

    @Test
    public void introductionPagesThroughToDone() {
        Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
        View wizard = login.findViewById(R.id.image_wizard);
        assertTrue(wizard.isShown());
        wizard.performClick();
        Activity intro = next(login);
        ViewPager pager = intro.findViewById(R.id.viewpager);
        ImageView dots = intro.findViewById(R.id.radio);
        // Starts at page 1 because the first page is already shown; the loop ends on the last
        // page.
        for (int page = 1; page < pager.getAdapter().getCount(); page++)
            pager.setCurrentItem(page); // a swipe
        // The dot indicator must show its last-page drawable.
        assertEquals(R.drawable.img_wizard_6dots_6, shadowOf(dots.getBackground()).getCreatedFromResId());
        View done = pager.findViewById(R.id.btn_done);
        // Done is visible only on the last page; tapping it closes the introduction.
        assertTrue(done.isShown());
        done.performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void drawerOpensAScreenBackReturnsHomeAndLogoutEndsTheSession() {
        HomeActivity home = (HomeActivity) awaitNext(login("admin", router.state().adminPassword, false), 30000);
        RouterRule.await(() -> !home.loading, 20000); // the drawer is locked while the home screen loads
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.menu_about));
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof AboutFragment, 5000);
        // Back from a drawer screen returns to HomeFragment rather than leaving the app.
        home.onBackPressed();
        RouterRule.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HomeFragment, 5000);

        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.menu_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout asks for confirmation; after it the app sends Logout, starts the login screen and
        // finishes HomeActivity.
        assertTrue(awaitNext(home, 20000) instanceof Activity_Login);
        assertTrue(router.received("Logout"));
        assertTrue(home.isFinishing());
    }
}
