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

    protected static boolean checkAliveList(ConfigEntry[] connectors, String[] uids, Handler listener, int extra) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        } else if (connectors != null && uids != null) {
            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "send request to check alive list " + uids[0] + "... (" + uids.length + "):");
            }

            String uid;
            // Any null or invalid UID aborts the whole list before the shared map is touched.
            for (int i = 0; i < uids.length; ++i) {
                uid = uids[i];
                if (uid == null || !TunnelCenter.isValidUid(uid)) {
                    if (DEBUG) {
                        FileLogger.error("HttpConnectorBase", "invalid UID " + uid + " in device list, op aborted.");
                    }

                    return false;
                }
            }

            // List checks key by UID here, while single checks key by connector instance. Entries
            // pair by index, so connectors must be at least as long as uids, and a repeated UID
            // keeps the last connector given.
            synchronized (mCheckAliveDeviceMap) {
                for (int i = 0; i < uids.length; i++) {
                    mCheckAliveDeviceMap.put(uids[i], connectors[i]);
                }
            }

            // extra carries the UID array. onStart, onStop and getResult read it back as String[],
            // and refreshAliveList reads it from running tasks to see which UIDs a list check
            // covers.
            LoginRequest request = new LoginRequest("checkalivelist", null, null, true, listener, extra, null, null, uids) {
                @Override
                public void onStart() {
                    String[] uids = (String[]) extra;
                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR before check alive list key is already removed!");
                        }
                        loggedIn = true;
                        cancelled = false;
                        return;
                    }

                    String[] tuids = uids;
                    int tuidLen = uids.length;
                    for (int idx = 0; idx < tuidLen; ++idx) {
                        String uid = tuids[idx];
                        // Logged-in connectors under each UID are logged out before the list check
                        // runs.
                        HttpConnectorBase[] connectors = getConnectorsByUid(uid);
                        if (connectors != null) {
                            HttpConnectorBase[] hcs = connectors;
                            int hcLen = connectors.length;
                            for (int idx2 = 0; idx2 < hcLen; ++idx2) {
                                HttpConnectorBase connector = hcs[idx2];
                                if (connector.isLoggedIn(false)) {
                                    connector.clearLoginStatus(false);
                                }
                            }
                        }
                    }

                    checkDeviceAliveList(this, uids);
                    cancelled = true;
                    loggedIn = true;
                }

                @Override
                public void onStop() {
                    String[] uids = (String[]) extra;
                    ConfigEntry[] connectors = new ConfigEntry[uids.length];

                    int tuidLen;
                    synchronized (mCheckAliveDeviceMap) {
                        for (int idx = 0; idx < uids.length; ++idx) {
                            connectors[idx] = mCheckAliveDeviceMap.remove(uids[idx]);
                        }
                    }

                    // Only when another party has already taken these UIDs is the host listener
                    // told about every connector under them.
                    if (checkedAlive) {
                        ArrayList<HttpConnectorBase> connectorList = new ArrayList<>();
                        String[] tuids = uids;
                        tuidLen = uids.length;

                        for (int idx = 0; idx < tuidLen; ++idx) {
                            String uid = tuids[idx];
                            HttpConnectorBase[] conns = getConnectorsByUid(uid);
                            if (conns == null) {
                                if (DEBUG) {
                                    FileLogger.error("HttpConnectorBase", "ERROR cannot find connector for " + uid + " in check alive list cancelled!");
                                }
                            } else {
                                HttpConnectorBase[] hcs = conns;
                                int hcLen = conns.length;

                                for (int idx1 = 0; idx1 < hcLen; ++idx1) {
                                    HttpConnectorBase hc = hcs[idx1];
                                    connectorList.add(hc);
                                }
                            }
                        }

                        Iterator<HttpConnectorBase> connectorIterator = connectorList.iterator();

                        while (connectorIterator.hasNext()) {
                            HttpConnectorBase connector = connectorIterator.next();
                            if (mDeviceCheckAliveListener != null) {
                                mDeviceCheckAliveListener.onConfigLoaded(connector);
                            }
                        }
                    }

                }

                @Override
                public void deactivate() {
                    // Blocks the caller, polling every 100 ms, until the request goes inactive or
                    // workOn is cleared. An interrupt ends the wait early.
                    while (true) {
                        try {
                            Thread.sleep(100L);
                            if (active && workOn) {
                                continue;
                            }

                            return;
                        } catch (Exception e) {
                            FileLogger.logException("HttpConnectorBase", e);
                            return;
                        }
                    }
                }

                @Override
                public Object getResult() {
                    String[] uids = (String[]) extra;
                    ConfigEntry[] connectors = new ConfigEntry[uids.length];

                    int idx;
                    synchronized (mCheckAliveDeviceMap) {
                        for (idx = 0; idx < uids.length; ++idx) {
                            connectors[idx] = mCheckAliveDeviceMap.remove(uids[idx]);
                            // A missing entry means refreshAliveList, a cancel or a later request
                            // has already taken this UID, so the result goes to the host listener
                            // instead of being posted. A UID listed twice also sets this, because
                            // its second removal finds nothing.
                            if (connectors[idx] == null) {
                                checkedAlive = true;
                            }
                        }
                    }

                    // The map entries are removed before this test, so a bypassed request still
                    // releases its UIDs.
                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR check alive list key is already removed!");
                        }
                        cancelled = false;
                        return null;
                    } else {
                        ArrayList<ConnectorStatus> statuses = new ArrayList<>();
                        HashMap<String, Integer> uidMap = new HashMap<>();

                        for (idx = 0; idx < uids.length; ++idx) {
                            if (!uidMap.containsKey(uids[idx])) {
                                uidMap.put(uids[idx], idx);
                            }
                        }

                        HttpConnectorBase[] conns;
                        for (idx = 0; idx < uids.length; ++idx) {
                            HttpConnectorBase connector;
                            conns = getConnectorsByUid(uids[idx]);
                            if (conns == null) {
                                if (DEBUG) {
                                    FileLogger.debug("HttpConnectorBase", uids[idx] + " [" + idx + "] alive status unknown");
                                }

                                statuses.add(new ConnectorStatus(null, AliveStatus.UNKNOWN));
                            } else {
                                connector = conns[0];
                                // Later indexes of a repeated UID skip this block and only report
                                // the status the first pass left on the connector.
                                if (uidMap.get(uids[idx]) == idx) { // first occurrence of this UID in the list
                                    if (connector.mAliveStatus == AliveStatus.UNKNOWN)
                                        connector.mAliveStatus = AliveStatus.ERROR;

                                    LoginMode mode;
                                    if (connector.mAliveStatus == AliveStatus.ERROR) {
                                        synchronized (connector.mLoginMode) {
                                            connector.mLoginMode.level = syncLoginStatus(connector.mTxAgent);
                                            mode = connector.mLoginMode.level;
                                        }

                                        if (mode != LoginMode.UNKNOWN) {
                                            connector.mAliveStatus = mTunnelCenter.needsRelay(connector.mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                                        } else if (connector.mLinkType == LinkType.IP_DNS) {
                                            connector.mAliveStatus = AliveStatus.OFFLINE;
                                        } else {
                                            connector.resetLinkType();
                                        }
                                    } else {
                                        synchronized (connector.mLoginMode) {
                                            mode = connector.mLoginMode.level;
                                        }
                                    }

                                    if (checkedAlive && mDeviceCheckAliveListener != null) {
                                        mDeviceCheckAliveListener.onConfigLoaded(connector);
                                    }

                                    // other connectors sharing the UID take over the result of the first one
                                    for (int i = 1; i < conns.length; i++) {
                                        HttpConnectorBase mConnector = conns[i];
                                        synchronized (mConnector.mLoginMode) {
                                            mConnector.mAliveStatus = connector.mAliveStatus;
                                            // Response data is copied under the follower's own
                                            // login tag only when its login mode differs from the
                                            // first connector's.
                                            if (mConnector.mLoginMode.level != mode) {
                                                String key = mConnector.getLoginTag();
                                                mConnector.mTxAgent.setResponseData(key, connector.mTxAgent.getResponseData(key));
                                                mConnector.mLoginMode.level = mode;
                                            }
                                            if (mConnector.mLoginMode.level == LoginMode.UNKNOWN) {
                                                mConnector.resetLinkType();
                                            }
                                        }

                                        if (checkedAlive && mDeviceCheckAliveListener != null) {
                                            mDeviceCheckAliveListener.onConfigLoaded(mConnector);
                                        }
                                    }
                                }

                                statuses.add(new ConnectorStatus(connector, connector.mAliveStatus));
                                if (DEBUG) {
                                    FileLogger.debug("HttpConnectorBase", connector.mUID + " [" + idx + "] alive status: " + HttpConnectorBase.getAliveStatusString(connector.mAliveStatus));
                                }
                            }
                        }

                        // When the UIDs were taken elsewhere, the listener has already had each
                        // connector, so nothing is posted.
                        if (checkedAlive) {
                            return null;
                        } else {
                            // For uids {A, B} the result is Pair2({entry for A, entry for B},
                            // {ONLINE, OFFLINE}), with both arrays in uid order. With no UIDs the
                            // status array stays null and cancelled is left unset.
                            AliveStatus[] aliveStatuses = null;
                            if (statuses.size() > 0) {
                                cancelled = true;
                                aliveStatuses = new AliveStatus[statuses.size()];

                                for (int i = 0; i < statuses.size(); ++i) {
                                    aliveStatuses[i] = statuses.get(i).status;
                                }
                            }

                            return new Pair2(connectors, aliveStatuses);
                        }
                    }
                }
            };
            if (requestProc(request)) {
                return true;
            } else {
                // A refused request removes the UIDs it registered, so it leaves nothing in the
                // shared map.
                synchronized (mCheckAliveDeviceMap) {
                    int len = uids.length;

                    for (int idx = 0; idx < len; ++idx) {
                        uid = uids[idx];
                        mCheckAliveDeviceMap.remove(uid);
                    }

                    return false;
                }
            }
        } else {
            if (DEBUG) {
                FileLogger.error("HttpConnectorBase", "ERROR cannot process with null data!");
            }

            return false;
        }
    }

    /**
     * Parses comma-separated from:to pairs, so "80:8080,443:8443" gives {80=8080, 443=8443}. Items
     * without a colon, or with an empty side such as "1:", are skipped. Non-numeric or
     * space-padded numbers are logged and skipped. Fields after the second are ignored, so "1:2:3"
     * maps 1 to 2, and a repeated source port keeps the last value.
     */
    private static HashMap<Integer, Integer> parsePortPairs(String str) {
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "parse port pairs as [" + str + "]");
        }

        // An empty string gives one empty item, which yields an empty map. str must not be null.
        String[] ports = str.split(",");
        if (ports == null) {
            return null;
        } else {
            HashMap<Integer, Integer> map = new HashMap<>();

            for (int i = 0; i < ports.length; ++i) {
                String[] pair = ports[i].split(":");
                if (pair != null && pair.length >= 2) {
                    try {
                        map.put(Integer.valueOf(pair[0]), Integer.valueOf(pair[1]));
                    } catch (Exception e) {
                        FileLogger.logException("HttpConnectorBase", e);
                    }
                } else if (DEBUG) {
                    FileLogger.error("HttpConnectorBase", "illegal format found in port map list: " + ports[i]);
                }
            }

            return map;
        }
    }

    protected boolean checkAliveWithExtra(ConfigEntry entry, String loginRequest, Handler listener, int extra, boolean skipUidCheck) {
        // The cached request body stays on the instance, so later checks through the four-argument
        // form also send it instead of building one from the stored credentials.
        mLoginRequestCache = loginRequest;
        return checkAliveWithExtra(entry, listener, extra, skipUidCheck);
    }

    protected boolean checkAliveWithExtra(ConfigEntry extra, Handler listener, int extra2, boolean skipUidCheck) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        } else {
            if (DEBUG) {
                FileLogger.debug("HttpConnectorBase", "send request to check alive...(" + getDeviceName() + ")" + (skipUidCheck ? " skip UID check" : ""));
            }

            synchronized (mCheckAliveDeviceMap) {
                // Keyed by this connector. A later check replaces the entry, and the older request
                // detects that by identity.
                mCheckAliveDeviceMap.put(this, extra);
            }

            LoginRequest request = new LoginRequest("checkalive", mLoginPath, mLoginRequestCache != null ? mLoginRequestCache : getLoginRequestJson(mUserName, mPassword), true, listener, extra2, null, this, extra, skipUidCheck ? "SkipUID" : null) {
                @Override
                public void onStart() {
                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "ERROR before check alive key is already removed!");
                        }
                        loggedIn = true;
                        cancelled = false;
                    } else {
                        // SkipUID arrives through the session field. In that mode the host is
                        // probed over DDNS directly, and the request counts as logged in even when
                        // the probe fails.
                        final boolean noUid = session != null && session.equals("SkipUID");
                        // Status and NAT type are reset so that a value from an earlier check
                        // cannot leak into this result.
                        mAliveStatus = AliveStatus.UNKNOWN;
                        mNatType = -1;
                        if (noUid) {
                            mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                            mDirectAccessHost = null;
                            probeCancelled = false;
                            if (!probeDdns(mTxAgent, mDDNS, mHostPort, this))
                                clearLoginStatus(false);
                            loggedIn = true;
                        } else {
                            loggedIn = authorizer.verifyApiHost(this, true, true);
                        }
                    }
                }

                @Override
                public void onStop() {
                    // Every onStart path sets loggedIn, so the cleanup below is for a request that
                    // reaches onStop without onStart having run.
                    if (loggedIn) return;

                    synchronized (mCheckAliveDeviceMap) {
                        ConfigEntry entry = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
                        // Only this request's own entry is dropped, so a newer check registered
                        // for the same connector keeps its entry.
                        if (extra == entry) {
                            mCheckAliveDeviceMap.remove(extra);
                        }
                    }

                    if (DEBUG) {
                        FileLogger.debug("HttpConnectorBase", "cancelled check for " + authorizer.getDeviceTag());
                    }

                    if (checkedAlive) {
                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "switched device cancels check for " + authorizer.getDeviceTag());
                        }

                        if (mDeviceCheckAliveListener != null) {
                            mDeviceCheckAliveListener.onConfigLoaded(HttpConnectorBase.this);
                        }
                    }
                }

                @Override
                public void deactivate() {
                    // Same polling wait as the list check: every 100 ms until inactive or workOn
                    // is cleared.
                    while (true) {
                        try {
                            Thread.sleep(100L);
                            if (active && workOn) {
                                continue;
                            }

                            return;
                        } catch (Exception e) {
                            FileLogger.logException("HttpConnectorBase", e);
                            return;
                        }
                    }
                }

                @Override
                public Object getResult() {
                    ConfigEntry entry;
                    synchronized (mCheckAliveDeviceMap) {
                        entry = mCheckAliveDeviceMap.get(HttpConnectorBase.this);
                        // Removal is by identity. If a newer check for this connector has put a
                        // different ConfigEntry, that entry stays for its own request.
                        if (extra == entry) {
                            mCheckAliveDeviceMap.remove(extra);
                        }
                    }

                    // The entry is released above even when the request was bypassed.
                    if (bypass) {
                        if (DEBUG) {
                            FileLogger.error("HttpConnectorBase", "check alive " + getDeviceName() + " already cancelled, post aborted.");
                        }

                        return null;
                    } else {
                        if (extra != entry) {
                            checkedAlive = true; // only if not same will a switch have happened
                        }

                        // UNKNOWN is folded into ERROR so that ERROR alone triggers the login
                        // resync below. A status set to anything else during the check is kept as
                        // it is.
                        if (mAliveStatus == AliveStatus.UNKNOWN) {
                            mAliveStatus = AliveStatus.ERROR;
                        }

                        LoginMode mode;
                        if (mAliveStatus == AliveStatus.ERROR) {
                            synchronized (mLoginMode) {
                                mLoginMode.level = syncLoginStatus(mTxAgent);
                                mode = mLoginMode.level;
                            }

                            if (DEBUG) {
                                FileLogger.debug("HttpConnectorBase", mUID + " login mode: " + getLoginModeString(mode));
                            }

                            // Any known login mode means the host answered: RESTRICTED when the
                            // NAT type needs a relay, otherwise ONLINE. Without a login, an IP/DNS
                            // link is OFFLINE and other link types go through resetLinkType
                            // instead.
                            if (mode != LoginMode.UNKNOWN) {
                                if (mTunnelCenter == null) {
                                    mAliveStatus = AliveStatus.ONLINE;
                                } else {
                                    mAliveStatus = mTunnelCenter.needsRelay(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
                                }
                            } else if (mLinkType == LinkType.IP_DNS) {
                                mAliveStatus = AliveStatus.OFFLINE;
                            } else {
                                resetLinkType();
                            }

                            if (checkedAlive) {
                                if (DEBUG) {
                                    FileLogger.debug("HttpConnectorBase", "switched device completes check for " + authorizer.getDeviceTag());
                                }

                                if (mDeviceCheckAliveListener != null) {
                                    mDeviceCheckAliveListener.onConfigLoaded(HttpConnectorBase.this);
                                }
                            }
                        }

                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", mUID + " alive status: " + HttpConnectorBase.getAliveStatusString(mAliveStatus));
                        }

                        ArrayList<ConnectorStatus> statuses = new ArrayList<>();

                        // Only a check that ends in ERROR leaves cancelled unset.
                        if (mAliveStatus != AliveStatus.ERROR) {
                            cancelled = true;
                        }

                        onCheckAliveResult();
                        // Without an entry the result is the bare ConnectorStatus. With one it is
                        // Pair2(entry, status).
                        return extra == null ? new ConnectorStatus(HttpConnectorBase.this, mAliveStatus) : new Pair2(extra, new ConnectorStatus(HttpConnectorBase.this, mAliveStatus));
                    }
                }
            };
            if (!requestProc(request)) {
                synchronized (mCheckAliveDeviceMap) {
                    mCheckAliveDeviceMap.remove(this);
                }
            }

            // True while an entry for this connector is still registered. A refused request, or
            // one that already finished and removed its entry, reads false.
            synchronized (mCheckAliveDeviceMap) {
                return mCheckAliveDeviceMap.containsKey(this);
            }
        }
    }

    /**
     * One listener is shared by all connectors, and refreshAliveList also replaces it.
     */
    protected static void setDeviceCheckAliveListener(HostConfigListener l) {
        mDeviceCheckAliveListener = l;
    }
}
