/*
 * Performs a single HTTP exchange and keeps its outcome (body, status code, message, headers,
 * failed and aborted flags) for the caller to read afterwards. sendWithIPv6 sends through OkHttp
 * asynchronously and parks the calling thread on this object's monitor until the callback or
 * abort() wakes it. sendRequest sends synchronously through HttpURLConnection. Both paths apply
 * the same header defaults and User-Agent rule. Unless the request was aborted, both call the
 * listener when they end, so setListener must be called before either send method.
 */
package com.lorsara.connector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.lorsara.log.FileLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class HttpRequest {

	/**
	 * True only when both transmit and receive debugging are enabled in HttpConnectorBase.
	 */
	private static final boolean debug = HttpConnectorBase.DEBUG_TX && HttpConnectorBase.DEBUG_RX;
	/**
	 * Passed to the socket factory provider; only values of -1 or above allow a custom IPv6 socket
	 * factory.
	 */
	private int networkId;
	private String url = "";
	private String body = null;

	private String response = null;
	/**
	 * Stays -1 until a response is received.
	 */
	private int responseCode = -1;
	private String responseMessage = "";
	private HashMap<String, String> requestHeaders = null;
	/**
	 * Remains null until a response arrives.
	 */
	private Map<String, List<String>> headers;
	private boolean failed;
	private boolean aborted;
	private String method = null;
	/**
	 * Set by the OkHttp failure callback and rethrown by sendWithIPv6 after it wakes.
	 */
	private Exception error = null;
	/**
	 * True only while sendWithIPv6 is blocked in wait(); abort() and the callbacks check it to
	 * decide whether a notify is needed.
	 */
	private boolean waiting = false;
	private RequestListener listener;

	public HttpRequest(String method, String url, String body, HashMap<String, String> headers, int networkId) {
		this.method = method;
		this.url = url;
		this.body = body;
		this.networkId = networkId;
		this.requestHeaders = headers;
		failed = false;
		aborted = false;
	}

	public boolean isAborted() {
		return aborted;
	}

	public boolean isFailed() {
		return failed;
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}
	
	public Map<String, List<String>> getResponseHeaders() {
		return headers;
	}

	void setListener(RequestListener l) {
		listener = l;
	}

	/**
	 * Marks the request aborted and wakes a thread blocked in sendWithIPv6, which then returns
	 * null and skips the listener.
	 */
	public void abort() {
		if (debug) {
			FileLogger.debug("HttpHandler", "abort " + method + "...");
		}
		aborted = true;
		if (waiting) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Sends the request with OkHttp and waits for the response. For IPv6 URLs the
	 * socket factory of the given network is used when available.
	 * 
	 * @param readTimeoutMs Read timeout in milliseconds
	 * @param connectionTimeoutMs Connection timeout in milliseconds
	 * @param encryptor Provider of the IPv6 socket factory, may be null
	 * @return the response body, or null if the request was aborted.
	 * @throws Exception
	 */
	String sendWithIPv6(int readTimeoutMs, int connectionTimeoutMs, TransferAgent.SocketFactoryProvider encryptor) throws Exception {

			// Both flags are reset so the same object can be sent again after an earlier run left
			// aborted set to true.
			failed = false;
			aborted = false;
			System.setProperty("http.maxConnections", "30");
			if (debug)
				FileLogger.debug("HttpHandler", "send request2 IPv6 network " + networkId + " (" + method + "): " + url);
			try {
				OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

				// The provider's factory is used only for IPv6 URLs. If the provider returns null,
				// the error is logged and OkHttp's default socket factory stays in place.
				if (networkId >= -1 && encryptor != null && TransferAgent.isIpv6Address(url)) {
					SocketFactory v6SocketFactory = encryptor.getSocket6Factory(networkId);
					if (v6SocketFactory != null) {
						FileLogger.info("HttpHandler", "set custom socket factory for " + url);
						clientBuilder.socketFactory(v6SocketFactory);
					} else {
						FileLogger.error("HttpHandler", "ERROR set custom socket factory failed for " + url);
					}
				}
				if (url.startsWith("https")) {
					if (debug) {
						FileLogger.debug("HttpHandler", "set https");
					}
					trustAllSsl(clientBuilder);
				}

				OkHttpClient client = clientBuilder
						.connectTimeout(connectionTimeoutMs, TimeUnit.MILLISECONDS)
						.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
						.build();
				Request.Builder builder = new Request.Builder().url(url);
				// Caller headers replace the defaults entirely. Without them, Accept is text/xml,
				// and Content-Type text/xml is added only when there is a body.
				if (requestHeaders != null) {
					for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
						if (debug) {
							FileLogger.debug("HttpHandler",
									"set '" + entry.getKey() + "' : '" + entry.getValue() + "'");
						}
						builder.header(entry.getKey(), entry.getValue());
					}
				} else {
					if (debug) {
						FileLogger.debug("HttpHandler", "set Accept: text/xml");
					}
					builder.header("Accept", "text/xml");
					if (body != null) {
						if (debug) {
							FileLogger.debug("HttpHandler", "POST set Content-Type: text/xml");
						}
						builder.header("Content-Type", "text/xml");
					}
				}
				// Set after the caller headers, so Request.Builder.header replaces any User-Agent
				// the caller supplied.
				if (TransferAgent.lastMessage != null) {
					if (debug) {
						FileLogger.debug("HttpHandler", "set User-Agent: " + TransferAgent.lastMessage);
					}
					builder.header("User-Agent", TransferAgent.lastMessage);
				}

				// A body always makes the request a POST. The length is computed only for the log.
				if (body != null) {
					RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
							body);
					int len = body.getBytes().length;
					if (debug) {
						FileLogger.debug("HttpHandler", "POST send request (" + len + "): " + body);
					}
					builder.post(requestBody);
				} else if (method != null && !method.equalsIgnoreCase("POST")) {
					// As in sendRequest, a request without a body uses its own method.
					builder.method(method, null);
				}

				Request request = builder.build();
				if (debug) {
					FileLogger.debug("HttpHandler", "send HTTP " + "POST" + " " + url + " now...");
				}
				Call call = client.newCall(request);
				
				Callback callback = new Callback() {
					
					@Override
					public void onFailure(Call call, final IOException e) {
						if (debug) {
							FileLogger.debug("HttpHandler", "send request2 failed: " + e.getMessage());
						}
						call.cancel();
						synchronized (HttpRequest.this) {
							failed = true;
							error = e;
							if (waiting) {
								HttpRequest.this.notify();
							}
						}
					}

					@Override
					public void onResponse(Call call, final Response r) {
						String rsp = null;
						try {
							rsp = r.body().string();
						} catch (Exception e) {
							// A failure while reading the body takes the same path as a transport
							// failure, so the waiting thread receives an IOException.
							onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
							return;
						}
						// Code after this point relies on a non-null response, so a null body is
						// stored as an empty string.
						if (rsp == null) {
							rsp = "";
						}
						if (debug) {
							FileLogger.debug("HttpHandler", "send request done: " + rsp);
						}
						// These are assigned before the synchronized block, and the waiting thread
						// cannot resume until that block releases the monitor.
						responseMessage = r.message();
						responseCode = r.code();
						headers = r.headers().toMultimap();

						synchronized (HttpRequest.this) {
							response = rsp;
							if (waiting) {
								HttpRequest.this.notify();
							}
						}
					}

				};
				// An abort that happens before enqueueing returns null without sending anything,
				// and the listener is not called.
				if (aborted) {
					return null;
				}
				// waiting is set and the call is enqueued while this thread holds the monitor. A
				// callback therefore cannot notify before wait() releases the monitor, so the
				// wake-up cannot be lost.
				synchronized (this) {
					waiting = true;
					call.enqueue(callback);
					wait();
					waiting = false;
				}

				// If the abort happened before any callback produced a result, the call that is
				// still in flight is cancelled. An aborted request returns null even if a response
				// had arrived.
				if (aborted) {
					if (error == null && response == null) {
						call.cancel();
					}
					return null;
				} else if (error != null) {
					throw error;
				}

				if (debug) {
					FileLogger.debug("HttpHandler",
							"response from request2: " + url + " " + responseMessage + " (" + responseCode + ").");
				}
				if (debug) {
					FileLogger.debug("HttpHandler", "(" + response.length() + ") ==> " + response + " <==");
				}
			} catch (Exception e) {
				if (debug) {
					FileLogger.logException("HttpHandler", e);
				}
				failed = true;
				throw e;
			} finally {
				// The listener runs on success or failure but not after an abort. Setting aborted
				// afterwards makes isAborted() true once the request has finished.
				if (!aborted) {
					listener.onRequestFinished(HttpRequest.this);
					if (debug) {
						FileLogger.debug("HttpHandler", "HTTP request2 stopped (" + url + ").");
					}
					aborted = true;
				}
			}
		return response;
	}

	/**
	 * 
	 * @param maxRspTimeMs Socket timeout in milliseconds
	 * @param conTimeoutMs Connection timeout in milliseconds
	 * @return the response body, or null if the request was aborted.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	String sendRequest(int maxRspTimeMs, int conTimeoutMs) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		failed = false;
		aborted = false;
		StringBuilder responseSb = new StringBuilder();
		System.setProperty("http.maxConnections", "30");
		if (debug)
			FileLogger.debug("HttpHandler", "send request2 (" + method + "): " + url);
		// URL creation and openConnection happen outside the try, so their exceptions propagate
		// without setting failed or calling the listener.
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		BufferedReader br = null;
		try {
			if (connection instanceof HttpsURLConnection) {
				if (debug)
					FileLogger.debug("HttpHandler", "set HTTPS socket...");
				SSLSocketFactory sslSocket = createSslSocketFactory();
				((HttpsURLConnection) connection).setSSLSocketFactory(sslSocket);
				((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			// A value of zero or less falls back to the default. For example, sendRequest(0, 5000)
			// connects with a 5000 ms timeout and reads with 12000 ms.
			connection.setConnectTimeout(conTimeoutMs > 0 ? conTimeoutMs : 8000);
			connection.setReadTimeout(maxRspTimeMs > 0 ? maxRspTimeMs : 12000);
			// Redirects are not followed, so a 3xx reply is returned with its code and an empty
			// response body.
			connection.setInstanceFollowRedirects(false);

			// A body forces POST regardless of the method field.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				if (requestHeaders != null) {
					for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
						if (debug) {
							FileLogger.debug("HttpHandler",
									"POST set '" + entry.getKey() + "' : '" + entry.getValue() + "'");
						}
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				} else {
					if (debug)
						FileLogger.debug("HttpHandler", "POST set Accept: text/xml");
					connection.setRequestProperty("Accept", "text/xml");
					if (debug)
						FileLogger.debug("HttpHandler", "POST set Content-Type: text/xml");
					connection.setRequestProperty("Content-Type", "text/xml");
				}
				if (TransferAgent.lastMessage != null) {
					if (debug) FileLogger.debug("HttpHandler", "POST set User-Agent: " + TransferAgent.lastMessage);
					connection.setRequestProperty("User-Agent", TransferAgent.lastMessage);
				}
				int len = body.getBytes().length;
				if (debug)
					FileLogger.debug("HttpHandler", "POST send request (" + len + "): " + body);
				// The byte count is declared before the body is written, so the connection streams
				// the body without buffering it.
				connection.setFixedLengthStreamingMode(len);
				OutputStream os = connection.getOutputStream();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				bw.write(body);
				bw.flush();
				bw.close();
				os.close();
				if (debug)
					FileLogger.debug("HttpHandler", "send HTTP " + connection.getRequestMethod() + " request: " + url
							+ " POST done.");
			} else {
				// The local variable shadows the field. Without a body, the method falls back to
				// GET when the field is null or "POST", and any other method name is used as
				// given.
				String method = "GET";
				if (this.method != null && !this.method.equalsIgnoreCase("POST"))
					method = this.method;
				connection.setRequestMethod(method);
				if (requestHeaders != null) {
					for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
						if (debug) {
							FileLogger.debug("HttpHandler",
									method + " set '" + entry.getKey() + "' : '" + entry.getValue() + "'");
						}
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				} else {
					if (debug) {
						FileLogger.debug("HttpHandler", method + " set Accept: text/xml");
					}
					connection.setRequestProperty("Accept", "text/xml");
				}
				if (TransferAgent.lastMessage != null) {
					if (debug)
						FileLogger.debug("HttpHandler", method + " set User-Agent: " + TransferAgent.lastMessage);
					connection.setRequestProperty("User-Agent", TransferAgent.lastMessage);
				}
				if (debug)
					FileLogger.debug("HttpHandler", "send HTTP " + connection.getRequestMethod() + " request2: " + url
							+ " done.");
			}

			// Checked after the request setup but before the response is read. An abort returns
			// null, and the finally block disconnects without calling the listener.
			if (aborted) {
				return null;
			}

			// Reading the status line is what sends the request and waits for the reply.
			responseMessage = connection.getResponseMessage();
			responseCode = connection.getResponseCode();
			headers = connection.getHeaderFields();
			// The body is read only for status 200. Any other code leaves response as an empty
			// string.
			if (responseCode == 200) { // Response Code 200
				br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String output;
				// readLine drops line terminators, so a body of "a\nb" is stored as "ab".
				while ((output = br.readLine()) != null) {
					responseSb.append(output);
				}
			}

			response = responseSb.toString();
			if (debug) {
				FileLogger.debug("HttpHandler", "HTTP " + connection.getRequestMethod() + " Response ==> " + response + " <==");
			}
		} catch (Exception e) {
			// Unlike sendWithIPv6, this path logs the exception even when debugging is off.
			failed = true;
			FileLogger.logException("HttpHandler", e);
			throw e;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!aborted) {
				listener.onRequestFinished(HttpRequest.this);
			}
			connection.disconnect();
			if (debug) {
				FileLogger.debug("HttpHandler", "HTTP request2 stopped (" + url + ").");
			}
			// Set unconditionally, so a later abort() on a finished request has no effect on this
			// run.
			aborted = true;
		}
		return response;
	}
    /**
     * Returns the builder it was given. Any setup exception is wrapped in a RuntimeException, so
     * callers handle no checked exception.
     */
    private static OkHttpClient.Builder trustAllSsl(OkHttpClient.Builder builder) {
        try {

            X509TrustManager x509TrustManager = new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

            final TrustManager[] trustManagers = new TrustManager[]{x509TrustManager};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(),
                    (X509TrustManager) trustManagers[0]);


            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });


            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }
	
	/**
	 * Builds the socket factory from a TLS context initialised with no key managers, so no client
	 * certificate is offered.
	 */
	private static SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, byPassTrustManagers, new SecureRandom());

		return sslContext.getSocketFactory();
	}
}
