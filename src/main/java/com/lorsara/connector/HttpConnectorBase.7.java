package com.lorsara.connector;

import android.os.Handler;
import android.os.Message;
import com.lorsara.log.FileLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransmitAgent.Encryptor {

    private static final String TAG = "HttpConnectorBase";

    /**
     * DEBUG gates most logging. DEBUG_TX logs the request token and DEBUG_RX logs the response
     * body, each regardless of DEBUG.
     */
    static boolean DEBUG;
    static boolean DEBUG_RX;
    static boolean DEBUG_TX;

    /**
     * Master switch. When false, new events return at once and running events leave their loops at
     * the next check.
     */
    private static boolean workOn				= false;			// event worker on
    private static WeakReference<Handler> procEventCallback   		= null;
    /**
     * Pending requests, guarded by synchronizing on the list itself.
     */
    private static ArrayList<LoginRequest> procEventQueue	= new ArrayList<>();

    static final int MAX_LOG_SIZE = 100000;
    static final int LOG_SIZE_PRUNE_INDEX = 1000;
    /**
     * One entry per finished event, holding that event's multi-line trace. Size is limited by the
     * pruning at the end of handleHttpEvent.
     */
    private static ArrayList<String> mEventLog = new ArrayList<>();			// event log and debug use
    /**
     * When set, requests are neither started nor sent. They fall through to the result and
     * delivery stage.
     */
    private static boolean allrejected = false;

    /**
     * Only message can be changed after construction; the one-argument-shorter constructor leaves
     * it null.
     */
    public static class CheckResult {
        public final Object payload;
        public final int code;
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

    /**
     * Runs one queued request to completion on the calling thread and returns request.cancelled,
     * which this method sets true only after an "OK" result. When workOn is false it returns at
     * once and leaves the request in procEventQueue.
     */
    private static boolean handleHttpEvent(LoginRequest request) {
        if (!workOn) return false;
        if (DEBUG) {
            final String log = "handle http event: " +
                    (request.authorizer==null ? "null" : request.authorizer.getDeviceId());
            FileLogger.debug(TAG, log);
        }
        String fullLog = "start " + request.hostUrl + " at " + (new Date(System.currentTimeMillis()));
        // The queue is locked on itself, so the request is taken off under that lock before any
        // work starts.
        synchronized (procEventQueue) {
            procEventQueue.remove(request);
        }

        HttpClient2 agent = request.authorizer;
        // Each pass first resets an active request. The loop goes round again only if isActive()
        // is still true after the pass, so one normal run makes a single pass.
        while (workOn) {
            if (request.isActive()) {
                String newLine = "paused event " + request.hostUrl + " for " +
                        (agent==null ? "(unknown)" : agent.getDeviceId());
                fullLog += "\n" + newLine;
                if (DEBUG) {
                    FileLogger.info(TAG, newLine);
                }
                request.deactivate();
                request.loggedIn = false;
                request.cancelled = false;
                request.bypass = false;
            }

            // A dead device ends the event here with no onStop() and no message to the handler.
            if (agent != null && !agent.isDeviceAlive()) {
                String newLine = "handle HTTP event: " + request.hostUrl + " for " + agent.getDeviceId() + " but not alive!";
                fullLog += "\n" + newLine;
                if (DEBUG) {
                    FileLogger.error(TAG, newLine);
                }
                mEventLog.add(fullLog);
                return false;
            }

            // canProceed() with an inactive request means a cancel. canProceed() with an active
            // request skips sending and goes straight to delivering the result.
            if (request.canProceed()) {
                if (!request.isActive()) {
                    String newLine = "HTTP event " + request.hostUrl + "is canceled";
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;
                    request.onStop();
                    mEventLog.add(fullLog);
                    return false;
                }
            } else {
                // A non-secure request runs only when its handler is the one held in
                // procEventCallback. If no callback is registered, every non-secure request is
                // aborted.
                if (!request.secure && (procEventCallback == null || request.handlerRef.get() != procEventCallback.get())) {
                    request.checkedAlive = true;
                }
                if (request.checkedAlive) {
                    String newLine = "HTTP event " + request.hostUrl + "is aborted";
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;
                    mEventLog.add(fullLog);
                    return false;
                }

                try {
                    String newLine = "HTTP event " + request.hostUrl + (agent == null ? "" : " for " + agent.getDeviceTag());
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;

                    if (DEBUG_TX) {
                        String strData = "request: " + (request.token==null ? "(null)" : "\n"+request.token);
                        FileLogger.debug(TAG, strData);
                        fullLog += "\n" + strData;
                    }

                    // While allrejected is set, onStart() is skipped and the send loop below exits
                    // on its first check.
                    if (!allrejected) {
                        newLine = "HTTP event " + request.hostUrl + (agent == null ? "" : " for " + agent.getDeviceTag() + " prepare now...");
                        if (DEBUG) {
                            FileLogger.debug(TAG, newLine);
                        }
                        fullLog += "\n" + newLine;
                        request.onStart();
                    }
                    if (!request.loggedIn) {
                        request.cancelled = false;
                    }

                    int sequence = 0;

                    // request.flags is the attempt limit. An empty host or an empty result is
                    // retried until sequence reaches flags. Any other non-"OK" result stops at
                    // once.
                    while (true) {
                        if (!workOn)
                            break;
                        if (agent!=null && !agent.isDeviceAlive())
                            break;
                        if (allrejected)
                            break;
                        if (request.canProceed())
                            break;
                        if (request.loggedIn)
                            break;
                        // Every path past this point needs an agent, so sendHttpRequest never runs
                        // with a null agent.
                        if (agent == null) {
                            if (request.flags > 1) {
                                newLine = "HTTP event " + request.hostUrl + " has no HTTP handler, op aborted.";
                                if (DEBUG) {
                                    FileLogger.warn(TAG, newLine);
                                }
                                fullLog += "\n" + newLine;
                            }
                            break;
                        }

                        newLine = "HTTP event " + request.hostUrl + " for " + agent.getDeviceTag() + " (" + sequence + ") ...";
                        if (DEBUG) {
                            FileLogger.debug(TAG, newLine);
                        }
                        fullLog += "\n" + newLine;

                        String url = null;
                        // With fake results the host lookup is skipped and the request is sent
                        // with no URL check.
                        if (!TransmitAgent.useFakeResults) {
                            url = agent.getHostUrls().getHostWithPort();
                            if (url==null || url.length()==0) {
                                // A retry happens only when flags > 1. For example, flags = 3
                                // allows three 300 ms waits for a host before giving up.
                                if (request.flags > 1) {
                                    newLine = "HTTP event " + request.hostUrl + " for " + agent.getDeviceTag() + " (" + (sequence++) + ") has no agent/host, retry later...";
                                    if (DEBUG) {
                                        FileLogger.warn(TAG, newLine);
                                    }
                                    fullLog += "\n" + newLine;
                                    // retry
                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                        if (DEBUG)
                                            FileLogger.logException(TAG, e);
                                        fullLog += "\n" + e.toString();
                                        break;
                                    }
                                    // sequence has already been incremented in the log line above.
                                    if (sequence >= request.flags)
                                        break;
                                    continue;
                                } else
                                    break;
                            } else {
                                newLine = "HTTP event " + request.hostUrl + " for " + agent.getDeviceTag() + " (" + sequence + ") host: " + url;
                                if (DEBUG) {
                                    FileLogger.debug(TAG, newLine);
                                }
                                fullLog += "\n" + newLine;
                            }
                        }

                        String httpId = request.hostUrl;
                        // The same httpId must be used for send, wait, stop and getHttpResult, so
                        // the login tag replaces "checkalive" for all four.
                        if (httpId.equals("checkalive") && agent != null)
                            httpId = agent.getLoginTag();               // replace checkalive with login id
                        try {
                            if (agent.sendHttpRequest(
                                    request.deviceName, httpId,
                                    request.password, request.token, request.timeout, request.maxAttempts, request.retryCount,
                                    request.autoReconnect))
                                agent.waitForHttpResponse(httpId);
                            else {
                                if (DEBUG) {
                                    fullLog += "\nHTTP event " + request.hostUrl + " for " + agent.getDeviceTag() + " HTTP request failed!";
                                }
                            }
                            // Stop is called whether the send succeeded or not, but an exception
                            // from send or wait skips it.
                            agent.stopHttpRequest(httpId);

                        } catch (Exception e) {
                            if (DEBUG)
                                FileLogger.logException(TAG, e);
                            fullLog += "\n" + e.toString();
                        }
                        // The state is read again because the wait above blocks, and shutdown,
                        // device loss or a cancel may have happened meanwhile.
                        if (!workOn)
                            break;
                        if (agent!=null && !agent.isDeviceAlive())
                            break;
                        if (allrejected)
                            break;
                        if (request.canProceed())
                            break;

                        String result = agent.getHttpResult(httpId);
                            if (result==null)
                                result = "";
                            newLine = "HTTP event " + request.hostUrl + " for " + agent.getDeviceTag() + " result: " + result;
                            if (DEBUG) {
                                FileLogger.debug(TAG, newLine);
                            }
                            fullLog += "\n" + newLine;
                            if (DEBUG_RX) {
                                String responseData = agent.getHttpResponseData();
                                if (responseData == null)
                                    responseData = "";
                                newLine = "HTTP event " + request.hostUrl + " response: " + (responseData==null ? "(null)" : "\n"+responseData);
                                FileLogger.debug(TAG, newLine);
                                fullLog += "\n" + newLine;
                            }

                            // result checking and login checking
                            if (result.equals("OK")) {
                                request.cancelled = true;
                                break;
                            } else if (result.isEmpty()) {
                                if (request.listener != null) {
                                    // isLoginError(true) comes before onLoginError, and
                                    // isLoginError(false) is checked after it. A login error still
                                    // present after the callback ends the retries.
                                    if (request.listener.isLoginError(true)) {
                                        if (DEBUG) {
                                            fullLog += "\nHTTP event " + request.hostUrl + " onLoginError";
                                        }
                                        request.listener.onLoginError(request, false);
                                    }
                                    if (!workOn)
                                        break;
                                    if (!agent.isDeviceAlive())
                                        break;
                                    if (request.canProceed())
                                        break;
                                    if (request.listener.isLoginError(false))
                                        break;
                                }

                                // With flags = 0 an empty result is never retried. With flags = 1
                                // the increment below makes sequence reach the limit, so there is
                                // still only one attempt.
                                if (request.flags < 1)
                                    break;
                                if (DEBUG) {
                                    fullLog += "\nHTTP event " + request.hostUrl + " going retry (" + sequence + ")";
                                }
                                sequence++;
                            } else
                                break;

                        if (sequence >= request.flags)
                            break;
                        if (!workOn)
                            break;
                    }
                } catch (Exception e) {
                    if (DEBUG)
                        FileLogger.logException(TAG, e);
                    fullLog += "\n" + e.toString();
                }
            }
            if (!request.isActive())
                break;
        }

        // Both flags are captured once. "canProceed and not active" means cancelled, and the later
        // branches and the final log rely on this snapshot.
        boolean active = request.isActive();
        boolean toProceed = request.canProceed();

        // The result is posted only while the device is alive (or there is no agent), the request
        // was not cancelled, and the worker is on.
        if ((agent == null || agent.isDeviceAlive()) && !(toProceed && !active) && workOn) {
            try {
                fullLog += "\nHTTP event " + request.hostUrl + " post()...";

                final Object rxObj = request.getResult();
                // result sent back to the event's handler
                if (!request.secure && (procEventCallback == null || request.handlerRef.get() != procEventCallback.get())) {
                    request.checkedAlive = true;
                }
                // The conditions are read again after getResult(). If they fail now, nothing is
                // sent, and a cancelled request gets onStop().
                if ((agent!=null && !agent.isDeviceAlive()) || (toProceed && !active) || !workOn) {
                    if (toProceed && !active)
                        request.onStop();
                } else if (request.checkedAlive) {
                    String newLine = "HTTP event " + request.hostUrl + (agent==null ? "" : " for " + agent.getDeviceTag()) + " cannot send back message: " + request.priority;
                    if (DEBUG) {
                        FileLogger.info(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;
                } else if (request.handlerRef != null) {
                    String newLine = "HTTP event " + request.hostUrl + (agent==null ? "" : " for " + agent.getDeviceTag()) + " sends back message: " + request.priority;
                    if (DEBUG) {
                        FileLogger.debug(TAG, newLine);
                    }
                    fullLog += "\n" + newLine;

                    // msg.what carries the request priority and msg.obj carries getResult(). The
                    // handler is held weakly, so it may already be gone.
                    Message msg = new Message();
                    msg.what = request.priority;
                    msg.obj = rxObj;
                    Handler handler = request.handlerRef.get();
                    if (handler == null) {
                        newLine = "ERROR get message callback for "+request.hostUrl+(agent == null ? "" : " for " + agent.getDeviceTag())+" failed!";
                        FileLogger.error(TAG, newLine);
                        fullLog += "\n" + newLine;
                    } else if (!handler.sendMessage(msg)) {
                        newLine = "ERROR send message for "+request.hostUrl+(agent == null ? "" : " for " + agent.getDeviceTag())+" failed!";
                        FileLogger.error(TAG, newLine);
                        fullLog += "\n" + newLine;
                    }
                }
            } catch (Exception e) {
                if (DEBUG)
                    FileLogger.logException(TAG, e);
                fullLog += "\n" + e.toString();

                // On an exception the handler is still notified, with msg.obj null, under the same
                // alive, cancel and workOn conditions.
                try {
                    if ((agent==null || agent.isDeviceAlive()) && !(toProceed && !active) && workOn) {
                        if (request.checkedAlive) {
                            String newLine = "HTTP event " + request.hostUrl + (agent==null ? "" : " for " + agent.getDeviceTag()) + " cannot send back exception message: " + request.priority;
                            if (DEBUG) {
                                FileLogger.info(TAG, newLine);
                            }
                            fullLog += "\n" + newLine;
                        } else if (request.handlerRef != null) {
                            String newLine = "HTTP event " + request.hostUrl + (agent==null ? "" : " for " + agent.getDeviceTag()) + " sends exception message: " + request.priority;
                            if (DEBUG) {
                                FileLogger.debug(TAG, newLine);
                            }
                            fullLog += "\n" + newLine;

                            Message msg = new Message();
                            msg.what = request.priority;
                            msg.obj = null;
                            Handler handler = request.handlerRef.get();
                            if (handler == null) {
                                newLine = "fail to send back message for " + request.hostUrl + (agent == null ? "!" : " (" + agent.getDeviceTag() + ")!");
                                FileLogger.error(TAG, newLine);
                                fullLog += "\n" + newLine;
                            } else if (!handler.sendMessage(msg)) {
                                newLine = "ERROR send exception message for "+request.hostUrl+(agent == null ? "" : " for " + agent.getDeviceTag())+" failed!";
                                FileLogger.error(TAG, newLine);
                                fullLog += "\n" + newLine;
                            }
                        }
                    } else if (toProceed && !active) {
                        request.onStop();
                    }
                } catch (Exception ee) {
                    if (DEBUG)
                        FileLogger.logException(TAG, ee);
                    fullLog += "\n" + e.toString();
                }
            }
        } else if (toProceed && !active) {
            request.onStop();
        }

        String newLine;
        // With workOn on, a cancel is logged as "canceled"; after shutdown it is logged as
        // "quited".
        if ((toProceed && !active))
            newLine = "HTTP event " + request.hostUrl + (agent == null ? "" : " for " + agent.getDeviceTag()) + (workOn ? " canceled" : " quited");
        else
            newLine = "HTTP event: " + request.hostUrl + (agent == null ? "" : " for " + agent.getDeviceTag()) + (request.cancelled ? " done." : " failed.");
        if (DEBUG) {
            FileLogger.debug(TAG, newLine);
        }
        fullLog += "\n" + newLine;
        mEventLog.add(fullLog);
        // Pruning waits until the log passes 101000 entries. For example, 101001 entries give
        // delta 2001, leaving 99000. Each remove(0) shifts the whole list.
        if (mEventLog.size() > (MAX_LOG_SIZE + LOG_SIZE_PRUNE_INDEX)) {
            int delta = mEventLog.size() - MAX_LOG_SIZE + LOG_SIZE_PRUNE_INDEX;
            if (DEBUG) {
                FileLogger.debug(TAG, "delete " + delta + " old log messages...");
            }
            for (int i = 0 ; i < delta; i++)
                mEventLog.remove(0);
        }
        return request.cancelled;
    }

}
