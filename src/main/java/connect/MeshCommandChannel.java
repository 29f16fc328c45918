package connect;

/**
 * Sends one firmware command (DoManualFirmwareUpgrade: action and the target list) through
 * ManualFirmwareCheckProcess and hands its result, a MeshInfo, to callback, or to resultListener
 * when no callback is set.
 */
public class MeshCommandChannel extends ManualFirmwareCheckProcess {

    public interface ResultCallback {
        void result(boolean success, String answer, MeshHttpConnector.MeshInfo result);
    }

    public ResultCallback callback;
    public ResultCallback resultListener;

    public MeshCommandChannel() {
        super.callback = new ManualCheckCallback() {
            @Override
            public void onResult(boolean isSuccess, String message, MeshHttpConnector.GroupInfo newGroupInfo) {
                ResultCallback target = callback != null ? callback : resultListener;
                if (target != null)
                    target.result(isSuccess, message, (MeshHttpConnector.MeshInfo) newGroupInfo);
            }
        };
    }

    public void send(int action, String targets, int timeout) {
        startUpgrade(action, targets, timeout);
    }

    public void checkFirmware(int action, String targets, int timeout) {
        startUpgrade(action, targets, timeout);
    }
}
