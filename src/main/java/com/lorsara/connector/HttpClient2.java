/*
 * Contract for a device-bound HTTP client: sendHttpRequest issues a request with method, command,
 * path, body, timeouts, a wait time and an IPv6 preference. Alongside it are calls to wait for,
 * stop or cancel a request and to read its response data and result. It also reports device
 * identity and login or alive state, verifies the API host and exposes its HostUrlsBase.
 */
package com.lorsara.connector;

public interface HttpClient2 {
    public void waitForHttpResponse(String tunnelId);

    public boolean sendHttpRequest(String method, String command, String path, String body, int connectTimeout, int readTimeout, int waitTime, boolean preferIpv6);

    public boolean stopHttpRequest(String option);

    public void cancelHttpRequest(String option);

    public String getHttpResponseData();

    public Object getHttpResultObject();

    public String getHttpResult(String content);

    public String getDeviceTag();

    public String getDeviceId();

    public String getLoginTag();

    public boolean isDeviceLoggedIn(boolean byForce);

    public boolean isDeviceAlive();

    public boolean verifyApiHost(
            HttpConnectorBase.LoginRequest connector,
            boolean preferConnectorValue,
            boolean forceVerify);

    public HostUrlsBase getHostUrls();
}
