/*
 * Holds class-wide state and small value types for its subclasses, with no logic of its own. Debug
 * switches, a worker flag, a weakly held handler, a login-request queue and an event log are
 * static, so all subclass instances share them. Nested holders carry a check result, a pair or a
 * flagged value, and two enums name login modes and alive states.
 */
package com.lorsara.connector;

import android.os.Handler;
import android.os.Message;
import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransmitAgent.Encryptor {

    private static final String TAG = "HttpConnectorBase";

    static boolean DEBUG;
    static boolean DEBUG_RX;
    static boolean DEBUG_TX;

    private static boolean workOn				= false;			// event worker on
    /**
     * Held weakly so this static field does not keep the handler alive; get() returns null once
     * the handler has been collected.
     */
    private static WeakReference<Handler> procEventCallback   		= null;
    private static ArrayList<LoginRequest> procEventQueue	= new ArrayList<>();

    private static ArrayList<String> mEventLog = new ArrayList<>();			// event log and debug use
    private static boolean allrejected = false;

    public static class CheckResult {
        public final Object payload;
        public final int code;
        /**
         * The only mutable field of the result, so a message can be attached after construction;
         * the three-argument constructor leaves it null.
         */
        public String message;
        public final int port;
        CheckResult(int code, Object obj, int port) {
            this.payload = obj;
            this.code = code;
            this.port = port;
            this.message = null;
        }
        CheckResult(int code, Object obj, int port, String message) {
            this.payload = obj;
            this.code = code;
            this.port = port;
            this.message = message;
        }
    }
    public enum LoginMode { UNKNOWN, ERROR, GUEST, ADMIN }
    public enum AliveStatus { UNKNOWN, ERROR, OFFLINE, RESTRICTED, ONLINE }
    public static final class Pair2 {
        public final Object first, second;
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
    public interface Callback2 {
        void onRelease();
    }

}
