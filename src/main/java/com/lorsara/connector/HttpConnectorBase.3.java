package com.lorsara.connector;

import android.os.Handler;
import com.lorsara.log.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransmitAgent.Encryptor {
    private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();
    static boolean DEBUG = false;

    /**
     * While false, refreshAliveList does nothing and deactivate stops waiting.
     */
    private static boolean workOn = false;
    /**
     * Shared by single and list checks. Keys are connector instances or UID strings, and values
     * are the ConfigEntry to report back.
     */
    private static HashMap<Object, ConfigEntry> mCheckAliveDeviceMap = new HashMap<>();
    /**
     * Read under its own lock by refreshAliveList. For non-list tasks, the authorizer is cast to
     * HttpConnectorBase.
     */
    private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<>();
    private static HostConfigListener mDeviceCheckAliveListener = null;
    private static String mSubclassName = null;
    private static TunnelCenter mTunnelCenter;

    protected String mUserName, mPassword, mDDNS, mUID;
    protected LinkType mLinkType;
    protected int mHostPort;
    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    /**
     * -1 until a check sets it. Each single check resets it before probing.
     */
    protected int mNatType = -1;
    protected String mDirectAccessHost = null;
    private boolean probeCancelled = false;

    /**
     * Also the lock for the login level, including when a list check copies state between
     * connectors that share a UID.
     */
    private final LoginMode2 mLoginMode = new LoginMode2();
    private String mLoginRequestCache = null;
    protected String mLoginPath = "";

    protected TransmitAgent mTxAgent;

    public enum AliveStatus {UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE}

    public enum LinkType {IP_DNS, UID, UID_IP, UID_DDNS, UID_LAN}

    public enum LoginMode {UNKNOWN, ERROR, GUEST, ADMIN}

    /**
     * Status captured when a result is built. connector is null when no connector matches the UID.
     */
    public static class ConnectorStatus {
        public final HttpConnectorBase connector;
        public final AliveStatus status;

        public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
            this.connector = connector;
            this.status = status;
        }
    }

    /**
     * A container class for holding 2 objects
     */
    public static final class Pair2 {
        public final Object first;
        public final Object second;

        public Pair2(Object obj1, Object obj2) {
            first = obj1;
            second = obj2;
        }
    }

    /**
     * Pushes each host's last known alive status to the listener without probing. Returns true if
     * any host matched a registered connector.
     */
    protected static boolean refreshAliveList(HostConfigListener changeListener, Handler handler, ConfigEntry[] hosts) {
        if (!workOn) {
            return false;
        } else if (registrationMap.isEmpty()) {
            if (DEBUG)
                FileLogger.warn("HttpConnectorBase", "alive list check: not ready yet.");
            return false;
        } else {
            // Pending checks are cancelled first, and then the shared listener is taken over.
            cancelAliveChecks((Handler) null, false);
            mDeviceCheckAliveListener = changeListener;
            HashMap<ConfigEntry, HttpConnectorBase> map = new HashMap<>();
            ArrayList<ConfigEntry> configEntries = null;
            HashMap<String, ArrayList<ConfigEntry>> uidHostMap = new HashMap<>();
            HashMap<HttpConnectorBase, Thread> threadMap = new HashMap<>();
            int count = 0;
            int hostCount = hosts.length;

            for (int i = 0; i < hostCount; ++i) {
                ConfigEntry host = hosts[i];
                // Only hosts whose value passes isSenaoUid are grouped, keyed by that UID, to
                // match the UIDs of list checks below.
                if (TunnelCenter.isSenaoUid(host.value)) {
                    configEntries = uidHostMap.get(host.value);
                    if (configEntries == null) {
                        configEntries = new ArrayList<>();
                        uidHostMap.put(host.value, configEntries);
                    }
                    configEntries.add(host);
                }
            }

            synchronized (mCheckAliveTasks) {
                Iterator<LoginRequest> taskIterator = mCheckAliveTasks.keySet().iterator();

                // This loop always leaves through the break after a single pass.
                while (true) {
                    while (taskIterator.hasNext()) {
                        LoginRequest token = taskIterator.next();
                        Thread thread = mCheckAliveTasks.get(token);
                        // A running single check is remembered per connector. A list check marks
                        // every grouped host under its UIDs at once.
                        if (!token.requestName.equals("checkalivelist")) {
                            if (thread != null && thread.isAlive()) {
                                threadMap.put((HttpConnectorBase) token.authorizer, thread);
                            }
                        } else {
                            String[] uids = (String[]) token.extra;
                            boolean inProgress = thread != null && thread.isAlive();
                            int uidCount = uids.length;

                            for (int u = 0; u < uidCount; ++u) {
                                String uid = uids[u];
                                configEntries = null;
                                for (String key : uidHostMap.keySet()) {
                                    if (key.equals(uid)) {
                                        configEntries = uidHostMap.get(key);
                                        break;
                                    }
                                }
                                if (configEntries != null) {
                                    Iterator<ConfigEntry> entryIterator = configEntries.iterator();

                                    while (entryIterator.hasNext()) {
                                        ConfigEntry entry = entryIterator.next();
                                        HttpConnectorBase connector = null;
                                        synchronized (registrationMap) {
                                            connector = registrationMap.get(entry.key);
                                        }

                                        if (connector != null) {
                                            // A list check still running shows UNKNOWN. A finished
                                            // one passes the connector's status through unchanged,
                                            // UNKNOWN included.
                                            if (inProgress) {
                                                entry.apply(AliveStatus.UNKNOWN);
                                            } else {
                                                entry.apply(connector.mAliveStatus);
                                            }

                                            map.put(entry, connector);
                                            // count only ever reaches 1 and serves as the flag for
                                            // the return value.
                                            if (count == 0) {
                                                ++count;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ConfigEntry host = null;
                    hostCount = hosts.length;

                    for (int j = 0; j < hostCount; ++j) {
                        host = hosts[j];
                        // Hosts already set from a list check are skipped, so the list result
                        // takes precedence here.
                        if (!map.containsKey(host)) {
                            HttpConnectorBase connector = null;
                            synchronized (registrationMap) {
                                connector = registrationMap.get(host.key);
                            }

                            if (connector == null) {
                                if (DEBUG)
                                    FileLogger.error("HttpConnectorBase", "check alive list quick: get invalid device GUID=" + host.key + "!");
                                host.apply(AliveStatus.ERROR);
                                // A host without a registered connector still goes into the map
                                // with a null connector, so every host reaches the listener.
                                map.put(host, null);
                            } else {
                                if (count == 0) {
                                    ++count;
                                }

                                Thread thread = threadMap.get(connector);
                                boolean running = thread != null && thread.isAlive();
                                if (running) {
                                    host.apply(AliveStatus.UNKNOWN);
                                } else {
                                    // Here UNKNOWN is shown as ERROR, unlike in the list-check
                                    // pass.
                                    host.apply(connector.mAliveStatus == AliveStatus.UNKNOWN ? AliveStatus.ERROR : connector.mAliveStatus);
                                }

                                map.put(host, connector);
                            }
                        }
                    }

                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "check awaiting in progress: " + map.size());
                    }
                    break;
                }
            }

            // The listener is read into a local and called after the task lock is released.
            HostConfigListener listener = mDeviceCheckAliveListener;
            if (listener != null) {
                listener.onHostsUpdated(map);
            }

            return count != 0;
        }
    }

    protected boolean checkAliveWithExtra(ConfigEntry entry, String loginRequest, Handler listener, int extra, boolean skipUidCheck) {
        // The cached request body stays on the instance, so later checks through the four-argument
        // form also send it instead of building one from the stored credentials.
        mLoginRequestCache = loginRequest;
        return checkAliveWithExtra(entry, listener, extra, skipUidCheck);
    }

    /**
     * One listener is shared by all connectors, and refreshAliveList also replaces it.
     */
    protected static void setDeviceCheckAliveListener(HostConfigListener l) {
        mDeviceCheckAliveListener = l;
    }
}
