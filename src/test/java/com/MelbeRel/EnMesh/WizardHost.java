/*
 * Plays the part of the Android system around Robolectric for the wizard tests. It keeps its own
 * back stack of activity controllers, launches what the app asked to start, passes results back
 * and brings the new top activity back to resumed. pump does one round of that work, and run
 * alternates pump with 100 ms advances of the main looper's clock and realMsPerStep of real sleep;
 * at, click, tap and idle are all built on run. The stack, the GattConnectService controller and
 * its start IDs are shared by these calls, and the constructor's global property and static flags
 * mean each test builds its own host.
 */
package com.MelbeRel.EnMesh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.gatt.GattData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.AppState;

/**
 * The host's part for the wizard tests: starts the activities and the GATT service the app asks for
 * and runs their lifecycles as the system would (Robolectric only records the requests), binds
 * BluetoothLeService for real, and runs the main looper on its own clock.
 */
class WizardHost {
    /**
     * Resets static state an earlier test may have left: login and splash flags, the GATT
     * connected flag and GattData's config. It also grants location and Bluetooth scan and connect
     * permissions before any activity starts.
     */
    WizardHost() {
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        AppState.setLoggedIn(false);
        AppState.setShowSplash(true);
        GattConnectService.isConnected = false;
        GattData.resetConfig();
    }

    /**
     * One activity on the back stack: its controller, the Task that started it for a result along
     * with the request code (-1 when there is none), and whether it is stopped, so close knows
     * which lifecycle calls are still due.
     */
    private static class Task {
        final ActivityController<? extends Activity> c;
        Task parent;
        int requestCode = -1;
        boolean stopped;

        Task(ActivityController<? extends Activity> c) {
            this.c = c;
        }
    }

    /**
     * Bottom first; the last element is the top activity.
     */
    private final List<Task> stack = new ArrayList<>();
    /**
     * Created on the first start of GattConnectService and set to null after the service stops
     * itself, so a later start creates it again.
     */
    private ServiceController<GattConnectService> link;
    /**
     * Goes up by one on every delivery, so each onStartCommand gets a new start ID.
     */
    private int startId;

    /**
     * Throws when the stack is empty.
     */
    Activity top() {
        return stack.get(stack.size() - 1).c.get();
    }

