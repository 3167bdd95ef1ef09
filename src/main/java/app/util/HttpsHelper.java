/*
 * Opens URL connections after passing the address through HttpClientProvider.resolve, and picks
 * HTTPS or plain HTTP by the resolved scheme. An HTTPS connection gets a fresh TLS socket factory
 * built on the default key and trust managers. It also gets a hostname verifier that logs and then
 * defers to the default verifier, and an Authorization header from AuthSession. A plain HTTP
 * connection gets none of these.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import f0.AuthSession;

public abstract class HttpsHelper {
    private static final String TAG = "m";

    /**
     * 用于HttpsURLConnection时的主机名校验。
     * <p>
     * 记录日志后交由系统默认的校验处理。</p>
     */
    public static class LoggingHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String host, SSLSession arg1)
        {
            Log.i(TAG, "【HTTPS】Approving certificate for " + host);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, arg1);
        }
    }

    public static SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // 初始化 SSLContext 使用系统默认的 TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key and trust managers make SSLContext fall back to the installed defaults, so
        // certificates are checked against the system trust store.
        sslContext.init(null, null, new java.security.SecureRandom());
        return sslContext.getSocketFactory();
    }

    public static HttpURLConnection openConnection2(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn = null;
        // The scheme test below runs on the resolved address, so the resolved value, not the
        // caller's string, decides HTTPS versus HTTP.
        url = HttpClientProvider.resolve(url);

        // HTTPS方式
        if(isHttps(url))
        {
            SSLSocketFactory sslFactory = createSocketFactory();

            URL u = new URL(url);
            // openConnection only creates the connection object and sends nothing, so the settings
            // applied below still take effect when the caller connects.
            HttpsURLConnection httpsConn = (HttpsURLConnection)u.openConnection();
            httpsConn.setHostnameVerifier(new LoggingHostnameVerifier());
            httpsConn.setSSLSocketFactory(sslFactory);
            httpsConn.setRequestProperty("Authorization", AuthSession.getAuthorization());
            Log.i(TAG, "【HTTPS】HttpsURLConnection 初始设置完成 (url= "+url+")");
            conn = httpsConn;
        }
        // HTTP方式
        else
        {
            URL u = new URL(url);
            conn = (HttpURLConnection)u.openConnection();
        }

        return conn;
    }

    /**
     * 判断URL是否是HTTPS协议。
     *
     * @param url 仅支持http和https协议的地址
     * @return true表示是https协议，否则返回false
     */
    public static boolean isHttps(String url)
    {
        return (url != null && url.toLowerCase().startsWith("https:"));
    }
}
