/*
 * Watches the local network over DNS-SD for _http._tcp. services and turns each resolved one into
 * a MeshDevice reported to listeners. The flow is browse, then resolve, then optionally filter on
 * the TXT record and model prefix, then build and store the device, then notify: found services
 * are resolved once, and lost services are reported as removed under the key recorded when they
 * were added. Three maps are shared by these steps: devicesByName and macToDevice hold devices by
 * key, and nameToMac maps a service name to that key. Listeners are held weakly. Call startBrowse
 * to begin, and stopBrowse or release to end.
 */
package connect;

import android.content.Context;
import android.util.Log;

import com.MelbeRel.EnMesh.gatt.MeshDevice;
import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.ResolveListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BonjourWatcher {

    public enum BonjourError {
        SERVICE_LOST,
        SERVICE_FAILED,
        RESOLVE_FAILED,
        QUERY_FAILED,
        RESOLVE_LOST_FAILED
    }

    /**
     * The deviceId passed to listeners is the key built in onServiceResolved: the MAC, else the IP
     * address, else a counter string.
     */
    public interface BonjourListener {
        void onError(BonjourError errorType, int errorCode, String errorDescription);
        void onDeviceRemoved(String deviceId);
        void onDeviceAdded(String deviceId, MeshDevice meshDevice);
    }

    /**
     * Set from startBrowse's filterSRV; when false, resolved services skip both the TXT-record
     * check and the model-prefix check.
     */
    private boolean enabled = true;
    private DNSSDService browser = null;
    private HashMap<String, MeshDevice> devicesByName = new HashMap<>();
    /**
     * Weak references, so a listener with no other strong reference can be collected and silently
     * stop getting events.
     */
    private ArrayList<WeakReference<BonjourListener>> listeners = new ArrayList<>();
    /**
     * Service name to device key; entries are removed only by release, so a lost service keeps its
     * entry.
     */
    private Map<String, String> nameToMac = new HashMap<>();
    private Map<String, MeshDevice> macToDevice = new HashMap<>();

    /**
     * TXT record keys; isValidTxtRecord requires all of them except ipv6.
     */
    private final String KEY_MAC_ADDR = "macaddr", KEY_IP_ADDR = "ipaddr", KEY_VERSION = "ver"
            , KEY_FW_VERSION = "fwver", KEY_STV_TYPE = "stv_type", KEY_MESH_ID = "mesh_id"
            , KEY_MODEL = "model", KEY_IPV6 = "ipv6";
    /**
     * With filtering on, only models whose name starts with one of these prefixes are kept.
     */
    private final String PREFIX_ESR = "ESR", PREFIX_EMR = "EMR";
    private Context context = null;
    private DNSSD dnssd;

    public BonjourWatcher(Context context) {
        Log.d("BonjourWatcher", "renew bonjour");
        this.context = context;
        dnssd = new DNSSDBindable(context);
    }

    /**
     * Adds a listener at most once, comparing by identity, and prunes references whose listener
     * has been collected; a null listener is ignored.
     */
    public void addListener(BonjourListener listener) {
        if (listener == null) {
            return;
        }
        boolean exists = false;
        ArrayList<WeakReference<BonjourListener>> needRemove = new ArrayList<>();
        for (WeakReference<BonjourListener> it : listeners) {
            if (it.get() == null) {
                // Only GC the listener
                needRemove.add(it);
            } else if (it.get() == listener) {
                exists = true;
            }
        }

        if (!exists) {
            WeakReference<BonjourListener> it = new WeakReference<>(listener);
            listeners.add(it);
        }

        // Stale references are removed after the loop, because removing inside the for-each would
        // throw ConcurrentModificationException.
        for (WeakReference<BonjourListener> collectedIt : needRemove) {
            listeners.remove(collectedIt);
        }
    }

    /**
     * Stops browsing and drops all cached devices, service mappings and listeners; listeners must
     * be added again before a later startBrowse will report anything.
     */
    public void release() {
        Log.d("BonjourWatcher", "release bonjour");
        stopBrowse();
        devicesByName.clear();
        macToDevice.clear();
        nameToMac.clear();
        listeners.clear();
    }

    /**
     * Returns false only when the browse request throws DNSSDException; later failures arrive
     * through operationFailed as SERVICE_FAILED.
     */
    public boolean startBrowse(boolean clearCache, boolean filterSRV) {
        Log.d("BonjourWatcher", "register NSD service..." + (filterSRV ? "" : " no filter"));
        enabled = filterSRV;
        // Only devicesByName is cleared; macToDevice and nameToMac keep their entries, so an
        // already known MAC still triggers the early notify in resolveService.
        if (clearCache) {
            devicesByName.clear();
        }
        try {
            browser = dnssd.browse("_http._tcp.", new BrowseListener() {
                @Override
                public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    Log.d("BonjourWatcher", "Found " + serviceName);
                    resolveService(flags, ifIndex, serviceName, regType, domain);
                }

                @Override
                public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    Log.w("BonjourWatcher", "Lost " + serviceName);
                    resolveLostService(flags, ifIndex, serviceName, regType, domain);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    Log.e("BonjourWatcher", "error: " + errorCode);
                    notifyError(BonjourError.SERVICE_FAILED, errorCode, "operationFailed");
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Does nothing when no browse is active, so calling it twice is harmless.
     */
    public void stopBrowse() {
        if (browser != null) {
            Log.d("BonjourWatcher", "unregister NSD service.");
            browser.stop();
            browser = null;
        }
    }

    /**
     * Returns true only when every required key is present; a null map returns false without
     * logging, and an empty map logs an empty string and returns false.
     */
    private boolean isValidTxtRecord(Map<String, String> dnsTxtRecords) {
        boolean ret = false;
        String strTxtRecord = "";
        if (dnsTxtRecords == null) {
            return ret;
        }
        // Builds a log string such as {macaddr:x,ver:y}; the pairs appear in the map's own
        // iteration order.
        for(String key: dnsTxtRecords.keySet()) {
            if (strTxtRecord.isEmpty()) {
                strTxtRecord = "{" + key + ":" + dnsTxtRecords.get(key);
            } else {
                strTxtRecord += "," + key + ":" + dnsTxtRecords.get(key);
            }
        }
        if(!strTxtRecord.isEmpty()) {
            strTxtRecord += "}";
        }
        Log.d("BonjourWatcher", "dnsRecords=" + strTxtRecord);

        // ipv6 is not required, so a record without it still passes and the device gets a null
        // note.
        if (dnsTxtRecords.containsKey(KEY_MAC_ADDR) && dnsTxtRecords.containsKey(KEY_VERSION) &&
                dnsTxtRecords.containsKey(KEY_IP_ADDR) && dnsTxtRecords.containsKey(KEY_STV_TYPE) &&
                dnsTxtRecords.containsKey(KEY_MESH_ID) && dnsTxtRecords.containsKey(KEY_MODEL) &&
                dnsTxtRecords.containsKey(KEY_VERSION) && dnsTxtRecords.containsKey(KEY_FW_VERSION)) {
            ret = true;
        }

        return ret;
    }

    private void resolveService(int flags, int ifIndex, final String serviceName, final String regType, final String domain) {
        try {
            dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                @Override
                public void serviceResolved(DNSSDService resolver, int resolvedFlags, int resolvedIfIndex, String fullName, String hostName, int port, Map<String,String> txtRecord) {
                    // The resolver is stopped on its first result, so each found service is
                    // resolved only once per serviceFound.
                    resolver.stop();
                    if (enabled) {
                        if (!isValidTxtRecord(txtRecord)) {
                            Log.d("BonjourWatcher", "txtRecord is null or contains key is not correct.");
                            return;
                        } else {
                            String modelName = txtRecord.get(KEY_MODEL);
                            // For example a model "ESR-100" passes, while a null model or
                            // "ABC-100" is dropped without notifying anyone.
                            if (modelName == null || !(modelName.startsWith(PREFIX_ESR) || modelName.startsWith(PREFIX_EMR))) {
                                return;
                            }
                        }
                    }

                    Log.d("BonjourWatcher", "Resolved " + hostName);
                    String mac = txtRecord.get(KEY_MAC_ADDR);
                    // A MAC already in macToDevice is first announced with the stored device, and
                    // then announced again by onServiceResolved, so listeners can get two
                    // onDeviceAdded calls for one resolve.
                    if (macToDevice.containsKey(mac)) {
                        nameToMac.put(serviceName, mac);
                        notifyDeviceAdded(mac, macToDevice.get(mac));
                    }

                    onServiceResolved(resolvedFlags, resolvedIfIndex, serviceName, regType, domain, hostName, port, txtRecord);
                }

                @Override
                public void operationFailed(DNSSDService bWservice, int errorCode) {
                    notifyError(BonjourError.RESOLVE_FAILED, errorCode, "operationFailed");
                }
            });

        } catch (DNSSDException e) {
            e.printStackTrace();
            notifyError(BonjourError.RESOLVE_FAILED, e.getErrorCode(), e.getMessage());
        }
    }

    private void onServiceResolved(int flags, int ifIndex, String serviceName, String regType,
                                   String domain, String hostname, int port, Map<String, String> txtRecords) {
        String ipAddr = null, macAddr = null, modelName = null, fwVersion = null,
                strMeshID = null, ipv6 = null, generateRate = null, keyIndex;
        boolean isSTVType0 = false;

        Map<String,String> txtRecord = txtRecords;
        if (txtRecord != null) {
            ipAddr = txtRecord.get(KEY_IP_ADDR);
            macAddr = txtRecord.get(KEY_MAC_ADDR);
            generateRate = txtRecord.get(KEY_VERSION);
            modelName = txtRecord.get(KEY_MODEL);
            strMeshID = txtRecord.get(KEY_MESH_ID);
            // True only when stv_type is exactly "0"; any other value or a missing key gives
            // false.
            isSTVType0 = "0".equals(txtRecord.get(KEY_STV_TYPE));
            fwVersion = txtRecord.get(KEY_FW_VERSION);
            ipv6 = txtRecord.get(KEY_IPV6);
        }

        if (modelName == null) {
            modelName = "";
        }
        // Fallback chain for the key: the MAC, else the IP address, else an empty string that the
        // counter below replaces.
        if (macAddr == null) {
            macAddr = ipAddr;
        }
        if (macAddr == null) {
            macAddr = "";
        }
        if (generateRate == null) {
            generateRate = "";
        }

        Log.d("BonjourWatcher", "bonjour (" + devicesByName.size() + "): {flags=" + flags + ", modelName=" + modelName +
                ", mac=" + macAddr + ", ipaddr=" + ipAddr + ", ipv6=" + ipv6 + ", version=" + generateRate + ", MeshID=" + strMeshID +
                ", SRV type=" + isSTVType0 + ", fw_version=" + fwVersion + ", domain='" + domain +
                "', regType='" + regType + "', serviceName='" + serviceName + "', ifIndex=" + ifIndex +
                ", hostname='" + hostname + "', port=" + port + "}");
        // The key is the MAC, and listeners receive the same key as deviceId.
        keyIndex = macAddr;

        MeshDevice meshDevice = new MeshDevice(modelName, strMeshID, fwVersion, ipAddr, macAddr, isSTVType0, generateRate);
        meshDevice.setNote(ipv6);
        // With no MAC and no IP, the key becomes the current number of stored devices, for example
        // "2" when two are stored; a later device can reuse that key and be merged into the same
        // entry.
        if (macAddr.isEmpty()) {
            keyIndex = (devicesByName.size() + "");
        }
        storeDevice(keyIndex, meshDevice);
        // Kept so a later serviceLost can report the removal under the same key.
        nameToMac.put(serviceName, keyIndex);
        notifyDeviceAdded(keyIndex, meshDevice);
    }

    private void resolveLostService(int flags, int ifIndex, final String serviceName, final String regType, final String domain) {

        // Removal is reported from the recorded key before any network call, so it is reported
        // even if the resolve below fails; unknown service names report nothing.
        if (nameToMac.containsKey(serviceName)) {
            notifyDeviceRemoved(nameToMac.get(serviceName));
        }

        try {
            // This resolve only logs the result or reports RESOLVE_LOST_FAILED; it does not change
            // any map.
            dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                @Override
                public void serviceResolved(DNSSDService resolver, int resolvedFlags, int resolvedIfIndex, String fullName, String hostName, int port, Map<String,String> txtRecord) {
                    resolver.stop();
                    Log.d("BonjourWatcher", "Resolved lost : serviceResolved, service name: " + fullName + "mac:" + txtRecord.get("macaddr"));

                }

                @Override
                public void operationFailed(DNSSDService bWservice, int errorCode) {
                    Log.d("BonjourWatcher", "Resolved lost fail: operationFailed, " + errorCode);
                    notifyError(BonjourError.RESOLVE_LOST_FAILED,errorCode, "operationFailed");
                }
            });

        } catch (DNSSDException e) {
            e.printStackTrace();
            notifyError(BonjourError.RESOLVE_LOST_FAILED,e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Collected listeners are skipped here but only pruned in addListener.
     */
    private void notifyError(BonjourError errorType, int errorCode, String errorDescription) {
        for (WeakReference<BonjourListener> it : listeners) {
            BonjourListener listener = it.get();
            if (listener != null) {
                listener.onError(errorType, errorCode, errorDescription);
            }
        }
    }

    private void notifyDeviceAdded(String deviceId, MeshDevice meshDevice) {
        for (WeakReference<BonjourListener> it : listeners) {
            BonjourListener listener = it.get();
            if (listener != null) {
                listener.onDeviceAdded(deviceId, meshDevice);
            }
        }
    }

    private void notifyDeviceRemoved(String deviceId) {
        for (WeakReference<BonjourListener> it : listeners) {
            BonjourListener listener = it.get();
            if (listener != null) {
                listener.onDeviceRemoved(deviceId);
            }
        }
    }

    /**
     * Stores a new device or merges it into the existing entry in both maps. On first sight both
     * maps hold the same instance, so a later mergeFrom reaches it twice; once startBrowse(true,
     * ...) has cleared devicesByName, the two maps can hold separate instances. A null deviceId
     * falls back to the device's macAddress.
     */
    private void storeDevice(String deviceId, MeshDevice meshDevice) {
        if (meshDevice == null) {
            return;
        }
        if (deviceId == null) {
            deviceId = meshDevice.macAddress;
        }

        if (!devicesByName.containsKey(deviceId)) {
            devicesByName.put(deviceId, meshDevice);
        } else {
            devicesByName.get(deviceId).mergeFrom(meshDevice);
        }
        if (!macToDevice.containsKey(deviceId)) {
            macToDevice.put(deviceId, meshDevice);
        } else {
            macToDevice.get(deviceId).mergeFrom(meshDevice);
        }
    }
}
