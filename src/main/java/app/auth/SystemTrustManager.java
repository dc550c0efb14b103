/*
 * Forwards client and server certificate checks to the platform's default X509 trust manager, and
 * can install itself behind the default HttpsURLConnection socket factory. Each check call builds
 * a new TrustManagerFactory with the default algorithm and the system key store, then forwards to
 * the first X509TrustManager it returns. install creates the shared trustManagers array on its
 * first call, reuses it on later calls, and builds a new TLS context every time.
 */
package app.auth;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SystemTrustManager implements X509TrustManager {

    /**
     * Empty array, so this manager reports no accepted issuers of its own.
     */
    public static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[]{};

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return ACCEPTED_ISSUERS;
    }

    // 使用系统默认的证书校验
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust anchors.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Lookup and init errors are rethrown as CertificateException, so callers of the check
            // methods see one exception type.
            throw new CertificateException(e);
        }
        throw new CertificateException("No system X509TrustManager");
    }

    public static void install() {
        //全局设置 SSLContext
        if (trustManagers == null) {

            trustManagers = new TrustManager[]{new SystemTrustManager()};
        }
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        // Affects each HttpsURLConnection created after this call that does not set its own socket
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public static TrustManager[] trustManagers;

}
