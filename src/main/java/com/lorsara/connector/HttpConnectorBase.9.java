package com.lorsara.connector;

import android.os.Handler;

import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.HashMap;

import javax.net.SocketFactory;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransmitAgent.SocketFactoryProvider {
    static boolean DEBUG = false;

    protected static String login_tag = "Login";
    private static boolean workOn = false;

    public static class ConnectorStatus {
        public final HttpConnectorBase connector;
        public final AliveStatus status;

        public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
            this.connector = connector;
            this.status = status;
        }
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE
    }

    public static class CheckResult {
        public final Object payload;
        public final int code;
        public final int port;
        public String message;

        /**
         * The message is left null here; the four-argument constructor sets it.
         */
        CheckResult(int n, Object payload, int i) {
            this.payload = payload;
            code = n;
            port = i;
            message = null;
        }

        CheckResult(int n, Object payload, int i, String msg) {
            this.payload = payload;
            code = n;
            port = i;
            message = msg;
        }
    }

    /**
     * Hook for subclasses, run when a checkAlive result is available.
     */
    protected abstract void onCheckAliveResult();

    protected abstract void onTunnelShutdown(int reason);

    private static class LoginMode2 {
        public LoginMode level;

        /**
         * Starts at UNKNOWN until a login sets a level.
         */
        public LoginMode2() {
            level = LoginMode.UNKNOWN;
        }
    }

    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    public static class LoginRequest {
        public final WeakReference<Handler> handlerRef;
        public final int priority;
        public boolean checkedAlive;
        public boolean active;
        public boolean cancelled;
        public boolean loggedIn;
        public boolean bypass;
        public final String hostUrl;
        public final String password;
        public final String token;
        public final String deviceName;
        public final int flags;

        /**
         * The result depends on shared static state, so it can change between calls for the same
         * request.
         */
        public final boolean canProceed() {
            // True when the static workOn flag is clear, or when this request has bypass set,
            // which lets it go ahead regardless of workOn.
            return !workOn || bypass;
        }

        public final boolean isActive() {
            return active;
        }

        /**
         * Clears only the active flag; cancelled and loggedIn keep their values.
         */
        public void deactivate() {
            active = false;
        }

        public LoginRequest(String hostUrl, String password, String token, boolean z, Handler handler, int priority, LoginListener loginListener, HttpClient2 httpClient2, Object obj) {
            // A true z gives flags 3 and false gives flags 1. deviceName and session stay null,
            // retryCount, timeout and maxAttempts are -1, and secure and autoReconnect are false.
            this(null, hostUrl, password, token, handler, priority, loginListener, httpClient2, obj, null, z ? 3 : 1, -1, -1, -1, false, false);
        }

        public LoginRequest(String hostUrl, String password, String token, Handler handler, int priority, LoginListener loginListener, HttpClient2 httpClient2, Object obj, int i, int i2, int i3) {
            this(null, hostUrl, password, token, handler, priority, loginListener, httpClient2, obj, null, i, i2, i3, -1, false, false);
        }

        public LoginRequest(String hostUrl, String password, String token, Handler handler, int priority, LoginListener loginListener, HttpClient2 httpClient2, Object obj, int i, int i2, int i3, boolean z) {
            this(null, hostUrl, password, token, handler, priority, loginListener, httpClient2, obj, null, i, i2, i3, -1, false, z);
        }

        public LoginRequest(String hostUrl, String password, String token, Handler handler, int priority, LoginListener loginListener, HttpClient2 httpClient2, Object obj, int i, int i2, int i3, int i4) {
            this(null, hostUrl, password, token, handler, priority, loginListener, httpClient2, obj, null, i, i2, i3, i4, false, false);
        }

        public LoginRequest(String hostUrl, String password, String token, Handler handler, int priority, LoginListener loginListener, HttpClient2 httpClient2, Object obj, int i, int i2, int i3, int i4, boolean z) {
            this(null, hostUrl, password, token, handler, priority, loginListener, httpClient2, obj, null, i, i2, i3, i4, false, z);
        }

        public LoginRequest(String hostUrl, String password, String token, boolean z, Handler handler, int priority, LoginListener loginListener, HttpClient2 httpClient2, Object obj, String str) {
            this(null, hostUrl, password, token, handler, priority, loginListener, httpClient2, obj, str, z ? 3 : 1, -1, -1, -1, false, false);
        }

        /**
         * This is the constructor every other one delegates to. All status flags start false, and
         * only session and those flags can change later.
         */
        public LoginRequest(String deviceName, String hostUrl, String password, String token, Handler handler, int priority, LoginListener listener, HttpClient2 authorizer, Object extra, String session, int flags, int retryCount, int timeout, int maxAttempts, boolean secure, boolean autoReconnect) {
            // The handler is held only weakly, so a pending request does not keep it reachable.
            // Anyone reading handlerRef must expect get() to return null.
            this.handlerRef = new WeakReference<>(handler);
            this.priority = priority;
            this.checkedAlive = false;
            this.active = false;
            this.cancelled = false;
            this.loggedIn = false;
            this.bypass = false;
            this.hostUrl = hostUrl;
            this.password = password;
            this.token = token;
            this.deviceName = deviceName;
            this.flags = flags;
            this.listener = listener;
            this.authorizer = authorizer;
            this.extra = extra;
            this.session = session;
            this.retryCount = retryCount;
            this.timeout = timeout;
            this.maxAttempts = maxAttempts;
            this.secure = secure;
            this.autoReconnect = autoReconnect;
        }

        public void onStart() {
        }

        public void onStop() {
        }

        public Object getResult() {
            return null;
        }

        public String session;
        public final int retryCount;
        public final int timeout;
        public final int maxAttempts;
        public final boolean secure;
        public final boolean autoReconnect;
        public final LoginListener listener;
        public final HttpClient2 authorizer;
        public final Object extra;
    }

    /**
     * Builds a new parser map that always holds a login parser, then hands the whole map to
     * TransmitAgent.
     */
    private static void initMethodMap(HashMap<String, TransmitAgent.ResponseParser> hashMap) {
        if (DEBUG) {
            FileLogger.debug("HttpConnectorBase", "init method map now...");
        }
        HashMap<String, TransmitAgent.ResponseParser> map = new HashMap<>();
        // The built-in login parser returns null for any input.
        map.put(login_tag, new TransmitAgent.ResponseParser(login_tag) {
            @Override
            public Object parse(String str, TransmitAgent transmitAgent) {
                return null;
            }
        });
        // Caller entries are added after the login parser, so a caller key equal to login_tag
        // replaces it. A null map leaves only the login parser.
        if (hashMap != null) {
            for (String key : hashMap.keySet()) {
                map.put(key, hashMap.get(key));
            }
        }
        TransmitAgent.setParsers(map);
    }

    public static final class Pair2 {
        public final Object first;
        public final Object second;

        public Pair2(Object first, Object second) {
            this.first = first;
            this.second = second;
        }
    }

    public static final class Flagged {
        public final Object value;

        public final boolean flag;

        public Flagged(Object value, boolean flag) {
            this.value = value;
            this.flag = flag;
        }
    }

    /**
     * Returns null if fromInterface throws; the exception is logged only when DEBUG is on.
     */
    protected static SocketFactory getSocket6Factory(String host) {
        SocketFactory factory = null;
        try {
            factory = InterfaceSocketFactory.fromInterface(host);
        } catch (Exception e) {
            if (DEBUG) FileLogger.logException("HttpConnectorBase", e);
        }
        return factory;
    }

    /**
     * The factory must be an InterfaceSocketFactory, or the cast throws ClassCastException. The
     * copy is bound to the same local address as the source.
     */
    protected static SocketFactory cloneSocket6Factory(SocketFactory factory) {
        InetAddress addr = ((InterfaceSocketFactory) factory).getLocalAddress();
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "clone socket factory: " + addr.getHostAddress());
        return new InterfaceSocketFactory(addr);
    }

    /**
     * Fixed at 5 for every subclass, since static methods are not overridden.
     */
    public static int getDeviceCheckListLimit() {
        return 5;
    }

    protected abstract HostUrlsBase createHostUrls(String host);

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

    public abstract ServerAddress getDeviceProfile();

    public abstract void cancelLoginRequests();

    public abstract boolean checkAlive(ConfigEntry configEntry, Handler handler, int i);

    public abstract String getLoginPath();

    public abstract KeyValuePair getLoginProfile();

    protected abstract String getLoginRequestJson(String username, String password);

    public abstract boolean isLoginRequest(String path);

    public interface Callback2 {
        void onRelease();
    }
}
