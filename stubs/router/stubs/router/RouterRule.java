/*
 * Test harness for the mesh router stand-in (MeshRouter): a JUnit rule that starts it on this
 * machine for each test, points the app's settings at it and stops it afterwards.
 *
 *   @Rule public final RouterRule router = new RouterRule();
 *   ... router.state().adminPassword = "secret";         // before the app talks to it
 *   ... RouterRule.await(() -> activity.isFinishing(), 20000);
 *   ... synchronized (router.state()) { assertEquals("NewNet", router.state().wifi("WifiSsid")); }
 *   ... router.held(() -> "NewNet".equals(router.state().wifi("WifiSsid")));  router.received("Logout")
 *
 * Address: router.host (127.x.y.1, below), ports router.httpsPort 9091 / httpPort 9090.
 * Settings it makes: AppConfig.discoveryHost/discoveryPort (the UDP discovery goes to the
 * stand-in), AppConfig.firmwareListUrl and cameraFirmwareListUrl (the vendor's firmware lists),
 * and the system property udptunnel.router = UID:httpPort:httpsPort of its listeners on 127.0.0.1
 * (the tunnel stand-in's way to the router).
 */
package stubs.router;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.common.AppConfig;

import static org.robolectric.Shadows.shadowOf;

public class RouterRule extends ExternalResource {

    /**
     * The stand-in listens on a loopback network of this test JVM (127.x.y.1, its satellites .2 and
     * .3): the app's API ports are fixed (9090/9091), and other test runs on this machine use theirs.
     */
    private static final long PID = ProcessHandle.current().pid();
    private static final String NET = "127." + (1 + PID / 250 % 250) + "." + (1 + PID % 250) + ".";

    public final MeshRouter router = new MeshRouter();
    private String oldHost, oldFirmwareList, oldCameraList;
    private int oldPort;

    public RouterState state() {
        return router.state();
    }

    /** The UID the router answers to (Login reply, discovery, the tunnel stand-in). */
    public void setUid(String uid) {
        synchronized (state()) {
            state().uid = state().main().uid = uid;
        }
        System.setProperty("udptunnel.router", uid + ":" + router.tunnelPorts());
    }

    @Override
    protected void before() throws Throwable {
        router.discoveryPort = 0;
        router.host = NET + "1";
        for (int i = 1; i < state().nodes.size(); i++)
            state().nodes.get(i).ip = NET + (i + 1);
        router.start();
        oldHost = AppConfig.discoveryHost;
        oldPort = AppConfig.discoveryPort;
        oldFirmwareList = AppConfig.firmwareListUrl;
        oldCameraList = AppConfig.cameraFirmwareListUrl;
        AppConfig.discoveryHost = router.host;
        AppConfig.discoveryPort = router.discoveryPort();
        AppConfig.firmwareListUrl = router.firmwareListUrl();
        AppConfig.cameraFirmwareListUrl = router.cameraFirmwareListUrl();
        setUid(state().uid);
    }

    @Override
    protected void after() {
        router.stop();
        AppConfig.discoveryHost = oldHost;
        AppConfig.discoveryPort = oldPort;
        AppConfig.firmwareListUrl = oldFirmwareList;
        AppConfig.cameraFirmwareListUrl = oldCameraList;
        System.clearProperty("udptunnel.router");
    }

    /** Whether the app has sent command to the stand-in. */
    public boolean received(String command) {
        synchronized (state()) {
            return state().commands.contains(command);
        }
    }

    /** Waits (as await) until what the stand-in holds satisfies check, read under its lock. */
    public void held(BooleanSupplier check) {
        await(() -> {
            synchronized (state()) {
                return check.getAsBoolean();
            }
        }, 40000);
    }

    /**
     * Runs the main looper (its clock moving with real time, so postDelayed work comes due) while
     * the connector's threads talk to the stand-in, until done holds; fails after timeoutMs.
     */
    public static void await(BooleanSupplier done, long timeoutMs) {
        long until = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("not reached within " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
