/*
 * Wraps one HttpTransferAgent session per HttpConnectorBase config and keeps each agent in a
 * static map from create until dispose. A request looks up the ResponseParser registered under its
 * command name, encrypts the body when a PayloadCipher is set, and hands it to the session.
 * finishRequest then moves the raw response into responseBody, decrypting it or taking a canned
 * string when fake results are on. ResponseParser.parseBody turns that body into the json object
 * and sets resultData from the "<command>Result" key, which the typed getters and getResult read.
 * The parsers, executor, agent map and fake results are static and shared by all agents; shutdown
 * clears them.
 */
package com.lorsara.connector;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorsara.log.FileLogger;

/**
 * Sends requests through an {@link HttpTransferAgent} and parses the JSON responses.
 */
final public class TransferAgent {

    /**
     * The session is built from this agent and hostUrls. The cached thread pool is static, so the
     * first agent creates it and the others reuse it, until shutdown sets it back to null.
     */
    private TransferAgent(HttpConnectorBase config, HostUrlsBase hostUrls, SocketFactoryProvider socketCreator) {
        session = new HttpTransferAgent(this, hostUrls);
        this.config = config;
        this.socketProvider = socketCreator;

        if (executor == null)
            executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    /**
     * When true, finishRequest reads a response from fakeResults under the request name instead of
     * the session's data, and sendRequestDetailed skips the cipher.
     */
    static boolean useFakeResults = false;

    static int fakeDelay = 0;

    static HashMap<String, String> fakeResults;

    /**
     * Keyed by config, so there is at most one registered agent per config; isAgentReleased
     * reports whether that key is absent.
     */
    private static HashMap<HttpConnectorBase, TransferAgent> agents = new HashMap<>();

    /**
     * Keyed by command name. It is null until setParsers and again after shutdown, and
     * sendRequestDetailed refuses any command that has no entry.
     */
    private static HashMap<String, ResponseParser> parsers = null;

    static String lastMessage;

    public Object result;

    private final HttpTransferAgent session;

    private final HttpConnectorBase config;

    protected interface SocketFactoryProvider {
        SocketFactory getSocket6Factory(int port);
    }

    SocketFactoryProvider socketProvider;

    int statusCode = -2;

    public final void setStatusCode(int s) {
        statusCode = s;
    }

    static ExecutorService executor = null;

    private PayloadCipher cipher = null;

    public static interface PayloadCipher {
        String encrypt(String payload);

        String decrypt(String data);
    }

    public void setCipher(PayloadCipher c) {
        cipher = c;
    }

    /**
     * A second create for the same config replaces the map entry. The earlier agent still works
     * but is no longer the one registered.
     */
    static TransferAgent create(HttpConnectorBase config, HostUrlsBase hostUrls, SocketFactoryProvider socketCreator) {
        TransferAgent agent = new TransferAgent(config, hostUrls, socketCreator);
        synchronized (agents) {
            agents.put(config, agent);
            return agent;
        }
    }

    public HttpConnectorBase getConfig() {
        return config;
    }

    /**
     * A null map turns fakes off and drops the stored map. Otherwise the entries are copied into a
     * map this class owns, so later changes to the caller's map have no effect. A delay below zero
     * is stored as 0, e.g. -5 becomes 0.
     */
    public static void setFakeResults(HashMap<String, String> results, int delay) {

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("TransferAgent", (results == null ? "disable" : "enable") + " fake results.");

        useFakeResults = results != null;

        if (!useFakeResults) {
            if (fakeResults != null) {
                fakeResults.clear();
                fakeResults = null;
            }
            return;
        }

        fakeDelay = delay <= 0 ? 0 : delay;

        if (fakeResults == null)
            fakeResults = new HashMap<String, String>();
        else
            fakeResults.clear();

        for (String key : results.keySet())
            fakeResults.put(key, results.get(key));
    }

    public static boolean isAgentReleased(HttpConnectorBase config) {

        synchronized (agents) {
            return agents.get(config) == null;
        }
    }

    /**
     * After removal, isAgentReleased(config) becomes true if this agent was the one registered for
     * its config.
     */
    public void dispose() {

        if (session != null)
            session.shutdown();

        synchronized (agents) {
            agents.values().remove(this);
        }

        responseBody = null;
    }

    /**
     * Agents still registered here are logged as dirty and dropped. The executor is shut down and
     * nulled so the next constructor builds a new one. Parsers are cleared, so requests fail until
     * setParsers is called again.
     */
    public static void shutdown() {

        synchronized (agents) {

            if (!agents.isEmpty()) {

                FileLogger.error("TransferAgent", "dirty records found in Tx Agent (" + agents.size() + ")");

                agents.clear();
            }
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        parsers = null;
    }

    public static boolean setParsers(HashMap<String, ResponseParser> p) {

        parsers = p;

        return true;
    }

    public boolean isNewApi() {
        return config == null ? false : config.isNewApi();
    }

    public void setCurrentRequest(String target) {

        if (session != null)
            session.setToken(target);
    }

    public String getCurrentRequest() {
        return session == null ? null : session.getTarget();
    }

    /**
     * Passes a null method, -1 for both timeouts and the wait time, and no IPv6 preference, and
     * leaves their meaning to the session.
     */
    public boolean sendRequest(String command, String path, String body) {
        return sendRequestDetailed(null, command, path, body, -1, -1, -1, false);
    }

    /**
     * Returns false without sending when there is no session or no parser for command. With
     * preferIpv6 set, the agent's config goes to the session as its host config; otherwise null
     * goes.
     */
    public boolean sendRequestDetailed(String method, String command, String path, String body, int connectTimeout, int readTimeout, int waitTime, boolean preferIpv6) {

        if (session == null)
            return false;

        ResponseParser parser = parsers == null ? null : parsers.get(command);

        if (parser == null) {

            FileLogger.error("TransferAgent", "fail to get parsing method of " + command + "!");

            return false;
        }

        // hint: reset last response body since i'm requesting.
        responseBody = "";

        // The fake path sends the body unencrypted and skips the send logging.
        if (useFakeResults) {

            result = null;

            return session.sendRequest(method, command, path, parser, body, connectTimeout, readTimeout, waitTime, preferIpv6 ? getConfig() : null);
        }

        if (HttpConnectorBase.DEBUG_TX)
            FileLogger.debug("TransferAgent", "send request " + command + (body == null ? " (null)" : ":\n" + body));

        String encryptedBody = cipher == null ? body : cipher.encrypt(body);

        if (HttpConnectorBase.DEBUG_TX && body != null && cipher != null)
            FileLogger.debug("TransferAgent", "send request (enc) " + command + (encryptedBody == null ? " (null)" : ":\n" + encryptedBody));

        // The result is cleared only after encryption and just before the send.
        result = null;

        return session.sendRequest(method, command, path, parser, encryptedBody, connectTimeout, readTimeout, waitTime, preferIpv6 ? getConfig() : null);
    }

    public boolean isRequesting() {

        return session != null && session.isActive();
    }

    public boolean isRequestingCommand(String cmd) {

        return session != null && session.getTarget().equals(cmd) && session.isActive();
    }

    public void cancelRequest(String request) {

        if (session != null) {
            session.waitForResponse(request);
        }
    }

    public void clearResponse(String cmd) {

        if (session == null)
            return;

        session.cancelRequest(cmd);
    }

    /**
     * Acts only when cmd is the session's current target. loginResult is cleared only for login
     * commands, and clearBody also drops result and responseBody.
     */
    public void resetRequest(String cmd, boolean clearBody) {

        if (cmd == null || session == null)
            return;

        if (session.getTarget().equals(cmd)) {

            if (config.isLoginRequest(cmd))
                loginResult = "";

            resultData = "";

            if (clearBody) {
                result = null;

                if (responseBody != null && !responseBody.isEmpty())
                    responseBody = "";
            }
        }
    }

    /**
     * loginResult is always cleared. resultData and the body are cleared only when the current
     * target is a login request.
     */
    public void resetLogin(boolean clearBody) {

        loginResult = "";

        if (session != null && config.isLoginRequest(session.getTarget())) {
            resultData = "";

            if (clearBody) {
                result = null;

                if (responseBody != null && !responseBody.isEmpty())
                    responseBody = "";
            }
        }
    }

    /**
     * The target is set to token, so a later getResult(token) matches. For login tokens the data
     * is also kept in loginResult, which outlives target changes.
     */
    public void setResult(String token, String data) {

        if (session == null) {
            return;
        }

        session.setTarget(token);

        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("TransferAgent", "set result: " + data);

        resultData = data;

        if (token != null && config.isLoginRequest(token))
            loginResult = data;
    }

    /**
     * For login tokens the answer comes from loginResult whatever the target is. A null token
     * returns resultData for the current target. Any other token must equal the target, e.g.
     * target "GetInfo" with token "GetStatus" gives null.
     */
    public String getResult(String token) {

        if (session == null)
            return null;

        if (token != null && config.isLoginRequest(token))
            return loginResult;

        if (session.getTarget() != null) {

            if (token == null || token.equals(session.getTarget()))
                return resultData;
        }

        return null;
    }

    /**
     * Stops the request and collects its response.
     */
    public boolean finishRequest(String request) {

        if (session == null)
            return false;

        // The error flag from stopping is returned unchanged on every path below.
        boolean error = session.stopRequest(request);

        if (session.isResponseReady(request)) {

            // A fake response is used only when the session's handler belongs to this request.
            // Otherwise control falls through to the real response handling.
            if (useFakeResults) {
                responseBody = fakeResults.get(request);

                final ResponseParser parser = session.handler;

                if (request.equals(parser.command)) {

                    parser.parseFake(this, responseBody);

                    result = session.getResult(request);

                    if (HttpConnectorBase.DEBUG)
                        FileLogger.debug("TransferAgent", session.hostConfig.getHostWithPort() + " get fake response " + request + " (" + resultData + ")");

                    return error;
                }
            }

            // In this case the body is emptied and result is null rather than read.
            if (session.isResponded()) {
                responseBody = "";
                result = null;

                return error;
            }

            // Here the session's currentUrl field holds the raw response text, which is decrypted
            // when a cipher is set.
            if (cipher != null) {

                if (HttpConnectorBase.DEBUG)
                    FileLogger.debug("TransferAgent", session.hostConfig.getHostWithPort() + " get response of " + request + " raw data: " + (session.currentUrl == null ? " (null)" : "\n" + session.currentUrl));

                responseBody = cipher.decrypt(session.currentUrl);
            }
            else
                responseBody = session.currentUrl;

            if (HttpConnectorBase.DEBUG)
                FileLogger.debug("TransferAgent", session.hostConfig.getHostWithPort() + " get response :" + request + (responseBody == null || responseBody.isEmpty() ? " (null)" : "\n" + responseBody));

            result = session.getResult(request);
        }
        else {
            // When no response is ready, the session's result is still taken but the body is left
            // empty.
            result = session.getResult(request);
            responseBody = "";
        }

        if (HttpConnectorBase.DEBUG) {
            FileLogger.debug("TransferAgent", "request " + request + " stopped.");
        }

        return error;
    }

    /**
     * Refused while the same command is in flight. Otherwise the session's target, parser and raw
     * data are all replaced, and result is recomputed from them.
     */
    public boolean setResponseData(String request, String data) {

        if (session == null || request == null || request.isEmpty())
            return false;

        if (isRequestingCommand(request)) {
            FileLogger.warn("TransferAgent", "set " + request + " response data but is requesting!");
            return false;
        }

        if (HttpConnectorBase.DEBUG) {
            FileLogger.debug("TransferAgent", "set response data (" + request + "): " + data);
        }

        session.setTarget(request);

        session.handler = parsers.get(request);
        session.currentUrl = responseBody = data;
        result = session.getResult(request);

        return true;
    }

    /**
     * The body is returned only for the session's current target; for any other request the answer
     * is null.
     */
    public String getResponseData(String request) {

        if (session == null || request == null)
            return null;

        else if (request.equals(session.getTarget()))
            return responseBody;

        return null;
    }

    /**
     * Filled only by ResponseParser.parseBody; every typed getter below reads it.
     */
    private JSONObject json = null;

    private String loginResult = null;

    public String resultData = null;

    private String responseBody = null;

    /**
     * Returns null when json is unset or subToken is null, and false when the key is missing or
     * not a boolean, which raises JSONException. Any other exception gives null.
     */
    public Boolean getBooleanValue(String subToken) {

        if (json == null || subToken == null) {
            FileLogger.error("TransferAgent", "myJson is null (" + subToken + ")!");
            return null;
        }

        try {

            return json.getBoolean(subToken) ? true : false;
        }
        catch (JSONException ex) {
            return false;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gives 0 for a missing key too, so callers that must tell 0 from absent use getIntOrNull.
     */
    public final int getInt(String subToken) {

        Integer value = getIntOrNull(subToken);

        return value == null ? 0 : value;
    }

    public final Integer getIntOrNull(String subToken) {

        if (json == null || subToken == null) {
            FileLogger.error("TransferAgent", "myJson is null (" + subToken + ")!");
            return null;
        }

        try {

            return json.getInt(subToken);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the key "<cmd>Result", e.g. cmd "Login" reads "LoginResult". A missing key gives "",
     * while a null or empty cmd gives null.
     */
    public String getResultString(String cmd) {

        if (cmd == null || cmd.isEmpty())
            return null;

        String v = getString(cmd + "Result");

        return v == null ? "" : v;
    }

    public String getStringOrEmpty(String subToken) {
        String v = getString(subToken);
        return v == null ? "" : v;
    }

    /**
     * A missing key and an unset json both end in the catch and return null.
     */
    public String getString(String subToken) {

        try {
            return json.getString(subToken);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public JSONArray getJsonArray(String token) {

        try {
            return json.getJSONArray(token);
        }
        catch (JSONException ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }
        catch (Exception ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }

    }

    public JSONObject getJsonObject(String token) {

        try {
            return json.getJSONObject(token);
        }
        catch (JSONException ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }
        catch (Exception ex) {
            FileLogger.logException("TransferAgent", ex);
            return null;
        }

    }

    /**
     * Trims any text before the first "{", e.g. "OK{\"a\":1}" becomes "{\"a\":1}". It goes through
     * setResponseData, so the session's copy is replaced too. When "{" is first or absent, nothing
     * changes.
     */
    private static void parseResponseJson(TransferAgent agent, String request) {

        if (agent == null || request == null)
            return;

        String res = agent.getResponseData(request);

        if (res != null) {

            // drop anything in front of the JSON object
            int fix = res.indexOf("{");

            if (fix > 0)
                agent.setResponseData(request, res.substring(fix));

        }

    }

    /**
     * One parser per command name. parse rejects a request name that differs from the command it
     * was built for.
     */
    public static class ResponseParser {

        public ResponseParser(String request) {
            command = request;
        }

        protected final String command;

        public Object parse(String request, TransferAgent agent) {

            if (!request.equals(command)) {
                FileLogger.error("TransferAgent", "POST: request type (" + request + ") mismatches command (" + command + ")!");
                return null;
            }

            parseBody(command, agent);

            return null;
        }

        public final void parseCurrent(TransferAgent agent) {
            parseBody(command, agent);
        }

        /**
         * Any parse failure leaves an empty JSONObject, so the getters return their defaults
         * instead of failing. If "<request>Result" is empty, a non-empty value under the config's
         * login result tag is stored in loginResult.
         */
        public static void parseBody(String request, TransferAgent agent) {

            try {

                if (agent.responseBody != null && !agent.responseBody.isEmpty()) {

                    if (HttpConnectorBase.DEBUG_RX)
                        FileLogger.debug("TransferAgent", "get response from " + request + ":\n" + agent.responseBody);

                    // Trimming must come first, so that leading text does not make the JSONObject
                    // constructor throw.
                    parseResponseJson(agent, request);
                    agent.json = new JSONObject(agent.responseBody);
                }
                else {
                    agent.json = new JSONObject();
                }

            }
            catch (Exception ex) {
                FileLogger.logException("TransferAgent", ex);
                agent.json = new JSONObject();
            }

            agent.resultData = agent.getResultString(request);

            if (agent.config.isLoginRequest(request))
                agent.loginResult = agent.resultData;

            if (agent.resultData.isEmpty()) {
                String results = agent.getStringOrEmpty(agent.config.getLoginResultTag());

                if (!results.isEmpty())
                    agent.loginResult = results;

            }

        }

        /**
         * The canned data is placed straight into responseBody and parsed in the same way as a
         * real body.
         */
        public final void parseFake(TransferAgent agent, String data) {

            if (HttpConnectorBase.DEBUG_RX)
                FileLogger.debug("TransferAgent", "get fake response status from " + command + ":\n" + data);

            agent.responseBody = data;

            parseBody(command, agent);
        }
    }

    public static boolean isIpv6Address(String host) {

        return HttpTransferAgent.isIpv6Address(host);
    }

}
