/*
 * Runs UDP discovery only and reports one device's address and meshId through SearchCallback. The
 * report comes from a timer 500 ms after start, from a null device callback once two rounds have
 * passed, or from the first device with a meshId when no filter is set. Unlike LoginProcess, it
 * keeps every found device and uses only ipAddress, not the note.
 */
package connect;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import app.common.AppConfig;
import app.common.LocalizedActivity;

import com.MelbeRel.EnMesh.discovery.DiscoveryListener;
import com.MelbeRel.EnMesh.discovery.UdpDiscovery;
import com.MelbeRel.EnMesh.gatt.MeshDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchOnlyProcess extends LocalizedActivity implements DiscoveryListener {
    private final String logTag = "LoginProcess_only_udpsearch";
    private BonjourWatcher gattSession = null;
    /**
     * Milliseconds after start before the timer task stops discovery and reports whatever has been
     * found.
     */
    private final int searchDelay = 500;
    /**
     * Round count at which a null device callback ends the search.
     */
    private final int requiredCount = 2;
    private ArrayList<MeshDevice> devices = new ArrayList<MeshDevice>();
    public SearchCallback callback;
    private String serviceType = "_senao-camera._tcp.local.";
    public Boolean autoLogin = false;
    private final boolean debugEnabled = AppConfig.isDebug;
    public String resolvedAddress = "";
    private Timer searchTimer     = null;
    private TimerTask searchTask;
    private UdpDiscovery udpSearcher     = null;
    public String meshId = "";
    /**
     * Not read by the methods of this class.
     */
    public int    mode   = 0;
    private BonjourWatcher.BonjourListener gattCallback;
    public Activity activity;


    public interface SearchCallback {
        abstract void onResult(String address, String meshId);
    }

    /**
     * activity must be passed here because startUdpSearch reads it for the Wi-Fi service. The
     * timer is a daemon Timer, so the report it triggers runs on the timer thread, not the UI
     * thread.
     */
    public void start(Activity act) {
        activity = act;
        devices.clear();
        resolvedAddress = "";
        startUdpSearch();

        if(searchTimer == null)
            searchTimer = new Timer(true);
        searchTask = new TimerTask() {
            @Override
            public void run() {
                releaseConnector();
                reportDevice();
            }
        };
        searchTimer.schedule(searchTask , searchDelay);
    }


    public void startUdpSearch() {
        // Feeds one fixed device record to onDeviceFound instead of searching; udpSearcher then
        // stays null.
        if(MeshHttpConnector.WITH_FAKE) {
            // set fake device
            String data = "ver=1,model=\"EMR3000\",fwver=\"1.50.1.1\",ipaddr=\"192.168.0.1\",macaddr=\"00:aa:bb:cc:33:66\",mesh_id=\"63530012\"";
            this.onDeviceFound(UdpDiscovery.parseDeviceData(data));
            return;
        }

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        udpSearcher = new UdpDiscovery(wifiManager);
        udpSearcher.setListener(this, false);
        udpSearcher.start();
    }

    private void stopUdpSearch() {
        if (udpSearcher != null) {
            udpSearcher.stopDiscovery();
        }
    }

    private void releaseConnector() {
        stopUdpSearch();
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... args) {
                if(gattSession != null) {
                    gattSession.addListener(gattCallback);

                    gattSession.stopBrowse();

                    gattSession.release();
                    gattSession = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

            }
        }.execute();
    }

    /**
     * Requires udpSearcher. With requiredCount 2, rounds 1 and 2 give false and true.
     */
    private boolean hasEnoughDevices() {
        if(debugEnabled) Log.d("00", "count "+udpSearcher.getRound() +" "+ requiredCount);
        return udpSearcher.getRound() >= requiredCount;
    }

    @Override
    public void onDeviceFound(MeshDevice dev) {
        if(dev==null){
            Log.e("result", "null "+hasEnoughDevices());
            if(hasEnoughDevices()) {
                releaseConnector();
                reportDevice();
            }
            return;
        }
        // Devices with an empty meshId are skipped. Every other device is appended, and with no
        // filter the first one triggers the report at once.
        if(!dev.meshId.equals("")) {
            devices.add(dev);
            if(meshId.equals("")) { // no need to filter
                    releaseConnector();
                    reportDevice();
            }
        }
    }



    // report the found device to the callback
    private void reportDevice() {
        // Failure texts are passed in the address argument, so callers tell them apart by string.
        if (devices.isEmpty() || devices.size() == 0) {
            callback.onResult("No Device scanned","");
        } else {
            //Mesh Mode
            if (!meshId.equals("")) {
                // The last device whose meshId matches wins; its ipAddress is used.
                for (int i = 0; i < devices.size(); i++) {
                    MeshDevice dev = devices.get(i);
                    if (dev.meshId.equals(meshId)) {
                        resolvedAddress = dev.ipAddress;
                    }
                }
            }
            //General Mode
            else {
                resolvedAddress = devices.get(0).ipAddress;
            }
            // start resets resolvedAddress to "", so a filtered search with no match reports "No
            // Device Mesh_ID match".
            if (resolvedAddress.equals("")) {
                callback.onResult("No Device Mesh_ID match", "");
            } else
                callback.onResult(resolvedAddress, meshId.equals("") ? devices.get(0).meshId : meshId);
        }
    }

}
