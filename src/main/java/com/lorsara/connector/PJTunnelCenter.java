/*
 * Wraps the native udptunnel library in one process-wide instance that opens tunnels to devices
 * and checks whether one device or a list of devices is online. A caller thread starts a request
 * with startTunnel, checkDeviceAlive or checkListAlive. That method records the request in
 * RequestState, then re-issues it to the library every 300 ms until a library callback marks it
 * done, the request is cancelled, or the center is released. TunnelCallbackImpl reaches the center
 * through the static instance and writes results into shared fields (statuses, errorCode, mapPort,
 * errorMsg and the list arrays), which the waiting thread then hands to the caller's listener.
 * init must run before anything else, and RequestState refuses a new request until the previous
 * one has been released.
 */
package com.lorsara.connector;

import com.lorsara.log.FileLogger;
import com.lorsara.share.pjsip.udptunnel.TunnelCallback;
import com.lorsara.share.pjsip.udptunnel.udptunnel;

/**
 * Singleton: both constructors are private, so the only way to get an instance is through init.
 */
class PJTunnelCenter {
    /**
     * The callback class has no reference of its own to the center and reaches it only through
     * this field.
     */
    private static PJTunnelCenter instance = null;
    /**
     * Set to true by shutdown and back to false by the first connected callback after it.
     */
    private static boolean tunnelsCleared = true;
    /**
     * Set to true by shutdown(true). isActive returns its negation, and every polling loop stops
     * once it is true. destroy resets it so that a later init builds a fresh instance.
     */
    private static boolean released = false;
    /**
     * A value of -1 means no level has been set. setDebugLevel stores the level here so that the
     * key-string initTunnel can apply it later, and that initTunnel falls back to 1 when the value
     * is still negative.
     */
    private static int debugLevel = -1;

    private TunnelCallbackImpl callback = null;
    private DisconnectListener listener = null;

    /**
     * Sized 1 for a connection or single-device check, or to the request length for a list check.
     * It is replaced at the start of each request, and callbacks fill its slots.
     */
    private TunnelStatus[] statuses; // for callback use only
    /**
     * This and the next three arrays are filled only by a device-list callback that passes every
     * consistency check. The failure paths set only resultUids.
     */
    private String deviceNames[];
    private String requestUids[];
    private String resultUids[];
    private int resultPorts[];
    private int mapPort, errorCode; // for callback use only
    private String errorMsg;
    /**
     * An empty host means no signal server config has been accepted yet, which makes
     * ensureSignalServer and validateNatType set the default server.
     */
    private String host = "";
    private int port = 0;

    /**
     * Holds the single request in flight. Callbacks compare their uid, port and type against it
     * and reject any event that does not belong to it.
     */
    private RequestState state = new RequestState();
    /**
     * cancelled and done are volatile because callback threads and cancelling threads write them
     * while the polling thread reads them. busy and released together decide whether a new begin
     * call is accepted.
     */
    private class RequestState {
        public String uids[] = null;
        public int ports[] = null;
        public RequestType type = RequestType.DUMMY;
        public int retryCount = 0;
        public volatile boolean cancelled = false;
        public volatile boolean done = false;
        private boolean busy = false;
        private boolean released = false;
        public TunnelResultListener resultCallback;
        public DeviceListListener listCallback;

        /**
         * Returns true only while the request is live (not released, cancelled or done), is a
         * CONNECTION, and has uid as its first uid. For example, a finished connection to uid X
         * returns false for X, because done is set.
         */
        public boolean isActiveFor(String uid) {
            if ( ! (released || cancelled || done) ) {
                if (uids == null || uids.length < 1)
                    return false;
                return ( uids[0].equals(uid) &&
                        type == RequestType.CONNECTION );
            }
            return false;
        }

        /**
         * The first request is accepted because busy starts out false. After that, a request is
         * accepted only once the previous request set released on its way out. The caller's port
         * array is kept by reference, not copied.
         */
        public boolean beginConnection(String uid, int tunnelPorts[],
                                       TunnelResultListener listener)
        {
            if (busy && !released)
                return false;
            released = false;
            busy = true;
            uids = new String[1];
            uids[0] = uid;
            ports = tunnelPorts;
            type = RequestType.CONNECTION;
            resultCallback = listener;

            retryCount = 0;
            done = false;
            cancelled = false;
            return true;
        }

        /**
         * Wraps the single port in a one-element array so that cancelPendingCheck can read it as
         * ports[0], the same way it reads a connection's ports.
         */
        public boolean beginDeviceCheck(String uid, int port,
                                     TunnelResultListener listener)
        {
            if (busy && !released)
                return false;
            released = false;
            busy = true;
            uids = new String[1];
            uids[0] = uid;
            ports = new int[1];
            ports[0] = port;

            retryCount = 0;
            type = RequestType.DEVICE_ONLINE;
            resultCallback = listener;

            done = false;
            cancelled = false;
            return true;
        }

        /**
         * Keeps the caller's array itself. cancelListCheck matches by identity, so a cancel must
         * pass this same array object. Ports are cleared because a list check has none.
         */
        public boolean beginListCheck(String uids_[],
                                   DeviceListListener listener)
        {
            if (busy && !released)
                return false;
            released = false;
            busy = true;
            uids = uids_;
            ports = null;

            retryCount = 0;
            type = RequestType.DEVICELIST_ONLINE;
            listCallback = listener;

            done = false;
            cancelled = false;
            return true;
        }
    }

