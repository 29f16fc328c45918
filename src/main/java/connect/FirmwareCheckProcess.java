/*
 * Runs a two-step firmware upgrade check over HTTP and reports one boolean through callback.
 * startUpgrade(1) sends the start request, the handler routes its reply to onStartResult, which
 * schedules startUpgrade(2) one second later, and that status reply lands in onStatusResult.
 * onStatusResult copies the reply into shared AppState fields and calls callback, so callback must
 * be set before starting. Replies reach this instance through messageHandler by message code.
 */
package connect;

import android.os.Handler;
import android.os.Message;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;

public class FirmwareCheckProcess extends LocalizedActivity {
    public interface FirmwareCheckCallback {
        public void onResult(boolean isSuccess);
    }

    public FirmwareCheckCallback callback;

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

    private final int
            MSG_UPGRADE_START = 100;

    private final int
            MSG_UPGRADE_STATUS = 101;

    /**
     * Action 1 tags the reply as a start result; every other action, including 2, tags it as a
     * status result.
     */
    public void startUpgrade(int action) {
        if(action == 1)
            MeshHttpConnector.ExecuteFirmwareUpgrade(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, action, messageHandler, MSG_UPGRADE_START);
        else
            MeshHttpConnector.ExecuteFirmwareUpgrade(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, action, messageHandler, MSG_UPGRADE_STATUS);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * replies are handled on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FirmwareCheckProcess.this.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    private void dispatchMessage(int message, Object obj) {
        switch (message) {
        case MSG_UPGRADE_START:
            // A missing reply or one of another type is handed on as null, which counts as
            // failure.
            if (obj == null || !(obj instanceof MeshHttpConnector.AccessSettings)) {
                onStartResult(null);
            } else {
                onStartResult((MeshHttpConnector.AccessSettings) obj);
            }
            break;
        case MSG_UPGRADE_STATUS:
            if (obj == null || !(obj instanceof MeshHttpConnector.AccessSettings)) {
                onStatusResult(null);
            } else {
                onStatusResult((MeshHttpConnector.AccessSettings) obj);
            }
            break;
        default:
            com.lorsara.log.FileLogger.error(TAG, "unknown update message: " + message + "!");
            break;
        }
    }

    /**
     * The reply is ignored, so even a failed start still polls the status after 1000 ms.
     */
    private void onStartResult(MeshHttpConnector.AccessSettings newGroupInfo) {
        delayHandler = new Handler();
        delayedTask = new Runnable() {
            @Override
            public void run() {
                startUpgrade(2);
            }
        };
        delayHandler.postDelayed(delayedTask, 1000);
    }

    private void onStatusResult(MeshHttpConnector.AccessSettings newGroupInfo) {
        // Cancels a status poll that is still pending, so a delayed startUpgrade(2) does not fire
        // after the result is known.
        if (delayHandler != null)
            delayHandler.removeCallbacks(delayedTask);

        if (newGroupInfo == null) {
            AppState.notified = false;
            callback.onResult(false);
        }
        else {
            // The reported result is the reply's enabled flag, and a null reply reports false and
            // clears AppState.notified.
            AppState.notified = newGroupInfo.enabled;
            AppState.ssid = newGroupInfo.ssid;
            AppState.token = newGroupInfo.encryption;
            AppState.sessionId = newGroupInfo.changeLog;
            AppState.firmwareVersion = newGroupInfo.bandwidth;
            callback.onResult(newGroupInfo.enabled);
        }
    }
}
