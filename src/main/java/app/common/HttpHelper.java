/*
 * Sends GET and form-encoded POST requests through the Apache HTTP client and turns response
 * bodies into strings. postForm and httpGet each make up to maxRetries attempts, sleeping one
 * second after every failed attempt but the last, and return null when none produced a response.
 * postForm builds its client with createHttpClient, while httpGet uses a default client.
 * getResponseBody reads the body through readEntity, which decodes it with the charset found by
 * getEntityCharset.
 */
package app.common;

import android.net.ParseException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Static helpers around the Apache HTTP client. Each request counts its own retries, so
 * concurrent requests do not share a counter.
 */
public class HttpHelper {
    /**
     * Overwritten by every postForm call, so it holds the latest POST made by any caller.
     */
    static HttpPost lastPost;
    /**
     * Not read by postForm or httpGet, which each keep their own local count.
     */
    static int retryCounter = 0;
    /**
     * Counts total attempts, not extra retries: with 3, a request is sent at most three times with
     * two one-second waits.
     */
    static int maxRetries = 3;

    /**
     * Registers plain sockets on port 80 for http and the default SSL factory on port 443 for
     * https, behind a thread-safe connection manager; if setup throws, a default client without
     * these settings is returned.
     */
    public static HttpClient createHttpClient(){
        try{
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            // Connect and read timeouts are both 30000 ms, so one attempt can block for a long
            // while before postForm tries again.
            HttpConnectionParams.setConnectionTimeout(params,
                    30000);
            HttpConnectionParams.setSoTimeout(params,
                    30000);
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * Returns the body text or null. A null entity makes readEntity throw
     * IllegalArgumentException, which falls into the general catch with nothing to consume; other
     * failures consume the entity so its connection can be released, and a ParseException is
     * dropped.
     */
    public static String getResponseBody(final HttpResponse response) {
        String response_text = null;
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            response_text = readEntity(entity);
        } catch (ParseException e) {
        } catch (Exception e) {
            try {
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (IOException e1) {
            }
        }
        return response_text;
    }

    /**
     * Buffers the whole body in memory in 1024-char chunks and closes the reader even if reading
     * throws; a missing content stream yields an empty string.
     */
    static String readEntity(HttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();

        if (instream == null) {
            return "";
        }
        // An unknown length is reported as -1 and passes; only a declared length above
        // Integer.MAX_VALUE is refused.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = getEntityCharset(entity);
        // Falls back to the library's default content charset when the header names none.
        if (charset == null) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Uses the charset parameter of the first Content-Type element, e.g. 'text/html;
     * charset=UTF-8' gives UTF-8; returns null when the header, the element or the parameter is
     * missing.
     */
    static String getEntityCharset(HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * apkId and deviceId must be non-null, since isEmpty is called on them and a
     * NullPointerException is not caught; an empty value just leaves out its Token or
     * External_Link header.
     */
    public static HttpResponse postForm(String uri_str, List<NameValuePair> nvps, String apkId, String deviceId) {
        // The same request is reused on every attempt; setHeader replaces earlier values, so
        // headers do not pile up.
        HttpPost lastPost = HttpHelper.lastPost = new HttpPost(uri_str);
        int retryCounter = 0;
        Log.e("FirmWare_Detect_Payload", lastPost.getURI() + " nvps:" + nvps);
        HttpResponse httpResponse = null;
        do {
            try {
                UrlEncodedFormEntity params = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
                lastPost.setEntity(params);
                lastPost.setHeader("Accept", "application/json");
                lastPost.setHeader("Content-type", "application/x-www-form-urlencoded");
                if (!apkId.isEmpty()) {
                    lastPost.setHeader("Token", apkId);
                }
                if (!deviceId.isEmpty()) {
                    lastPost.setHeader("External_Link", deviceId);
                }
                lastPost.setHeader("Connection", "close");
                HttpClient client = createHttpClient();
                httpResponse = client.execute(lastPost);
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
            }
            retryCounter++;
            if ((httpResponse == null) && (retryCounter < maxRetries)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((httpResponse == null) && (retryCounter < maxRetries));
        retryCounter = 0;
        return httpResponse;
    }

    /**
     * Sets no headers and keeps the client's default parameters; an invalid URI makes the HttpGet
     * constructor throw IllegalArgumentException outside the try, straight to the caller.
     */
    public static HttpResponse httpGet(String uri_str) {
        HttpResponse httpResponse = null;
        int retryCounter = 0;
        do {
            HttpClient client;
            client = new DefaultHttpClient();
            HttpGet get;
            get = new HttpGet(uri_str);
            try {
                httpResponse = client.execute(get);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            retryCounter++;
            if ((httpResponse == null) && (retryCounter < maxRetries)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((httpResponse == null) && (retryCounter < maxRetries));
        retryCounter = 0;
        return httpResponse;
    }

}
