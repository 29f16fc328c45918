/*
 * Callback pair for being told a connection was made or lost.
 */
package app.common;

public interface ConnectionListener {
    void onConnected();
    void onDisconnected();
}
