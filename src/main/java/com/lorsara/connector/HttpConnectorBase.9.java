/*
 * Declares an abstract connector base that takes on the HttpClient2, LoginListener and
 * socket-factory provider roles, and groups the small holder types and status enums used with it;
 * the class itself adds only static flags, no behavior.
 */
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

    /**
     * Holds an int result code, a port and an untyped payload; message is the only non-final
     * field, so it can be set after construction.
     */
    public static class CheckResult {
        public final Object payload;
        public final int code;
        public final int port;
        public String message;

        /**
         * Arguments map as code, payload, port, so new CheckResult(0, p, 80) gives code 0 and port
         * 80, with message left null.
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
     * Lets a LoginMode be replaced in place through a shared reference; level starts at UNKNOWN,
     * never null.
     */
    private static class LoginMode2 {
        public LoginMode level;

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

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

    public interface Callback2 {
        void onRelease();
    }
}
