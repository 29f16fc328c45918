/*
 * Test harness for the mesh router stand-in (MeshRouter): a JUnit rule that starts it on this
 * machine for each test, points the app's settings at it and stops it afterwards.
 *
 *   @Rule public final RouterRule router = new RouterRule();
 *   ... router.state().adminPassword = "secret";         // before the app talks to it
 *   ... RouterRule.await(() -> activity.isFinishing(), 20000);
 *   ... synchronized (router.state()) { assertEquals("NewNet", router.state().wifi("WifiSsid")); }
 *
 * Settings it makes: AppConfig.discoveryHost/discoveryPort (the UDP discovery goes to the
 * stand-in), AppConfig.firmwareListUrl and cameraFirmwareListUrl (the vendor's firmware lists),
 * and the system property udptunnel.router = UID:httpPort:httpsPort (the tunnel stand-in's way to
 * the router).
 */
package stubs.router;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.common.AppConfig;

import static org.robolectric.Shadows.shadowOf;

public class RouterRule extends ExternalResource {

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
        System.setProperty("udptunnel.router", uid + ":" + router.httpPort + ":" + router.httpsPort);
    }

    @Override
    protected void before() throws Throwable {
        router.discoveryPort = 0;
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
