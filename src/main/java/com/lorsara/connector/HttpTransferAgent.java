/*
 * Runs one HTTP request at a time for a TransferAgent: sendRequest records the request state,
 * composes the URL and submits executeRequest to the shared executor, then callers poll
 * waitForResponse or isResponseReady before getResult parses the outcome. The volatile flags
 * active, responded and responseReady are written by the listener callback when a request finishes
 * and read by polling threads. A 301 or 302 is re-sent from inside the listener. Several calls
 * take a target name and return early when it differs from the current target. With
 * TransferAgent.useFakeResults set, nothing is sent and waitForResponse raises readiness after a
 * delay.
 */
package com.lorsara.connector;

import com.lorsara.log.FileLogger;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

final class HttpTransferAgent {

	final HostUrlsBase hostConfig;
	private String basePath;

	/**
	 * Name of the current request; cancel, stop, wait and result calls compare their argument to
	 * it.
	 */
	private String target = "";
	/**
	 * Set from request.getResponse() when a request finishes, or to scheme plus host on a probe
	 * redirect; emptied on each send.
	 */
	volatile String currentUrl = "";
	String method = null;

	private int connectTimeout = -1;
	private int readTimeout = -1;
	private int maxWaitTime = -1;

	TransferAgent.ResponseParser handler = null;
	/**
	 * Empty by default and after setToken(null); in the new API, non-login requests send it after
	 * Bearer even when it is empty.
	 */
	private String token = "";

	static int totalTimeoutMs = 5000; // default total timeout (5s) to wait for response

	static int connectTimeoutMs = 12000; // default timeout (12s) for socket connection

	static int readTimeoutMs = 8000; // default timeout (8s) for reading response

	private String requestBody = null;

	/**
	 * Port text written by buildUrl and parsed back by the redirect handler to find which
	 * configured port was used.
	 */
	private String port = null;

	private final TransferAgent client;

	private FutureTask<String> requestTask = null;

	/**
	 * Replaced on each execution; the listener ignores finish events from any request that is no
	 * longer this one.
	 */
	private volatile HttpRequest currentRequest = null;

	private volatile boolean active = false;

	private boolean cancelling = false;

	/**
	 * Cleared only by shutdown and never set back to true in this class, after which sends,
	 * results and readiness checks are refused.
	 */
	private volatile boolean running = true;
	private boolean useHttps = false;

	private TransferAgent.SocketFactoryProvider socketFactoryProvider = null;

	/**
	 * responded marks a finished request that failed or had no body, and responseReady marks a
	 * usable response; both are cleared on each send, and either one ends waitForResponse.
	 */
	private volatile boolean responded = false;
	private volatile boolean responseReady = false;

	private final RequestListener responseHandler = new RedirectingResponseHandler();

	HttpTransferAgent(TransferAgent httpClient, HostUrlsBase base) {

		client = httpClient;
		hostConfig = base;
		
	}

	String getTarget() {
		return target;
	}

	void setTarget(String reqTarget) {
		target = reqTarget;
	}

