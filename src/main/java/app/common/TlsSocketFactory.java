/*
 * Apache SSLSocketFactory subclass that creates its sockets from its own TLSv1.2 SSLContext. The
 * context's trust manager first checks the server leaf certificate's dates, then defers to the
 * platform X509 trust manager built from the given key store. Any failure in either check becomes
 * one CertificateException. Both createSocket overrides go through this context rather than the
 * parent's.
 */
package app.common;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Created after the superclass constructor and before the rest of the constructor body. An
     * unsupported protocol throws NoSuchAlgorithmException out of the constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");//TLS v1.2

    public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        X509TrustManager found = null;
        for (TrustManager t : tmf.getTrustManagers()) {
            if (t instanceof X509TrustManager) { found = (X509TrustManager) t; break; }
        }
        final X509TrustManager defaultTm = found;

        TrustManager tm = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try{
                    // checkValidity rejects an expired or not-yet-valid leaf before the chain is
                    // checked against the key store.
                    chain[0].checkValidity();
                    defaultTm.checkServerTrusted(chain, authType);
                } catch(Exception e){
                    // The original cause is dropped, so callers see only this message.
                    throw new CertificateException("Certificate not valid or trusted.");
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return null; }
        };

        // No key managers are passed, so no client certificate is offered.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
