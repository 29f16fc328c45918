/*
 * Drives a manual firmware upgrade as numbered actions over HTTP and reports each outcome through
 * callback. startUpgrade maps the action to a message code, records this object as currentInstance
 * and sends the request; the shared static handler routes each reply back to that instance's
 * onActionNResult. Action 1 on success starts polling with action 2 after five seconds, and action
 * 2 keeps polling while the device reports that a process is running. Every other action reports
 * its reply at once. callback must be set before any action is started.
 */
package connect;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.common.AppConfig;
import app.common.LocalizedActivity;

import java.util.Timer;

public class ManualFirmwareCheckProcess extends LocalizedActivity {

    public interface ManualCheckCallback {
        public void onResult(boolean isSuccess, String message, MeshHttpConnector.GroupInfo newGroupInfo);
    }

    public ManualCheckCallback callback;
    // Instance that receives results from the static message handler
    private static ManualFirmwareCheckProcess currentInstance;

    /* Constant values */
    private final String TAG = "FirmwareCheckProcess_old";

    /* Data values */
    private MeshHttpConnector connector = null;
    public String statusMessage = "";
    public Boolean success = false;

    /* Debug */
    private final boolean isDebug = AppConfig.isDebug;

    /* Timers */
    Handler delayHandler;
    Runnable delayedTask;

    /**
     * Written only when action 3 is started, from its timeout argument.
     */
    private int upgradeTimeout = 50000;
    private final int
            MSG_ACTION_1 = 100,
            MSG_ACTION_2 = 101,
            MSG_ACTION_3 = 102,
            MSG_ACTION_4 = 103,
            MSG_ACTION_5 = 104;

    /**
     * Actions 2 to 5 get their own message codes; 1 and any other value use MSG_ACTION_1, so their
     * replies go to onAction1Result.
     */
    public void startUpgrade(int action, String diffPath, int timeout) {
        currentInstance = this;
        int msg = MSG_ACTION_1;
        switch (action) {
        case 2:
            msg = MSG_ACTION_2;
            break;
        case 3:
            msg = MSG_ACTION_3;
            upgradeTimeout = timeout;
            break;
        case 4:
            msg = MSG_ACTION_4;
            break;
        case 5:
            msg = MSG_ACTION_5;
            break;
        default:
            break;
        }
        MeshHttpConnector.DoManualFirmwareUpgrade(action, diffPath, messageHandler, msg);
    }

    /**
     * Static, so it is created when the class is initialized and bound to that thread's Looper;
     * with no currentInstance the reply is only logged.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (currentInstance == null) {
                Log.e("FW", "fail to retrieve mThis!");
            } else {
                currentInstance.dispatchMessage(msg.what, msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    private void dispatchMessage(int message, Object obj) {
        switch (message) {
        case MSG_ACTION_1:
            // Each case treats a missing reply or one of another type as null, which the handler
            // reports as failure.
            if (obj == null || !(obj instanceof MeshHttpConnector.GroupInfo)) {
                onAction1Result(null);
            } else {
                onAction1Result((MeshHttpConnector.GroupInfo) obj);
            }

            break;

        case MSG_ACTION_2:
            if (obj == null || !(obj instanceof MeshHttpConnector.GroupInfo)) {
                onAction2Result(null);
            } else {
                onAction2Result((MeshHttpConnector.GroupInfo) obj);
            }

            break;

        case MSG_ACTION_3:
            if (obj == null || !(obj instanceof MeshHttpConnector.GroupInfo)) {
                onAction3Result(null);
            } else {
                onAction3Result((MeshHttpConnector.GroupInfo) obj);
            }

            break;

        case MSG_ACTION_4:
            if (obj == null || !(obj instanceof MeshHttpConnector.GroupInfo)) {
                onAction4Result(null);
            } else {
                onAction4Result((MeshHttpConnector.GroupInfo) obj);
            }

            break;

        case MSG_ACTION_5:
            if (obj == null || !(obj instanceof MeshHttpConnector.GroupInfo)) {
                onAction5Result(null);
            } else {
                onAction5Result((MeshHttpConnector.GroupInfo) obj);
            }

            break;

        default:
            com.lorsara.log.FileLogger.error(TAG, "unknown update message: " + message + "!");
            break;
        }
    }

    private Timer retryTimer = null;
    private int pollCount = 0;
    private int retryCount = 0;
    /**
     * Busy replies trigger a new poll every retryDelayMs, that is every 3000 ms, until retryCount
     * passes maxRetries, which is 12.
     */
    private int maxRetries = 12;
    private int retryDelayMs = 3000;

    /**
     * On success, action 2 is sent 5000 ms later with its retry count reset; a null reply fails at
     * once.
     */
    private void onAction1Result(MeshHttpConnector.GroupInfo newGroupInfo) {
        if (newGroupInfo == null) {
            callback.onResult(false, "action 1 fail", null);
            return;
        }

        delayHandler = new Handler();
        delayedTask = new Runnable() {
            @Override
            public void run() {
                // Reset only here, so calling startUpgrade(2, ...) directly keeps any count left
                // from an earlier poll.
                retryCount = 0;
                startUpgrade(2, "", 0);
            }
        };
        delayHandler.postDelayed(delayedTask, 5000);
    }

    private void onAction2Result(MeshHttpConnector.GroupInfo newGroupInfo) {
        if (newGroupInfo == null) {
            callback.onResult(false, "action 2 fail", null);
            return;
        }

        // Count trace: the first busy reply sets retryCount to 1 and polls again, the twelfth sets
        // 12 and still polls, and the thirteenth sets 13, which is greater than 12, so it reports
        // failure; that is about 36 seconds of retries.
        if (newGroupInfo.devices.containsKey("ERROR_PROCESS_IS_RUNNING")) {
            retryCount++;
            if (retryCount > maxRetries) {
                callback.onResult(false, "action 2 fail", null);
                return;
            }

            delayHandler = new Handler();
            delayedTask = new Runnable() {
                @Override
                public void run() {
                    startUpgrade(2, "", 0);
                }
            };
            delayHandler.postDelayed(delayedTask, retryDelayMs);
            return;
        }

        // A reply without the busy marker ends polling and passes the reply to the callback.
        callback.onResult(true, "", newGroupInfo);
    }

    private void onAction3Result(MeshHttpConnector.GroupInfo newGroupInfo) {
        if (newGroupInfo == null) {
            callback.onResult(false, "action 3 fail", null);
            return;
        }

        // Success for action 3 is the only one with the non-empty message "3ok".
        callback.onResult(true, "3ok", newGroupInfo);
    }

    private void onAction4Result(MeshHttpConnector.GroupInfo newGroupInfo) {
        if (newGroupInfo == null) {
            callback.onResult(false, "action 4 fail", null);
            return;
        }

        callback.onResult(true, "", newGroupInfo);
    }

    private void onAction5Result(MeshHttpConnector.GroupInfo newGroupInfo) {
        if (newGroupInfo == null) {
            callback.onResult(false, "action 5 fail", null);
            return;
        }

        callback.onResult(true, "", newGroupInfo);
    }
}