    /**
     * Turns a status into log text. Switching on a null value throws NullPointerException instead
     * of reaching the default branch.
     */
    public static String describe(TunnelStatus stat) {
        switch (stat) {
            case CANCELLED:
                return "Cancelled";
            case CONNECTED:
                return "Connected";
            case DISCONNECTED:
                return "Disconnected";
            case IGNORED:
                return "Ignored";
            case BROKEN:
                return "Broken";
            case DEVICE_ALIVE_DIRECT_ONLY:
                return "Device alive (directly accessible)";
            case DEVICE_ALIVE_ONLINE:
                return "Device alive (online)";
            case DEVICE_NOTALIVE:
                return "Device not alive";
            case UNKNOWN:
                return "Unknown";
            default:
                return "";
        }
    }

    private PJTunnelCenter(int aesKeyType,
                           String host, int port)
    {
        initTunnel(aesKeyType, host, port);
    }

    private PJTunnelCenter(String key,
                           String host, int port)
    {
        initTunnel(key, host, port);
    }

    /**
     * Uses the default signal server, because a null host makes initTunnel fall back to it.
     */
    static PJTunnelCenter init(int aesKeyType) {
        return init(aesKeyType, null, 0);
    }

    /**
     * The first call builds the instance and configures the library. Later calls only reconfigure:
     * the host when one is given, then the key type. If the new host config is rejected, this
     * returns null and leaves the existing instance and key unchanged.
     */
    static PJTunnelCenter init(int aesKeyType,
                               String host, int port)
    {
        if (instance == null) {
            instance = new PJTunnelCenter(aesKeyType,
                    host, port);
        } else {
            if (host != null) {
                if (!udptunnel.setTunnelConfig(host, port)) {
                    FileLogger.error("PJTunnelCenter",
                            "set tunnel config (" + host + ":" + port + ") failed!");
                    return null;
                }
            }
            instance.setAesKeyType(aesKeyType);
        }
        return instance;
    }

    static PJTunnelCenter init(String key) {
        return init(key, null, 0);
    }

    /**
     * Same flow as the key-type init, but it installs a key string. On a repeat call a null host
     * keeps the current server config.
     */
    static PJTunnelCenter init(String key,
                               String host, int port)
    {
        if (instance == null) {
            instance = new PJTunnelCenter(key,
                    host, port);
        } else {
            if (host != null) {
                if (!udptunnel.setTunnelConfig(host, port)) {
                    FileLogger.error("PJTunnelCenter",
                            "set tunnel config (" + host + ":" + port + ") failed!");
                    return null;
                }
            }
            instance.setAesKey(key);
        }
        return instance;
    }

    /**
     * The relay can only be configured once init has created the instance. Otherwise this logs an
     * error and returns false.
     */
    static boolean setRelay(String url, String port, String key)
    {
        if (instance == null) {
            FileLogger.error("PJTunnelCenter",
                    "cannot set up relay before init.");
            return false;
        }
        return udptunnel.setRelayConfig(url, port, key);
    }

    /**
     * Does something only after release() has already deinitialised the library. It shuts down
     * again, drops the instance and clears released so the next init starts fresh. Without a prior
     * release, only the flag is reset.
     */
    static void destroy() {
        if (instance != null && released) {
            instance.shutdown(true);
            instance = null;
        }
        released = false;
    }

    /**
     * A uid counts as empty when it is null or made only of '0' characters. For example, "0000" is
     * empty and "00A0" is not. A zero-length string is also empty, because the loop never runs.
     */
    static boolean isEmptyUid(String uid) {
        if (uid == null)
            return true;
        for (int i = 0; i < uid.length(); ++i) {
            if (uid.charAt(i) != '0')
                return false;
        }
        return true;
    }

    /**
     * Screens out empty uids before asking the library to validate the format.
     */
    static boolean isValidUid(String uid) {
        if (isEmptyUid(uid))
            return false;
        return udptunnel.isValidUid(uid);
    }

    static boolean isVendorUid(String uid) {
        return udptunnel.isSenaoUid(uid);
    }

    /**
     * Negative levels are ignored. The level is pushed to the library only while an unreleased
     * instance exists; otherwise it is only stored. The key-type initTunnel always sets level 1
     * and does not read this value.
     */
    static void setDebugLevel(int level) {
        if (level < 0)
            return;
        debugLevel = level;
        if (instance != null && !released)
            udptunnel.setTunnelDebug(level);
    }

    /**
     * True only while the center is active, uid passes validation, and the current request is a
     * live connection to that uid.
     */
    boolean isRequestAllowed(String uid) {
        if (!isActive())
            return false;
        if (!isValidUid(uid))
            return false;
        return state.isActiveFor(uid);
    }

    boolean isActive() {
        return !(released);
    }

    void setListener(DisconnectListener l) {
        listener = l;
    }

    /**
     * Stops the tunnel in the library. If the current request is a connection whose first uid
     * matches, it also flags the request cancelled, so runTunnel's loop exits with CANCELLED. The
     * port is not compared.
     */
    public void stopTunnel(String uid, int port) {
        udptunnel.stopTunnel(uid, port);
        if (state.uids != null &&
                state.uids[0].equals(uid) &&
                state.type == RequestType.CONNECTION)
        {
            state.cancelled = true;
        }
    }