	/**
	 * Returns false only when shut down or when the host is null; otherwise it returns true at
	 * once, since the request runs on TransferAgent.executor.
	 */
	final boolean sendRequest(String httpMethod, String reqTarget, String path, TransferAgent.ResponseParser result,
			String content, int connTimeout, int respTimeout, int waitTime, TransferAgent.SocketFactoryProvider provider) {

		if (!running) {
			FileLogger.warn("HttpTransferAgent", "cannot send request in exiting, op ignored.");
			return false;
		}

		// with fake results no request is sent, only the state is prepared
		if (TransferAgent.useFakeResults) {
			active = true;
			connectTimeout = connTimeout > 0 ? connTimeout : connectTimeoutMs;
			readTimeout = respTimeout > 0 ? respTimeout : readTimeoutMs;
			maxWaitTime = waitTime > 0 ? waitTime : totalTimeoutMs;
			useHttps = hostConfig.isSsl();
			responded = false;
			responseReady = false;
			this.requestBody = content;
			basePath = path == null ? "" : path;
			this.target = reqTarget;
			method = httpMethod;
			handler = result;
			this.client.resultData = "";
			currentUrl = "";

			this.socketFactoryProvider = provider;
			return true;

		}

		String host = this.hostConfig.getHost();
		// A configured port of zero or less falls back to the SSL-based default below; this local
		// hides the port field.
		int port = this.hostConfig.getApiPort(HostUrlsBase.portForSsl(this.hostConfig.useSsl));
		if (host == null) {
			FileLogger.warn("HttpTransferAgent", "sendHttpRequest with null host!");
			return false;
		}

		FutureTask<String> currTask = requestTask;
		if (currTask != null && !currTask.isCancelled() && !currTask.isDone()) {
			FileLogger.warn("HttpTransferAgent", "HTTP thread is busying for " + this.target + ", request continues anyway.");
			HttpRequest request = currentRequest;
			// An already aborted request is left alone; the new send goes ahead either way.
			if (request != null && !request.isAborted())
				currTask.cancel(true);
		}
		// Dropping the old request makes its late finish event fail the listener's identity check.
		currentRequest = null;

		active = true;

		// Zero or negative arguments fall back to the static defaults, e.g. a connTimeout of 0
		// gives 12000.
		connectTimeout = connTimeout > 0 ? connTimeout : connectTimeoutMs;
		readTimeout = respTimeout > 0 ? respTimeout : readTimeoutMs;
		maxWaitTime = waitTime > 0 ? waitTime : totalTimeoutMs;
		useHttps = hostConfig.isSsl();
		responded = false;
		responseReady = false;

		requestBody = content;
		basePath = path == null ? "" : path;
		this.target = reqTarget;
		method = httpMethod;
		handler = result;
		client.resultData = "";
		currentUrl = "";

		if (!host.contains("://"))
			host = useHttps ? "https://" + host : "http://" + host;

		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}

		if (!HostUrlsBase.hasPort(host)) {
			if (port > 0)
				host += ":" + port;
			else // default API ports for HTTPS and HTTP
				host += ":" + HostUrlsBase.portForSsl(useHttps);
		}

		final String url = buildUrl(host, basePath);
		final String body = requestBody;
		socketFactoryProvider = provider;

