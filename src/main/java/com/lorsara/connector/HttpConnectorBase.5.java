package com.lorsara.connector;

import com.lorsara.log.FileLogger;
import java.util.HashMap;

public abstract class HttpConnectorBase implements Connector, RequestHandler, TransferAgent.Owner {
    static boolean DEBUG;

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }
    protected LinkType mLinkType;

    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE;
    }

    public static final class Pair2 {
        public final Object first, second;
        public Pair2(Object a, Object b) { first = a; second = b; }
    }

    protected String mUID;
    protected String mDDNS;
    protected boolean mTunnelOnly = false;
    protected boolean mIpDnsOnly = false;
    protected String mName = null;
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    protected int mDirectAccessPort = -1;
    protected boolean localOnly = false;

    protected TransferAgent mTxAgent;
    protected HostUrlsBase mHostUrls;
    protected int mHostPort;

    private static final HashMap<String, HttpConnectorBase> registrationMap = new HashMap<>();
    private static PJTunnelCenter mTunnelCenter;
    private static String mSubclassName = null;
    private boolean initSSLType = false;
    /**
     * One login thread per probe slot.
     */
    private Thread[] mLoginThreads = {null, null, null};
    private boolean apiValidated = false;
    private boolean isDdnsSenaoAlias = false;
    /**
     * Exposed so a winning probe can cancel the other probe's logins.
     */
    private TransferAgent dummyAgent = null, dummyAgent2 = null;
    private boolean probeCancelled = false;

    private final LoginMode2 mLoginMode = new LoginMode2();

    protected boolean validateApiHost(LoginRequest request, boolean retry) {
        if (mSubclassName == null) {
            FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
            return false;
        }
        if (retry == false && isLoggedIn(false)) {
            String hostUrl = mHostUrls.getHostWithPort();
            // Logged in under UID but the host is not loopback, so the connection went direct
            // rather than through the local tunnel.
            if (getLinkType() == LinkType.UID && !hostUrl.contains("127.0.0.1")) {
                // logged in with IP/DNS while the type is UID: correct the link type
                if (DEBUG) FileLogger.info("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS in type UID, correct it now...");
                mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            }
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "validate API host: already logged in (type=" + getLinkTypeString() + ") " + hostUrl + ".");
            return true;
        }
        // With fake results no probing happens and false is returned.
        if (TransferAgent.useFakeResults) return false;

        // SSL type is validated only once per instance.
        if (!initSSLType) {
            initSSLType = true;
            validateSSLType(false);
        }

        boolean isValidUid = PJTunnelCenter.isTunnelUid(mUID);
        // A tunnel UID without localOnly goes to the parallel probes after clearing the login
        // status.
        if (!localOnly && isValidUid) {
            clearLoginStatus(false);
            return validateApiHostSynchronously(request);
        }
        mLinkType = isValidUid ? LinkType.UID_IP : LinkType.IP_DNS;
        String hostUrl = mHostUrls.getHostWithPort();
        // The host is rebuilt when null. It is also rebuilt when empty, unless localOnly is set.
        if (hostUrl == null || (!localOnly && hostUrl.isEmpty())) {
            final HostUrlsBase.ParsedAddress parsedAddress = HostUrlsBase.parseAddress(mDDNS, null, -1);
            mHostUrls.initApiHost(mDDNS);
            // Port fallback order is mHostPort, then the default from portForSsl.
            if (mHostUrls.port <= 0) {
                mHostUrls.port = mHostPort > 0 ? mHostPort : HostUrlsBase.portForSsl(mHostUrls.useSsl);
            }
            // An unset mHostPort adopts the resolved port.
            if (mHostPort <= 0) {
                mHostPort = mHostUrls.port;
            }
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "validateApiHost (" + request.hostUrl + "): " + mHostUrls.host + ":" + mHostUrls.port + " (" + mHostPort + ")" + (mHostUrls.useSsl ? " SSL" : ""));
            int[] types = mHostUrls.getSupportedTypes();
            for (int type : types) {
                if (type > 0 && type != 9091 && type != 9090 && type != mHostUrls.port) {
                    if (parsedAddress != null) {
                        mHostUrls.setUrl(type, parsedAddress.scheme + "://" + parsedAddress.host + ":" + type + "/");
                    }
                }
            }
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "validate API host IP-DDNS (" + mName + "): " + mHostUrls.getHostWithPort());
        }
        return false;
    }

    /**
     * Holds the registration lock while resetting. Busy connections and those with an allowed
     * tunnel are skipped, and only logged-in or login-error ones are reset.
     */
    protected static void clearAllConnections() {
        synchronized (registrationMap) {
            for (HttpConnectorBase c : registrationMap.values()) {
                if (c.isRequesting()) continue;
                if (mTunnelCenter != null && mTunnelCenter.isRequestAllowed(c.mUID)) continue;
                if (isLoggedIn(c.mLoginMode.level) || isLoginError(c.mLoginMode.level)) {
                    c.resetConnection();
                }
            }
        }
    }

    private boolean validateApiHostSynchronously(LoginRequest request) {
        // wait for previous login thread if any
        for (Thread loginThread : mLoginThreads) {
            if (loginThread != null && loginThread.isAlive()) {
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "waiting for previous login thread done...");
                try {
                    loginThread.join();
                } catch (Exception e) {
                    FileLogger.logException("HttpConnectorBase", e);
                    return false;
                }
                if (request.canProceed()) return false;
            }
        }

        // hostUrls2 keeps the live mHostUrls. The tunnel probe fills the separate hostUrls, which
        // is copied back only when login neither passed nor failed and a host was found.
        final HostUrlsBase hostUrls2 = mHostUrls;
        final boolean[] threadCounters = {false, false, false};
        final HostUrlsBase hostUrls = createHostUrls(null);

        probeCancelled = false;
        apiValidated = false;
        isDdnsSenaoAlias = mDDNS.toLowerCase().endsWith(".dyndns.example");
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "start validating API host...");
        // Three parallel probes, matching the flag indexes. Slot 0 is the UID-derived DDNS or
        // direct-access probe, slot 1 the UID tunnel into the separate hostUrls, and slot 2 the
        // custom mDDNS probe.
        mLoginThreads[0] = validateApiHostSynchronouslyByUid(request, null, threadCounters);
        mLoginThreads[1] = validateApiHostSynchronouslyByUid(request, hostUrls, threadCounters);
        mLoginThreads[2] = validateApiHostSynchronouslyByDdns(request, threadCounters);
        // A probe that is null or fails to start gets its flag set here. Without this the polling
        // loop below would wait forever for it.
        for (int i = 0; i < mLoginThreads.length; ++i) {
            if (mLoginThreads[i] == null) {
                threadCounters[i] = true;
            } else {
                try {
                    if (DEBUG) FileLogger.debug("HttpConnectorBase", "start login thread [" + i + "]...");
                    mLoginThreads[i].start();
                } catch (Exception e) {
                    FileLogger.logException("HttpConnectorBase", e);
                    threadCounters[i] = true;
                }
            }
        }

        // Polls every 300 ms. It stops when one probe sets apiValidated or when all three flags
        // are set. Whenever request.canProceed() reports true, the whole validation is abandoned
        // with false.
        for (; ; ) {
            if (request.canProceed()) return false;

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                FileLogger.logException("HttpConnectorBase", e);
                break;
            }
            if (apiValidated || (threadCounters[0] && threadCounters[1] && threadCounters[2])) break;
        }

        if (request.canProceed()) return false;

        // Only the copied-tunnel path clears failure.
        boolean failure = true;
        if (isLoggedIn(false) || isLoginError(false)) {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "login " + (isLoginError(false) ? "failed" : "passed") + ", type=" + getLinkTypeString());
        }
        else {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "tunneling done with API URL=" + hostUrls.host + ":" + hostUrls.port + "/");
            if (hostUrls.host != null && !hostUrls.host.isEmpty()) {
                int[] types = hostUrls.getSupportedTypes();
                for (int type : types) {
                    hostUrls2.setUrl(type, hostUrls.getUrl(type));
                }
                hostUrls2.setApiHost(hostUrls.host + ":" + hostUrls.port + "/");
                failure = false;
            }
        }

        // Direct-access settings are dropped after a failed round, except for a UID_DDNS link.
        if (failure && mLinkType != LinkType.UID_DDNS && mDirectAccessHost != null) {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "direct access not work (" + mUID + "), remove settings...");
            mDirectAccessHost = null;
            mDirectAccessPort = -1;
            mPortmap = null;
        }

        if (DEBUG) FileLogger.debug("HttpConnectorBase", "validating API host done.");
        return failure;
    }

    private Thread validateApiHostSynchronouslyByUid(final LoginRequest request, final HostUrlsBase hostUrls, final boolean[] flags) {
        try {
            return new Thread() {
                @Override
                public void run() {
                    if (hostUrls != null) {
                        if (flags.length < 2) return;
                        if (mIpDnsOnly) {
                            flags[1] = true;
                            return;
                        }
                        if (!PJTunnelCenter.isTunnelUid(mUID)) {
                            flags[1] = true;
                            return;
                        }

                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                            flags[1] = true;
                            return;
                        }
                        if (request.canProceed()) {
                            flags[1] = true;
                            return;
                        }

                        if (DEBUG) FileLogger.debug("HttpConnectorBase", "start UID tunneling (" + mUID + ")...");
                        PJTunnelCenter.TunnelStatus tunnelStatus = setupCommandTunnel(request, hostUrls);
                        LoginMode loginMode;
                        synchronized (mLoginMode) {
                            loginMode = mLoginMode.level;
                        }
                        // A login mode other than UNKNOWN means another probe already logged in,
                        // so this tunnel is dropped.
                        if (loginMode != LoginMode.UNKNOWN) {
                            if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") cancelled.");
                            stopTunnel();
                        } else if (tunnelStatus == PJTunnelCenter.TunnelStatus.CONNECTED || tunnelStatus == PJTunnelCenter.TunnelStatus.IGNORED) {
                            // probeCancelled is claimed by the first probe that succeeds. Later
                            // winners see it set and do not adopt their results.
                            if (!probeCancelled) probeCancelled = true;
                            if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") done.");
                            // Cancels pending logins on the main agent and on whichever dummy
                            // agents exist, so the losing probes stop early.
                            mTxAgent.getConfig().cancelLoginRequests();
                            if (dummyAgent != null) {
                                dummyAgent.getConfig().cancelLoginRequests();
                            }
                            if (dummyAgent2 != null) {
                                dummyAgent2.getConfig().cancelLoginRequests();
                            }
                            if (!request.canProceed()) {
                                // CONNECTED gives link type UID and IGNORED gives UID_LAN.
                                if (tunnelStatus == PJTunnelCenter.TunnelStatus.CONNECTED) {
                                    mLinkType = LinkType.UID;
                                }
                                else {
                                    mLinkType = LinkType.UID_LAN;
                                }
                                apiValidated = true;
                            }
                        }
                        flags[1] = true;
                    }
                    else {
                        if (mIpDnsOnly) {
                            flags[0] = true;
                            return;
                        }
                        if (request.canProceed()) {
                            flags[0] = true;
                            return;
                        }

                        if (mTunnelOnly) {
                            flags[0] = true;
                            return;
                        }

                        if (DEBUG) {
                            FileLogger.debug("HttpConnectorBase", "start " +
                                    (mDirectAccessHost == null ? "UID DDNS" : "direct access") +
                                    " probe (" + mUID + ")...");
                        }
                        String ddns;
                        if (mDirectAccessHost != null) {
                            ddns = mHostUrls.getScheme(mDirectAccessPort) + "://" + mDirectAccessHost + ":"
                                    + mPortmap.get(mDirectAccessPort) + "/";
                        }
                        else if (isSenaoUid(mUID)) {
                            ddns = mUID + ".dyndns.example";
                        }
                        else {
                            ddns = "";
                        }
                        boolean ddns2 = !ddns.isEmpty();
                        // Falls back to mDDNS when no UID-derived name exists or mDDNS already is
                        // the alias. For example, a UID "abc" that passes isSenaoUid gives
                        // "abc.dyndns.example".
                        if (isDdnsSenaoAlias || !ddns2) {
                            ddns = mDDNS;
                        }
                        if (ddns.isEmpty()) {
                            flags[0] = true;
                            return;
                        }

                        // Probes through a throwaway instance, so the real agent is untouched
                        // until a winner copies over the API host and the response data stored
                        // under the login tag.
                        final HttpConnectorBase dummy = getDummyInstance(mHostPort == 9091);
                        dummy.mDDNS = mDDNS;
                        dummy.mHostPort = mHostPort;
                        dummyAgent2 = dummy.mTxAgent;
                        if (probeDdns(dummyAgent2, ddns, mHostPort, request) && !probeCancelled) {
                            probeCancelled = true;
                            if (DEBUG) {
                                FileLogger.info("HttpConnectorBase",
                                        (mDirectAccessHost == null ? "UID DDNS" : "direct access") +
                                                " is probed done (" + mUID + ").");
                            }

                            mTxAgent.getConfig().cancelLoginRequests();
                            if (dummyAgent != null) {
                                dummyAgent.getConfig().cancelLoginRequests();
                            }
                            if (!request.canProceed()) {
                                // UID_DDNS applies only when the probed name came from the UID or
                                // the alias. Otherwise the type is UID_IP or IP_DNS.
                                mLinkType = (ddns2 || isDdnsSenaoAlias) ? LinkType.UID_DDNS :
                                        (isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS);
                                if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") is cancelled again.");
                                stopTunnel();

                                final HostUrlsBase hostUrls2 = dummy.mHostUrls;
                                mHostUrls.setApiHost(hostUrls2.host + ":" + hostUrls2.port + "/");
                                final String tag = dummy.getLoginTag();
                                mTxAgent.setResponseData(tag, dummyAgent2.getResponseData(tag));
                                if (mDirectAccessHost != null) {
                                    updateUrlsByDirectAccess();
                                }
                                apiValidated = true;
                            }
                        }
                        // Runs whether the probe won or lost. dummyAgent2 is then cleared so other
                        // threads stop cancelling through a released agent.
                        releaseDummyInstance(dummy);

                        dummyAgent2 = null;
                        flags[0] = true;
                    }
                }
            };
        } catch (Exception e) {
            FileLogger.logException("HttpConnectorBase", e);
            return null;
        }
    }

    private Thread validateApiHostSynchronouslyByDdns(final LoginRequest request, final boolean[] flags) {
        // Needs at least three flags, since this probe reports through index 2.
        if (flags.length <= 2) return null;

        // With the alias as mDDNS, probe 0 already covers that name. The flag is set here because
        // the caller cannot set it for a thread it never starts.
        if (isDdnsSenaoAlias) {
            if (DEBUG) FileLogger.debug("HttpConnectorBase", "no custom DDNS/IP, skip login [3].");
            flags[2] = true;
            return null;
        }

        try {
            return new Thread() {
                @Override
                public void run() {
                    if (!mTunnelOnly) {
                        if (request.canProceed()) {
                            flags[2] = true;
                            return;
                        }
                        if (mDDNS.isEmpty()) {
                            flags[2] = true;
                            return;
                        }

                        if (DEBUG) FileLogger.debug("HttpConnectorBase", "start new DDNS probe (" + mDDNS + ":" + mHostPort + ")...");
                        final HttpConnectorBase dummy = getDummyInstance(mHostPort == 9091);
                        dummy.mDDNS = mDDNS;
                        dummy.mHostPort = mHostPort;
                        dummyAgent = dummy.mTxAgent;
                        if (probeDdns(dummyAgent, mDDNS, mHostPort, request) && !probeCancelled) {
                            probeCancelled = true;
                            if (DEBUG) FileLogger.debug("HttpConnectorBase", "complete new DDNS probe (" + mDDNS + ":" + mHostPort +
                                    ")... tunnel port=" + mHostUrls.getApiPort(HostUrlsBase.portForSsl(mHostUrls.useSsl)));
                            boolean success = true;
                            // A UID that already has a mapped port for the API port in the tunnel
                            // center keeps the tunnel. The DDNS result is then not adopted.
                            if (isValidUid(mUID) && mTunnelCenter.getMappedPort(mUID,
                                    mHostUrls.getApiPort(HostUrlsBase.portForSsl(mHostUrls.useSsl))) > 0) {
                                success = false;
                            }
                            if (success) {
                                mLinkType = isValidUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
                                mTxAgent.getConfig().cancelLoginRequests();
                                if (dummyAgent2 != null) {
                                    dummyAgent2.getConfig().cancelLoginRequests();
                                }
                                if (DEBUG) FileLogger.info("HttpConnectorBase", "UID tunneling (" + mUID + ") is canceling now.");
                                stopTunnel();

                                if (!request.canProceed()) {
                                    if (DEBUG) FileLogger.info("HttpConnectorBase", "new DDNS probe is done (" + mDDNS + ":" + mHostPort + ").");
                                    final HostUrlsBase hostUrls = dummy.mHostUrls;
                                    mHostUrls.setApiHost(hostUrls.host + ":" + hostUrls.port + "/");
                                    final String tag = dummy.getLoginTag();
                                    mTxAgent.setResponseData(tag, dummyAgent.getResponseData(tag));
                                    // Copies the dummy's login level under the same lock the
                                    // tunnel probe reads it with.
                                    synchronized (mLoginMode) {
                                        mLoginMode.level = dummy.mLoginMode.level;
                                    }
                                    apiValidated = true;
                                }
                            }
                        }
                        releaseDummyInstance(dummy);
                        dummyAgent = null;
                    }

                    flags[2] = true;
                }
            };
        } catch (Exception e) {
            FileLogger.logException("HttpConnectorBase", e);
            return null;
        }
    }

    private void updateUrlsByDirectAccess() {
        // Needs a host, a port above zero and a port map. Otherwise the URLs are left unchanged.
        if (mDirectAccessHost == null || mDirectAccessPort <= 0 || mPortmap == null) return;
        int[] types = mHostUrls.getSupportedTypes();
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == 9091 || types[i] == 9090) continue;
            try {
                // Unboxing a missing map entry throws. The catch below then clears that URL, as a
                // port of zero or less does.
                int port = mPortmap.get(types[i]);
                if (port > 0) {
                    mHostUrls.setUrl(types[i], mHostUrls.getScheme(types[i]) + "://" + mDirectAccessHost + ":" + port);
                } else {
                    mHostUrls.setUrl(types[i], null);
                }
                if (DEBUG) FileLogger.debug("HttpConnectorBase", "set port mapping: " + types[i] + " >> " + port);
            }
            catch (Exception e) {
                mHostUrls.setUrl(types[i], null);
            }
        }
    }
}