    /**
     * Matches by array identity, not by contents. The request type is not checked.
     */
    void cancelListCheck(String uids[]) {
        if (state.uids == null)
            return;
        if (state.uids == uids)
            state.cancelled = true;
    }

    /**
     * Compares the uid strings by reference, so a cancel happens only when the same String object
     * that started the request is passed.
     */
    void cancelIfMatch(String uid, RequestType type) {
        if (state.uids == null)
            return;
        if (type != state.type)
            return;
        if (state.uids[0] == uid)
            state.cancelled = true;
    }

    /**
     * Cancels the pending single or list check only if it concerns uid, meaning the single check's
     * uid or any entry of the list. Connection requests are left untouched.
     */
    boolean checkDeviceCancel(String uid) {
        if (state.type == RequestType.DEVICE_ONLINE) {
            if (!state.uids[0].equals(uid))
                return true;
            return cancelPendingCheck();
        }
        if (state.type == RequestType.DEVICELIST_ONLINE) {
            for (int i = 0; i < state.uids.length; ++i) {
                if (state.uids[i].equals(uid))
                    return cancelPendingCheck();
            }
        }
        return true;
    }

    /**
     * Returns true whenever the last request was a single or list check, even one already
     * finished, because type persists after a request ends. runTunnel uses that true to pause 100
     * ms. Returns false for connections and the initial DUMMY state. With fake results it returns
     * true without touching the library.
     */
    boolean cancelPendingCheck() {
        if (TransferAgent.useFakeResults)
            return true;
        if (state.type == RequestType.DEVICELIST_ONLINE) {
            if (!state.cancelled) {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.info("PJTunnelCenter",
                            "device list check cancels now...");
                udptunnel.cancelDeviceListCheck();
                state.cancelled = true;
            }
            return true;
        }
        if (state.type == RequestType.DEVICE_ONLINE) {
            if (!state.cancelled) {
                // The check tunnel is stopped only when no local port is mapped yet, so an
                // established tunnel for that device port is not torn down by the cancel.
                if (udptunnel.getTunnelLocalPort(state.uids[0], state.ports[0]) <= 0) {
                    if (HttpConnectorBase.DEBUG)
                        FileLogger.info("PJTunnelCenter",
                                "device check for " + state.uids[0] + " cancels via 9091.");
                    udptunnel.stopTunnel(state.uids[0], 9091);
                }
                state.cancelled = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Stops every tunnel but keeps the library initialised, so requests can still be made
     * afterwards.
     */
    void clearTunnels() {
        shutdown(false);
    }

    /**
     * Always stops all tunnels. Deinitialising the library and setting released happen only when
     * shutdownLib is true, and that flag stops every polling loop.
     */
    private void shutdown(boolean shutdownLib) {
        FileLogger.info("PJTunnelCenter", "clear tunnels now...");
        udptunnel.stopTunnels(true);
        tunnelsCleared = true;

        if (shutdownLib) {
            FileLogger.info("PJTunnelCenter", "deinit tunnel library now...");
            udptunnel.deinitTunnel();
            released = true;
        }
    }

    /**
     * Used only when init is called on an existing instance. A failure is logged, but the caller
     * ignores the returned value.
     */
    private boolean setAesKeyType(int aesKeyType) {
        if (!udptunnel.setAppAesKeyType(aesKeyType)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }
        return true;
    }

    private boolean setAesKey(String key) {
        if (!udptunnel.setAppAesKey(key)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }
        return true;
    }

     /**
      * Deinitialises the library and marks the center released, but keeps the instance; destroy
      * later drops it. The call is logged at error level.
      */
     void release() {
        FileLogger.error("PJTunnelCenter", "[PJTunnelCenter][Release()]");
        shutdown(true);
    }

    // without a host the default signal server on port 443 is used
    private boolean initTunnel(int aesKeyType, String host, int port) {
        // Fails early if library init or the key type fails, in which case no callback is
        // installed. The host and port are recorded only when the library accepts the config.
        // Otherwise host stays empty, so ensureSignalServer retries the default server later.
        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "init tunnel now...(" + aesKeyType + ")");
        if (!udptunnel.initTunnel()) {
            FileLogger.error("PJTunnelCenter", "init tunnel failed!");
            return false;
        }
        if (!udptunnel.setAppAesKeyType(aesKeyType)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }
        if (callback == null)
            callback = new TunnelCallbackImpl();
        udptunnel.setTunnelCallback(callback);
        // This variant always uses level 1, whatever setDebugLevel stored.
        udptunnel.setTunnelDebug(1);
        String signalHost = (host == null) ? "signal1.tunnel.example" : host;
        // A null host forces port 443 and ignores the port argument.
        if (host == null)
            port = 443;
        if (udptunnel.setTunnelConfig(signalHost, port)) {
            this.host = signalHost;
            this.port = port;
        }
        FileLogger.debug("PJTunnelCenter", "init tunnel done.");
        return true;
    }

    // without a host the default signal server on port 443 is used
    private boolean initTunnel(String key, String host, int port) {
        // Same sequence as the key-type variant, except it installs a key string and applies the
        // stored debug level.
        FileLogger.debug("PJTunnelCenter", "init tunnel now...");
        if (!udptunnel.initTunnel()) {
            FileLogger.error("PJTunnelCenter", "init tunnel failed!");
            return false;
        }
        if (!udptunnel.setAppAesKey(key)) {
            FileLogger.error("PJTunnelCenter", "init tunnel set key failed!");
            return false;
        }
        if (callback == null)
            callback = new TunnelCallbackImpl();
        udptunnel.setTunnelCallback(callback);
        // Leaves the stored level at 1, so a later setDebugLevel still works from there.
        if (debugLevel < 0)
            debugLevel = 1;
        udptunnel.setTunnelDebug(debugLevel);
        String signalHost = (host == null) ? "signal1.tunnel.example" : host;
        if (host == null)
            port = 443;
        if (udptunnel.setTunnelConfig(signalHost, port)) {
            this.host = signalHost;
            this.port = port;
        }
        FileLogger.debug("PJTunnelCenter", "init tunnel done.");
        return true;
    }

//////////////////////// tunnel events
    private static class TunnelCallbackImpl extends TunnelCallback
    {
        /**
         * Static, so it holds no center reference. Each handler maps the library event to a
         * TunnelStatus and forwards it to the matching handler on the static instance.
         */
        public TunnelCallbackImpl() {}

        @Override
        public void onTunnelIgnored(String uid, int port,
                                    int errorCode, String errorMessage)
        {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onTunnelIgnored: "
                        + uid + " port=" + port
                        + " errorcode=" + errorCode + " msg:" + errorMessage);
            // An ignored or broken tunnel has no mapped port, so 0 is passed along with the
            // library's error code and message.
            instance.onTunnelingDone(uid, port, TunnelStatus.IGNORED, 0, errorCode, errorMessage);
        }

        @Override
        public void onTunnelBroken(String uid, int port,
                                   int errorCode, String errorMessage)
        {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onTunnelBroken: "
                    + uid + " port=" + port
                    + " errorcode=" + errorCode + " msg:" + errorMessage);
            instance.onTunnelingDone(uid, port, TunnelStatus.BROKEN, 0, errorCode, errorMessage);
        }

        @Override
        public void onTunnelConnected(String uid, int port,
                                      int mapPort, boolean viaTURN)
        {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onTunnelConnected: " + uid +
                    " port=" + port + " mapport=" + mapPort +
                    " hasTurn=" + (viaTURN?"yes":"no"));
            // The first successful connection after a shutdown clears the cleared flag.
            if (tunnelsCleared)
                tunnelsCleared = false;
            instance.onTunnelingDone(uid, port, TunnelStatus.CONNECTED, mapPort, 0, "");
        }