    /**
     * Builds the intent's activity with setup (create, start, resume) and pushes it. CLEAR_TASK
     * closes the whole stack; CLEAR_TOP closes the lowest matching activity and everything above
     * it. The old top is paused before the new one is built and stopped after it, and if it asked
     * for this component with a result, the request is taken and linked so pump can deliver the
     * result.
     */
    Activity launch(Intent intent) {
        // Captured before the flags are handled; those flags may close it, which the contains
        // checks below detect.
        Task below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty())
                close(stack.remove(stack.size() - 1));
        else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            for (int i = 0; i < stack.size(); i++)
                if (stack.get(i).c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    // Removes entries from the top down to and including index i, so the matching
                    // instance is closed too and a new one is built below.
                    while (stack.size() > i)
                        close(stack.remove(stack.size() - 1));
                    break;
                }
        if (below != null && stack.contains(below))
            below.c.pause();
        try {
            Task t = new Task(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
            if (below != null && stack.contains(below)) {
                // Peeks first, so a result request for a different component stays queued.
                ShadowActivity.IntentForResult r = shadowOf(below.c.get()).peekNextStartedActivityForResult();
                if (r != null && r.intent.getComponent().equals(intent.getComponent())) {
                    shadowOf(below.c.get()).getNextStartedActivityForResult();
                    t.parent = below;
                    t.requestCode = r.requestCode;
                }
                below.c.stop();
                below.stopped = true;
            }
            stack.add(t);
            return t.c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An activity under another one was already paused and stopped at launch, so only destroy is
     * left for it; otherwise it goes through pause, stop and destroy.
     */
    private static void close(Task t) {
        if (!t.stopped)
            t.c.pause().stop();
        t.c.destroy();
    }

    /** One round of the system's work: started activities and services, finished activities. */
    private void pump() {
        Intent next;
        // Setting up an activity can record further starts, and this loop drains those too.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            launch(next);
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!new ComponentName(RuntimeEnvironment.getApplication(), GattConnectService.class).equals(next.getComponent()))
                continue;   // BluetoothLeService is bound, not started
            // Built once and then reused, so every later start reaches the same service instance.
            if (link == null)
                link = Robolectric.buildService(GattConnectService.class, next).create();
            link.get().onStartCommand(next, 0, ++startId);
        }
        // Once the service has stopped itself, its controller is destroyed.
        if (link != null && shadowOf(link.get()).isStoppedBySelf()) {
            link.destroy();
            link = null;
        }
        boolean finished = false;
        // Goes from the top down, so removing by index does not shift entries still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Task t = stack.get(i);
            if (t.c.get().isFinishing()) {
                stack.remove(i);
                close(t);
                finished = true;
                // The result goes back only if the caller is still on the stack, with the code and
                // intent that the finished activity set.
                if (t.parent != null && stack.contains(t.parent))
                    result(t.parent.c.get(), t.requestCode, shadowOf(t.c.get()).getResultCode(), shadowOf(t.c.get()).getResultIntent());
            }
        }
        Task top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The new top comes back only after something finished: restart then resume, because the
        // launch over it had stopped it.
        if (finished && top != null && top.stopped) {
            top.c.restart().resume();
            top.stopped = false;
        }
    }

    /**
     * onActivityResult is protected, so it is called by reflection; any reflective failure fails
     * the test.
     */
    private static void result(Activity parent, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(parent, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Real time let pass per 100 ms of the looper's clock: 100 while the app talks to the router over HTTP. */
    long realMsPerStep = 2;

    /** Runs the main looper in 100 ms steps of its clock (and the system's work) until done, at most maxMs. */
    void run(BooleanSupplier done, long maxMs) {
        // t counts looper time, and the timeout check comes after done, so maxMs 3000 checks at t
        // = 0, 100 … 3100 (32 times) and then throws. With maxMs 0 it checks at 0 and 100.
        for (long t = 0; ; t += 100) {
            pump();
            if (done.getAsBoolean())
                return;
            if (t > maxMs)
                throw new AssertionError("not reached within " + maxMs + " ms; on " + top().getClass().getSimpleName());
            // Advances the main looper's clock by 100 ms and runs the tasks due in that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Real sleep lets work on other threads, such as the HTTP calls named above, keep
                // pace with looper time.
                Thread.sleep(realMsPerStep);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        // With done always true this is a single pump; the looper then runs the tasks already due
        // without moving its clock.
        run(() -> true, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T at(Class<T> screen) {
        return at(screen, 3000);
    }

    <T extends Activity> T at(Class<T> screen, long maxMs) {
        // On timeout the error names the screen that is actually on top.
        run(() -> screen.isInstance(top()), maxMs);
        return screen.cast(top());
    }

    void click(int id) {
        // Idling before the click makes the current screen the top, and idling after it handles
        // what the click started.
        idle();
        top().findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void tap(ListView list, int position) {
        idle();
        // Builds the row view from the adapter and passes position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The login screen's wizard entry, paged to its last page, where button picks the path (BLE or Wi-Fi). */
    void openWizard(int button) {
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        login.findViewById(R.id.layout_wizard).performClick();
        Activity pager = at(Activity_Walkthrough_step_1_pager.class);
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Lets the page change finish before the path button is clicked.
        idle();
        pager.findViewById(button).performClick();
    }

    /** Logs in on Activity_Login, opens Bedroom's node screen from the dashboard and, once it has loaded, taps its settings item. */
    void bedroomSettings(String user, String password, boolean remember) {
        // HTTP to the router runs on other threads, so each step sleeps 100 ms of real time;
        // callers may set it back afterwards.
        realMsPerStep = 100;
        Activity_Login login = (Activity_Login) launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        login.accountField.setText(user);
        login.passwordField.setText(password);
        login.rememberCheckBox.setChecked(remember);
        login.loginButton.performClick();
        HomeActivity home = at(HomeActivity.class, 30000);
        RecyclerView nodes = home.findViewById(R.id.recyclerView_node_maps);
        // Waits until the node list has an adapter with at least one item.
        run(() -> nodes != null && nodes.getAdapter() != null && nodes.getAdapter().getItemCount() > 0, 30000);
        View[] bedroom = new View[1];
        // A one-element array lets the lambda keep the view it found; the wait ends when the
        // lookup for Bedroom returns non-null.
        run(() -> (bedroom[0] = ClientsScreensTest.text(nodes, "Bedroom")) != null, 20000);
        // Walks up to the nearest clickable ancestor, which receives the click.
        while (!bedroom[0].isClickable())
            bedroom[0] = (View) bedroom[0].getParent();
        bedroom[0].performClick();
        // The settings item is clicked only after the fragment in flContent is a
        // DeviceRangeFragment titled Bedroom.
        run(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return f instanceof DeviceRangeFragment
                    && ((TextView) f.getView().findViewById(R.id.text_content_title)).getText().toString().equals("Bedroom");
        }, 30000);
        // With maxMs 0 the click happens in one pass, right after a pump.
        run(() -> { shadowOf(home).clickMenuItem(R.id.action_setting); return true; }, 0);
    }
}