		if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "sendHttpRequest host=" + host + " >> " + url);

		requestTask = new FutureTask<String>(new Callable() {
			@Override
			public Object call() {
				return execute();
 			}

			public String execute() {
				return executeRequest(url, body);
			}
		});

		TransferAgent.executor.submit(requestTask);

		return true;
	}

	private final String executeRequest(String url, String content) {

		// A request cancelled or shut down before the executor starts it ends here with null.
		if (!running || !active)
			return null;

		HashMap<String, String> headerFields = new HashMap<String, String>();

		if (client.isNewApi()) {

			if (client.getConfig().isLoginRequest(target)) {
				headerFields.put("accept", "*/*");
				headerFields.put("Content-Type", "application/json;charset=UTF-8");
				headerFields.put("Authorization", "Bearer");
				
		
			} else {
				headerFields.put("accept", "application/json");
				if (content != null)
					headerFields.put("Content-Type", "application/json;charset=UTF-8");
				headerFields.put("Authorization", "Bearer " + token);
			}

		} else if (!token.isEmpty()) {
			// Reached only with a non-empty token; the old API without a token sends no headers.
			headerFields = new HashMap<String, String>();
			headerFields.put("Token", token);
			if (content != null) {
				headerFields.put("Accept", "text/xml");
				headerFields.put("Content-Type", "text/xml");
			}
		}

		currentRequest = new HttpRequest(method, url, content, headerFields, client.statusCode);

		currentRequest.setListener(responseHandler);

		try {
			return socketFactoryProvider == null ? this.currentRequest.sendRequest(readTimeout, connectTimeout) : this.currentRequest
					.sendWithIPv6(readTimeout, connectTimeout, socketFactoryProvider);
					
		} catch (Exception e) {
			// This path sets neither responded nor responseReady, so a waiting caller is not woken
			// by it.
			FileLogger.logException("HttpTransferAgent", e);
		}

		return null;
	}

	void shutdown() {
		running = false;
		cancelRequest(null);
	}

	/**
	 * Aborts the live request and cancels its task when active and the name is null or equal to
	 * target, then clears active.
	 */
	void cancelRequest(String reqTarget) {

		if (!active)
			return;

		if (reqTarget != null && !reqTarget.equals(target)) {
			if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "HTTP cancel (" + reqTarget + ") mismatched (" + target + ").");
			return;
		}

		if (cancelling)
			return;

		cancelling = true;

		FileLogger.debug("HttpTransferAgent", "HTTP request (" + reqTarget + ") cancels now.");

		if (currentRequest != null)
			currentRequest.abort();

		if (requestTask != null && !requestTask.isCancelled() && !requestTask.isDone()) {
			FileLogger.debug("HttpTransferAgent", "HTTP request cancels now.");
			requestTask.cancel(true);
		}

		active = false;
		cancelling = false;
	}

	final boolean isActive() {
		return active;
	}

	/**
	 * Unlike cancelRequest, a null name is rejected here; returns false only for a null or
	 * mismatched name or when both cancel attempts throw.
	 */
	final boolean stopRequest(String reqTarget) {

		if (!active)
			return true;

		if (reqTarget == null || !reqTarget.equals(target)) {
			FileLogger.info("HttpTransferAgent", "HTTP stop (" + reqTarget + ") mismatched (" + target + ").");
			return false;
		}

		if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "HTTP request (" + reqTarget + ") stops now.");

		if (TransferAgent.useFakeResults) {
			active = false;
			return true;
		}

		boolean result = false;

		int retry = 0;

		// At most two attempts: an exception from cancel jumps to the loop test and tries once
		// more.
		do {
			if (requestTask == null || requestTask.isCancelled() || requestTask.isDone())
				result = true;
			else {
				try {
					requestTask.cancel(true);
				} catch (Exception e) {
					continue;
				}
				result = true;
			}

		} while (++retry < 2 && !result);

		active = false;

		return result;
	}

	final Object getResult(String reqTarget) {

		if (!running)
			return null;

		if (handler == null || (reqTarget != null && !reqTarget.equals(target))) {
			FileLogger.error("HttpTransferAgent", " null or illegal method (" + target + ") for " + reqTarget + "!");
			return null;
		}

		return handler.parse(target, client);
	}

	final boolean isResponseReady(String reqTarget) {

		if ((reqTarget != null && !reqTarget.equals(target)) || !running)
			return false;

		return responseReady;
	}

	final boolean isResponded() {
		return responded;
	}

	void setToken(String authToken) {
		if (HttpConnectorBase.DEBUG)
			FileLogger.debug("HttpTransferAgent", "set token: " + (authToken == null || authToken.isEmpty() ? "(empty)" : "(hidden)"));
		token = authToken == null ? "" : authToken;
	}

	private final String buildUrl(String host, String path) {

		final String[] parts = host.split(":");
		port = parts[parts.length - 1];

		if (port.endsWith("/"))
			port = port.substring(0, port.length() - 1);

		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}

		if (path != null && !path.isEmpty() && !path.endsWith("/"))
			path += "/";

		if (target != null)
			host += "/" + (path == null ? "" : path) + target;

		if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "Send mPrePort : " + port);
		if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "Send URL : " + host);

		return host;
	}

	final void waitForResponse(String name) {

		if (name != null && !name.equals(target)) {
			FileLogger.warn("HttpTransferAgent", "HTTP request wait (" + name + ") mismatches target (" + target + ").");
			return;
		}

		int count = 0;
		// Polls every 50 ms; with the defaults, max(5000, 12000 + 8000) / 50 gives 400 polls,
		// about 20 s. Before any send all three values are -1, giving 0, and the loop still runs
		// once.
		int desired = Math.max(maxWaitTime, connectTimeout + readTimeout) / 50;
		if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", name + " wait for HTTP response timeout...(" + desired + ")");

		do {
			++count;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				FileLogger.logException("HttpTransferAgent", e);
				return;
			}

			if (!TransferAgent.useFakeResults)
				continue;

			// E.g. a fakeDelay of 120 ms sets responseReady on the third poll, at 150 ms.
			if (count * 50 >= TransferAgent.fakeDelay) {
				if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "notify HTTP fake response");
				responseReady = true;
			}
		} while (!responded && !responseReady && count < desired && active && running);
	}

	// true when the host part holds more than one colon, as an IPv6 address does
	static final boolean isIpv6Address(String host) {
		if (host == null)
			return false;

		if (host.isEmpty())
			return false;

		String[] schemeParts = host.split("://");
		String portSegment = schemeParts.length > 1 ? schemeParts[1] : host;
		portSegment = portSegment.split("/")[0];

		if (portSegment.split("::").length > 1)
			return true;

		return portSegment.split(":").length > 2;
	}

	// Handles a finished request; on a 301/302 the request is re-issued to the new location
	final class RedirectingResponseHandler implements RequestListener {

		public RedirectingResponseHandler() {

		}

		/**
		 * Follows 301 and 302 answers that carry a response message; otherwise it sets responded
		 * on failure or a null body, or sets responseReady and clears active on success.
		 */
		@Override
		public void onRequestFinished(HttpRequest request) {

			if (request != currentRequest)
				return;

			try {

				currentUrl = request.getResponse();
				String respMessage = request.getResponseMessage();

				if (respMessage != null && respMessage.length() != 0) {

					int code = request.getResponseCode();
					if (code == 301 || code == 302) { // Re-sending this
														// request to redirected
														// URL
						String newUrl = request.getResponseHeaders().get("Location").get(0);
						if (HttpConnectorBase.DEBUG) FileLogger.info("HttpTransferAgent", "The redirect location is " + newUrl);

						String[] split2 = newUrl.split("/");
						// A non-numeric port text throws here and the catch below logs it, leaving
						// responded and responseReady unchanged.
						int prevPort = Integer.valueOf(port);
						int[] ports = hostConfig.getSupportedTypes();
						boolean handled = false;

						for (int i = 0; prevPort > 0 && null != ports && i < ports.length; i++) {
							if (ports[i] == prevPort) {

								// A probe only needs the redirect origin, so it ends with
								// resultData "OK" instead of following the redirect.
								if (client.getCurrentRequest().equals("probe")) {
									String[] tmpStr = newUrl.split("://");
									String[] tmpStr2 = tmpStr[1].split("/");
									currentUrl = tmpStr[0] + "://" + tmpStr2[0];
									if (HttpConnectorBase.DEBUG)
										FileLogger.info("HttpTransferAgent", "get redirect URL to " + currentUrl);

									client.resultData = "OK";
									responseReady = true;
									active = false;
									return;
								}

								hostConfig.setUrl(prevPort, split2[2]);

								if (HttpConnectorBase.DEBUG)
									FileLogger.info("HttpTransferAgent", "Redirect to " + hostConfig.getUrl(prevPort));

								responseReady = false;
								client.resultData = "";

								String newURL = buildUrl(hostConfig.getUrl(prevPort), basePath);
								// Runs synchronously on the callback thread; it replaces
								// currentRequest, so the redirected request's finish event passes
								// the identity check.
								executeRequest(newURL, requestBody);
								handled = true;
								break;
							}
						}

						if (!handled && prevPort > 0) {
							hostConfig.setApiHost(split2[2]);
							String newUrl2 = hostConfig.getHostWithPort();

							if (HttpConnectorBase.DEBUG)
								FileLogger.info("HttpTransferAgent", "Redirect API URL to " + newUrl2);
							responseReady = false;
							client.resultData = "";

							newUrl2 = buildUrl(newUrl2, basePath);
							executeRequest(newUrl2, requestBody);
							handled = true;
						}

						if (!handled)
							FileLogger.error("HttpTransferAgent", "redirect for unrecognized host: " + split2[2]);

						return;
					}
				}

				if (HttpConnectorBase.DEBUG) FileLogger.debug("HttpTransferAgent", "notify HTTP response: " + currentUrl);

				if (request.isFailed() || currentUrl == null)
					responded = true;
				else {
					responseReady = true;
					active = false;
				}

			} catch (Exception e) {
				FileLogger.logException("HttpTransferAgent", e);
			}
		}
	}

}