        @Override
        public void onTunnelDisconnected(String uid, int port) {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onTunnelDisconnected: " + uid + " port=" + port);
            // Disconnects are not matched against the current request; they go straight to the
            // DisconnectListener.
            instance.onTunnelDisconnected2(uid, port);
        }

//////////////////////// device alive events
        @Override
        public void onDeviceChecked(String uid, boolean alive,
                                    int errorCode, String errorMessage)
        {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onDeviceChecked: " + uid +
                    (alive?" OK":" failed") +
                    " errorcode=" + errorCode + " msg:" + errorMessage);

            // The boolean result becomes DEVICE_ALIVE_ONLINE or DEVICE_NOTALIVE. The direct-only
            // status comes only from list checks.
            instance.onCheckAliveDone(uid,
                (alive ? TunnelStatus.DEVICE_ALIVE_ONLINE :
                 TunnelStatus.DEVICE_NOTALIVE),
                errorCode, errorMessage);
        }

        @Override
        public void onDeviceListChecked(int checkcode, int[] alivelist, int[] cmdports,
                                        String[] requestList, String[] devlist,
                                        String[] deviceIdList, String[] desc)
        {
            // An absent or empty alive list counts as a failed round. checkcode is then passed on
            // so onCheckAliveListDone can decide whether to retry.
            int resultCount = 0;
            if (alivelist != null && alivelist.length > 0)
                resultCount = alivelist.length;
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onDeviceListChecked: [" +
                    instance.state.uids[0] +
                    (resultCount > 0 ? "...] OK" : "...] failed") +
                    " errorcode=" + checkcode);

            if (resultCount == 0) {
                instance.resultUids = instance.state.uids;
                instance.onCheckAliveListDone(checkcode, null);
                return;
            }
            // The returned ids must line up one-to-one with the alive codes. On a mismatch the
            // round is reported with error code 1, which ends the request.
            if (deviceIdList.length != resultCount) {
                FileLogger.error("PJTunnelCenter",
                        "erroneous result of device list check : " + deviceIdList[0]);
                instance.resultUids = instance.state.uids;
                instance.onCheckAliveListDone(1, null);
                return;
            }
            // Also requires the request's uids and the statuses array to have the same length as
            // the result. For example, 3 requested uids with 2 results is rejected with code 1.
            if (instance == null ||
                    instance.statuses == null ||
                    instance.statuses.length != resultCount ||
                    instance.state.uids == null ||
                    instance.state.uids.length != resultCount)
            {
                FileLogger.error("PJTunnelCenter",
                        "erroneous result of device list check : " + deviceIdList[0]);
                instance.resultUids = instance.state.uids;
                instance.onCheckAliveListDone(1, null);
                return;
            }
            TunnelStatus realList[] = instance.statuses;
            // Each requested uid must appear in the returned ids, either at the same index or
            // anywhere else. Its status is still read from alivelist at index j, the request
            // position. A uid with no match aborts the whole result with code 16.
            for (int j = 0; j < instance.state.uids.length; ++j) {
                boolean matchFound = false;
                if (deviceIdList[j].equals(instance.state.uids[j]))
                    matchFound = true;
                if (!matchFound) {
                    for (int i = 0; i < deviceIdList.length; ++i) {
                        if (deviceIdList[i].equals(
                                instance.state.uids[j]))
                        {
                            matchFound = true;
                            break;
                        }
                    }
                }
                if (matchFound) {
                    try {
                        int ret = alivelist[j];
                        // Maps the library's alive codes: 0, -1 and -2 become not alive, 1 becomes
                        // online, 2 becomes direct-only, and any other value becomes UNKNOWN.
                        switch (ret) {
                        case 0:
                        case -1:
                        case -2:
                            realList[j] = TunnelStatus.DEVICE_NOTALIVE;
                            break;
                        case 1:
                            realList[j] = TunnelStatus.DEVICE_ALIVE_ONLINE;
                            break;
                        case 2:
                            realList[j] = TunnelStatus.DEVICE_ALIVE_DIRECT_ONLY;
                            break;
                        default:
                            realList[j] = TunnelStatus.UNKNOWN;
                            break;
                        }
                    } catch (Exception e) {
                        FileLogger.logException("PJTunnelCenter", e);
                        instance.resultUids = instance.state.uids;
                        instance.onCheckAliveListDone(checkcode, null);
                        return;
                    }
                } else {
                    FileLogger.error("PJTunnelCenter",
                            "no match found in device list result: UID="
                            + instance.state.uids[j]);
                    instance.resultUids = instance.state.uids;
                    instance.onCheckAliveListDone(16, null);
                    return;
                }
            }
            // Publishes the arrays for the polling thread before marking done, because
            // checkListAlive reads them right after its loop sees done.
            instance.requestUids = requestList;
            instance.deviceNames = devlist;
            instance.resultUids = deviceIdList;
            instance.resultPorts = cmdports;
            instance.onCheckAliveListDone(checkcode, realList);
        }
    }

//////////////////////// device alive events
    private void onCheckAliveListDone(int errorCode, TunnelStatus realList[]) {
        // called after checking the alive states of the device list
        if (state.type != RequestType.DEVICELIST_ONLINE) {
            FileLogger.error("PJTunnelCenter", "onCheckAliveListDone: illegal callback!");
            return;
        }
        // Each callback counts as one try, whether it succeeded or failed.
        state.retryCount ++;

        this.errorCode = errorCode;
        // realList is the instance's own statuses array, so a non-empty result is already in place
        // and only done has to be set. A failure ends the request on the third callback, or at
        // once for a code in isRetryableError's set. For example, code 5 twice leaves the loop
        // resending.
        if (realList != null && realList.length > 0) {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onCheckAliveListDone: ("
                        + state.retryCount + ") done.");
            state.done = true;
        } else if (state.retryCount >= 3) {
            // give up, terminate
            state.done = true;
        } else if (isRetryableError(errorCode)) {
            // no more retry for any error
            state.done = true;
        }
    }

    /**
     * Handles the result of a single-device check and decides whether the polling loop in
     * checkDeviceAlive should stop or keep re-sending.
     */
    private void onCheckAliveDone(String uid, TunnelStatus stat,
                                  int errorCode, String devMsg)
    {
        // Events for another uid, or arriving while a different request type is current, are
        // logged and dropped without counting as a retry.
        if (state.type != RequestType.DEVICE_ONLINE ||
                !state.uids[0].equals(uid))
        {
            FileLogger.error("PJTunnelCenter", "onCheckAliveDone: illegal callback!");
            return;
        }
        state.retryCount ++;

        statuses[0] = stat;
        this.errorCode = errorCode;
        this.errorMsg = devMsg;

        // Online ends the request at once. A not-alive result ends it on the third callback, or
        // immediately when its code is in isRetryableError's set.
        if (stat == TunnelStatus.DEVICE_ALIVE_ONLINE) {
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onCheckAliveDone: device alive UID="
                        + uid + " done.");
            state.done = true;
        } else if (state.retryCount >= 3) {
            // more than max retries, give up and terminate
            state.done = true;
        } else if (isRetryableError(errorCode)) {
            // no more retry for any error
            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("PJTunnelCenter", "onCheckAliveDone: UID="
                        + uid + " error (" + errorCode + ").");
            state.done = true;
        }
    }

    /**
     * Disconnect events are swallowed once the center is released or when no listener is set.
     */
    private void onTunnelDisconnected2(String uid, int port) {
        if (!isActive())
            return;
        if (listener != null)
            listener.onDisconnected(uid, port);
    }

    /**
     * Accepts an event only if type, first uid and first port all match the current connection
     * request, so events from other tunnels cannot complete it.
     */
    private void onTunnelingDone(String uid, int port,
                                 TunnelStatus stat, int mapPort,
                                 int errorCode, String devMsg)
    {
        // called after connection check done
        if (state.type != RequestType.CONNECTION ||
                !state.uids[0].equals(uid) ||
                state.ports[0] != port)
        {
            FileLogger.error("PJTunnelCenter", "onTunnelingDone: illegal callback!");
            return;
        }
        state.retryCount ++;
        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "tunneling for " + uid + " port " + port
                    + " retried " + state.retryCount + " result " + describe(stat));

        // These fields are read by runTunnel after its loop ends, to fill the listener call and
        // the return value.
        statuses[0] = stat;
        this.errorCode = errorCode;
        this.mapPort = mapPort;
        this.errorMsg = devMsg;

        // CONNECTED, DISCONNECTED and IGNORED end at once. BROKEN ends at once only with a code in
        // isRetryableError's set. Anything else ends on the third callback. For example, BROKEN
        // with code 5 on each of three callbacks sets done on the third.
        if (stat == TunnelStatus.CONNECTED ||
            stat == TunnelStatus.DISCONNECTED ||
            stat == TunnelStatus.IGNORED)
        {
            // terminate tunneling tries
            state.done = true;
        } else if (stat == TunnelStatus.BROKEN) {
            if (isRetryableError(errorCode)) {
                // no more retry for any error
                if (HttpConnectorBase.DEBUG)
                    FileLogger.info("PJTunnelCenter", "onTunnelingDone: broken UID="
                            + uid + " port:" + port + " error: " + errorCode + " (" + devMsg + ")");
                state.done = true;
            }
        }

        if (!state.done) {
            if (state.retryCount >= 3) {
                // more than max retries, give up and terminate
                if (HttpConnectorBase.DEBUG)
                    FileLogger.info("PJTunnelCenter", "too many retries, op aborted.");
                state.done = true;
            }
        }
    }

    /**
     * A failure code in this set ends a request on its first failing callback, instead of letting
     * the polling loop resend up to three times.
     */
    private boolean isRetryableError(int errcode) {
        return ( ((errcode) == 404) ||
                 ((errcode) == 418) ||
                 (errcode == 2) ||
                 (errcode == 7) ||
                 (errcode == 3) ||
                 (errcode == 1) ||
                 (errcode == 6) ||
                 (errcode == 8) ||
                 (errcode == 9) ||
                 (errcode == 13) );
    }

    // will map tcp port of connection type
    TunnelStatus startTunnel(String uid, int[] tunnelPorts,
                             TunnelResultListener listener)
    {
        // Always runs in TCP mode. The UDP branch of runTunnel is reached only by passing true for
        // udpMode, which this method never does.
        return runTunnel(uid, tunnelPorts,
                listener, false);
    }

    /**
     * Sets the default signal server when none has been recorded. If that fails and the request
     * was not cancelled, it waits 100 ms and still records the default host, so later calls skip
     * the attempt. Returns false only on cancel or an interrupted sleep.
     */
    private boolean ensureSignalServer() {
        if (host.isEmpty()) {
            if (! udptunnel.setTunnelConfig("signal1.tunnel.example", 443) ) {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.info("PJTunnelCenter", "check alive fails to set tunnel config (signal1.tunnel.example,443).");
                // give some time for pjsip to finish
                if (state.cancelled)
                    return false;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    FileLogger.logException("PJTunnelCenter", e);
                    state.cancelled = true;
                    return false;
                }
            }
            host = "signal1.tunnel.example";
            port = 443;
        }
        return true;
    }

    /**
     * Cancels any pending check, opens the request and resets the shared results. It then resends
     * the start every 300 ms until a callback sets done, the request is cancelled, or the center
     * is released. The returned status is UNKNOWN for every abnormal exit.
     */
    private TunnelStatus runTunnel(String uid, int[] tunnelPorts,
                                   TunnelResultListener listener,
                                   boolean udpMode)
    {
        if (released)
            return TunnelStatus.UNKNOWN;
        // A single or list check and a tunnel would otherwise share the one RequestState. The 100
        // ms pause lets the library act on the cancel before the connection starts.
        if (cancelPendingCheck()) {
            // give pjsip some time to process the cancel request
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
            }
        }
        // The center may have been released during the pause, so this is checked again.
        if (released)
            return TunnelStatus.UNKNOWN;
        if (TransferAgent.useFakeResults)
            return TunnelStatus.UNKNOWN;

        if ( !state.beginConnection(uid, tunnelPorts, listener) ) {
            if (HttpConnectorBase.DEBUG)
                FileLogger.info("PJTunnelCenter",
                        "init tunnel request failed.");
            return TunnelStatus.UNKNOWN;
        }
        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "start tunnel uid=" + uid
                + ", port=" + tunnelPorts[0]);

        // Resets the fields that the callbacks overwrite, so a value from the previous request is
        // never reported.
        statuses = new TunnelStatus[1];
        statuses[0] = TunnelStatus.UNKNOWN;
        mapPort = 0;
        errorCode = 0;
        errorMsg = "";
        int mappedPort = 0;
        String mappedUid = uid;

        // When the library already has a local port for this uid and port, the method returns
        // CONNECTED without starting a tunnel or calling the listener.
        while (!released) {
            mappedPort = udptunnel.
                    getTunnelLocalPort(mappedUid, tunnelPorts[0]);
            if (mappedPort > 0) {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.debug("PJTunnelCenter", "start tunnel already has mapped " +
                            "port " + mappedPort + " for " + mappedUid
                            + " port=" + tunnelPorts[0]);
                // Releasing the request is what lets the next begin call succeed. Each return
                // below does the same, except the two released returns.
                state.released = true;
                return TunnelStatus.CONNECTED;
            }

            if (state.cancelled) {
                break;
            }

            // Vendor uids first need a signal server, and they use the start call with pause
            // parameters. Other uids use the plain start call.
            if (udptunnel.isSenaoUid(uid)) {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.info("PJTunnelCenter", "start tunnel in vendor mode ("
                        + uid + ").");
                if (!ensureSignalServer())
                    break;
                if (udpMode)
                    udptunnel.startUdpTunnelWithPause(uid, tunnelPorts[0],
                            100, true, true, 800);
                else
                    udptunnel.startTunnelWithPause(uid, tunnelPorts,
                            100, true, true, 800);
            } else {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.info("PJTunnelCenter", "start tunnel in non-vendor mode (" + uid + ").");
                udptunnel.startTunnel(uid, tunnelPorts, 0, true);
            }

            // Checked again after the start call, because stopTunnel or a cancel method may have
            // run meanwhile.
            if (state.cancelled) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
                break;
            }

            if (state.done)
                break;
        }
        // After a release, UNKNOWN is returned and the request state is left as it is.
        if (this.released)
            return TunnelStatus.UNKNOWN;

        if (state.cancelled) {
            state.released = true;
            return TunnelStatus.CANCELLED;
        }
        // done stays false only when the loop was left by a failed ensureSignalServer or an
        // interrupted sleep.
        if (!state.done) {
            state.released = true;
            return TunnelStatus.UNKNOWN;
        }
        if (state.uids == null ||
                state.ports == null) {
            state.released = true;
            return TunnelStatus.UNKNOWN;
        }
        // Re-checks that the state still describes this request before reporting anything from it.
        if (!state.uids[0].equals(uid) ||
                state.ports[0] != tunnelPorts[0] ||
                state.type != RequestType.CONNECTION) {
            FileLogger.error("PJTunnelCenter", "start tunnel turns to illegal request!");
            state.released = true;
            return TunnelStatus.UNKNOWN;
        }

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "start tunnel done: uid=" + uid
                + ", port=" + tunnelPorts[0]);

        // The listener sees the status, mapped port and error that the last accepted callback
        // stored.
        if (state.resultCallback != null)
            state.resultCallback.onTunnelResult(uid, tunnelPorts[0],
                    statuses[0], mapPort,
                    errorCode, errorMsg);
        state.released = true;
        return statuses[0];
    }

    /**
     * NAT types are summed, and a sum above 6 needs a relay. For example, 3 and 4 sum to 7, so a
     * relay is needed; 2 and 3 sum to 5, so it is not. If either type is negative, a relay is
     * needed only when the other is 4 or more: -1 and 4 need one, -1 and 2 do not.
     */
    boolean needsRelay(int remoteNatType) {
        int localNatType = udptunnel.getLocalNatType(false);
        if (remoteNatType < 0 || localNatType < 0) {
            if (remoteNatType >= 4 || localNatType >= 4)
                return true;
            return false;
        }
        int sum = remoteNatType + localNatType;
        if (sum > 6)
            return true;
        return false;
    }

    int getRemoteNatType(String uid) {
        return udptunnel.getRemoteNatType(uid);
    }

    void resetNatType() {
        udptunnel.resetLocalNatType();
    }

    /**
     * Makes sure a signal server is configured before asking the library for the local NAT type. A
     * negative type counts as failure.
     */
    boolean validateNatType(boolean tcp) {
        if (host.isEmpty()) {
            if (!udptunnel.setTunnelConfig("signal1.tunnel.example", 443)) {
                FileLogger.error("PJTunnelCenter", "fail to validate NAT type!");
                return false;
            }
            host = "signal1.tunnel.example";
            port = 443;
        }

        return (udptunnel.getLocalNatType(tcp) >= 0);
    }

    /**
     * Returns true after a delivered result or a cancel. Returns false when another request is
     * active, fake results are on, the center is released, or the loop ends without done.
     */
    boolean checkListAlive(String uids[], DeviceListListener listener) {
        if (!state.beginListCheck(uids, listener)) {
            FileLogger.error("PJTunnelCenter", "check list alive uid=" + uids[0] + "... (" + uids.length +
                    ") init failed.");
            return false;
        }
        if (TransferAgent.useFakeResults) {
            return false;
        }

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "check list alive uid=" +
                    uids[0] + "... (" + uids.length + ")");

        // One UNKNOWN slot per requested uid. The list callback fills these in place once it
        // verifies the result.
        statuses = new TunnelStatus[uids.length];
        deviceNames = requestUids = resultUids = null;
        mapPort = 0;
        errorCode = 0;
        errorMsg = "";
        for (int i = 0; i < uids.length; ++i)
            statuses[i] = TunnelStatus.UNKNOWN;

        // Each pass resends the whole list check and then waits 300 ms for the callback to set
        // done or for a cancel.
        for (;;) {
            if (!ensureSignalServer())
                break;
            udptunnel.checkDeviceListAlive(uids);

            if (state.cancelled ||
                    state.done)
            {
                break;
            }
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
                break;
            }

            if (released)
                return false; // signal to terminate
        }

        if (released)
            return false;

        // A cancel counts as success, so no listener call is made.
        if (state.cancelled) {
            state.released = true;
            return true; // cancelled
        }
        if (!state.done) {
            state.released = true;
            return false; // fail
        }

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "check list alive uid=" +
                    uids[0] + "... done.");

        // The listener receives the returned device ids, not the request array. After a failed
        // final round, statuses are all UNKNOWN, resultUids is the request array, and deviceNames
        // and requestUids are null.
        if (state.listCallback != null)
            state.listCallback.onDeviceListChecked2(resultUids, statuses, resultPorts, deviceNames, requestUids);
        state.released = true;
        return true;
    }

    /**
     * Returns true after a delivered result, an existing mapped port, or a cancel. Returns false
     * when the request cannot start, fake results are on, the center is released, or the loop ends
     * without done.
     */
    boolean checkDeviceAlive(String uid, int port, TunnelResultListener listener) {
        if ( !state.beginDeviceCheck(uid, port, listener) ) {
            FileLogger.error("PJTunnelCenter", "check device alive: " + uid +
                    " init failed!");
            return false;
        }
        if (TransferAgent.useFakeResults)
            return false;

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "check alive uid=" + uid +
                " (" + port + ")");

        statuses = new TunnelStatus[1];
        statuses[0] = TunnelStatus.UNKNOWN;
        mapPort = 0;
        errorCode = 0;
        errorMsg = "";

        do {
            // An already mapped local port means the device is reachable. It is reported as
            // CONNECTED with its remote NAT type, and no check is sent.
            int mapped = udptunnel.getTunnelLocalPort(uid, port);
            if (mapped > 0) {
                if (HttpConnectorBase.DEBUG)
                    FileLogger.debug("PJTunnelCenter", "check alive gets mapped command port "
                            + mapped + " for " + uid + " alive check.");
                if (state.resultCallback != null) {
                    statuses[0] = TunnelStatus.CONNECTED;
                    int natType = getRemoteNatType(uid);
                    state.resultCallback.onDeviceChecked2(uid, statuses[0], natType,
                            errorCode, errorMsg);
                }
                state.released = true;
                return true;
            }
            // Only vendor uids need the signal server to be set before the check.
            if (isVendorUid(uid)) {
                if (!ensureSignalServer())
                    break;
            }
            udptunnel.checkDeviceAlive(uid);

            if (state.cancelled || state.done)
                break;
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("PJTunnelCenter", e);
                break;
            }
        } while (!released);

        if (released)
            return false;

        if (state.cancelled) {
            state.released = true;
            return true;
        }
        if (!state.done) {
            state.released = true;
            return false;
        }
        // Re-checks that the state still describes this check before reporting anything from it.
        if (!state.uids[0].equals(uid) ||
                state.type != RequestType.DEVICE_ONLINE) {
            FileLogger.error("PJTunnelCenter", "check device alive turns to illegal request!");
            state.released = true;
            return false;
        }
        // The NAT type is queried after the check, so it reflects the exchange the check has just
        // made.
        int natType = getRemoteNatType(uid);

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("PJTunnelCenter", "check alive uid=" + uid +
                " done.");
        if (state.resultCallback != null)
            state.resultCallback.onDeviceChecked2(uid, statuses[0], natType,
                    errorCode, errorMsg);
        state.released = true;
        return true;
    }

    /**
     * Connection results go to onTunnelResult. Single-device checks go to onDeviceChecked2, which
     * includes the remote NAT type.
     */
    interface TunnelResultListener {
        void onTunnelResult(String uid, int port, TunnelStatus stat, int mapPort,
                                int errorCode, String errorMsg);

        void onDeviceChecked2(String uid, TunnelStatus stat, int natType,
                                    int errorCode, String errorMsg);
    }

    /**
     * Receives the list check outcome as parallel arrays indexed like the status array.
     */
    interface DeviceListListener {
        void onDeviceListChecked2(String deviceList[], TunnelStatus statuses[],
                        int cmdPorts[], String[] devNames, String[] requestList);
    }

    interface DisconnectListener {
        void onDisconnected(String uid, int port);
    }

    /**
     * The rest of this class treats a value above 0 as a mapped port. Every lookup is logged at
     * error level.
     */
    int getMappedPort(String uid, int port) {
        int rt = udptunnel.getTunnelLocalPort(uid, port);
        FileLogger.error("PJTunnelCenter", "get mapped port uid:" + uid + " port:" + port + " mapped to " + rt);
        return rt;
    }

    /**
     * A null input returns null without calling the library. Otherwise the library's encrypted
     * form is returned, using the key installed by init.
     */
    String encrypt(String src) {
        if (src == null)
            return null;
        return udptunnel.getEncryptedString(src);
    }

    /**
     * Mirrors encrypt: null passes through, and any other value is decrypted by the library with
     * the installed key.
     */
    String decrypt(String secret) {
        if (secret == null)
            return null;
        return udptunnel.getDecryptedString(secret);
    }

    String getVersionName() {
        return udptunnel.getVersionName();
    }

    boolean isRelayed(String uid, int port)
    {
        return udptunnel.isTunnelRelayed(uid, port);
    }

    /**
     * Connection results use CANCELLED through DISCONNECTED. Device checks use the DEVICE_ values,
     * plus CONNECTED when a port is already mapped. UNKNOWN marks slots with no result and
     * abnormal exits.
     */
    public enum TunnelStatus {
        UNKNOWN,
        CANCELLED,
        BROKEN,
        IGNORED,
        CONNECTED,
        DISCONNECTED,
        DEVICE_NOTALIVE,
        DEVICE_ALIVE_ONLINE,
        DEVICE_ALIVE_DIRECT_ONLY
    }

    /**
     * DUMMY is the type before any request. The others decide which callback handler accepts an
     * event.
     */
    public enum RequestType {
        DUMMY,
        CONNECTION,
        DEVICE_ONLINE,
        DEVICELIST_ONLINE
    }
}
