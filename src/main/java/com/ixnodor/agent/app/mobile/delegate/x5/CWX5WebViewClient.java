/*
 * Tracks each page load in a Tencent X5 WebView, reports its timing and error state as a request
 * record, and adds the monitoring script to the finished page. onPageStarted resets the per-page
 * state: start time, error code and both inject flags. The three shouldInterceptRequest overloads
 * pass their URL to checkResource. It fetches the first eligible .js resource again over Apache
 * HttpClient and serves it with the agent script prepended. onPageFinished stores the record
 * through MobileDispatcher, then either calls the agent's start functions or adds the agent by
 * script tag or inline code. The nested trust manager and socket factory delegate to the
 * platform's default trust store.
 */
package com.ixnodor.agent.app.mobile.delegate.x5;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MRequest;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.GzipUtils;
import com.ixnodor.agent.app.util.StringUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class CWX5WebViewClient extends WebViewClient {

    /**
     * Last error code from onReceivedError for this page. onPageFinished treats a negative value
     * as a network error and resets it to 0 after reporting.
     */
    private int curErrorCode = 0;
    /**
     * Page start time from IxnodorTimer, in milliseconds; the record's response_time is measured
     * from it.
     */
    private long started = 0;
    /**
     * Agent script bytes, referenced from ConfManager.jsbuffer at construction. checkResource
     * checks the live ConfManager.jsbuffer for null but prepends this reference.
     */
    private ByteArrayBuffer jsbuf = null;
    /**
     * True once checkResource has served a script with the agent prepended for the current page.
     * It is volatile because interception callbacks may run on other threads than the page
     * callbacks that read and reset it.
     */
    private volatile boolean isinject = false;
    /**
     * Set at the start of a page of the filtered site: resource interception stays off for that
     * page.
     */
    private boolean isfilter = false;

    public CWX5WebViewClient() {
        super();
        jsbuf = ConfManager.jsbuffer;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);

        // Every per-page value is reset so nothing from the previous load carries over. Clearing
        // the shared CWX5Utils flag reopens injection for both paths.
        started = IxnodorTimer.getIxnodorTimeMilli();
        curErrorCode = 0;
        isinject = false;
        isfilter = false;
        CWX5Utils.isHandInject = false;

        // Pages of this site are excluded from resource interception
        if (url.contains("www.filtered-site.example")) {
            isfilter = true;
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);


        // Reporting and injection happen only when a server config exists with webview monitoring
        // on. The flag resets at the end run either way.
        if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview) {
            MRequest mReq = new MRequest();
            mReq.url = url;
            mReq.request_id = HttpInjector.getRequestID();
            mReq.httpMethod = "";
            mReq.session_id = StringUtil.getUniqueID();
            mReq.execute_time = started;
            long finishTime = IxnodorTimer.getIxnodorTimeMilli();
            // Elapsed milliseconds are cast to int; for example, started 1000 and finished 1850
            // give 850.
            mReq.response_time = (int) (finishTime - started);
            // Only negative codes count as errors: -2 gives error_code "-2" and error_type
            // "network", while 0 (no error seen) records success.
            if (curErrorCode < 0) {
                mReq.error_code = "" + curErrorCode;
                mReq.error_type = "network";
                mReq.is_error = 1;
            } else {
                mReq.error_code = "0";
                mReq.error_type = "0";
                mReq.is_error = 0;
            }
            mReq.done = true;

            // The finished record goes to MobileDispatcher.dbinsert under the "requests" name,
            // with its string form.
            MobileDispatcher.dbinsert(mReq.toString(), "requests", mReq, 0);
            curErrorCode = 0;

            // When a script already reached the page with the agent prepended, the agent functions
            // exist, so only the two start calls are needed.
            if (isinject || CWX5Utils.isHandInject) {
                CLog.i("[IXNODOR]", "X5------------------------" + "Resource js");
                webView.loadUrl("javascript:ixnodorStartPageMonitor();");
                webView.loadUrl("javascript:IxnodorAddEvent();");
            } else {
                CLog.i("[IXNODOR]", "X5----------------------" + "Linked js");
                // Otherwise loading the agent from the configured URL comes first, and the start
                // calls sit in the tag's onload so they run after the script defines them.
                if (ConfManager.injectJs != null) {
                    String injectScript = "javascript:(function() { var script=document.createElement('script');  script.setAttribute('type','text/javascript');  script.setAttribute('src', '" + ConfManager.injectJs + "'); document.head.appendChild(script); script.onload=function(){ixnodorStartPageMonitor();IxnodorAddEvent();}; })();";
                    webView.loadUrl(injectScript);
                } else if (ConfManager.jsbuffer != null) {

                    // As a fallback, the whole buffered agent source is evaluated as a javascript:
                    // URL, followed by the same start calls.
                    webView.loadUrl("javascript:" + new String(ConfManager.jsbuffer.toByteArray()));
                    webView.loadUrl("javascript:ixnodorStartPageMonitor();");
                    webView.loadUrl("javascript:IxnodorAddEvent();");
                }
            }
            CLog.i("[IXNODOR]", "X5JS" + " was injected...");
        }


        // Both flags are cleared after each finish, so scripts loaded after this point are
        // intercepted again until one carries the agent.
        isinject = false;
        CWX5Utils.isHandInject = false;


    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);

        // Kept for the record written in onPageFinished; a later error overwrites an earlier one.
        curErrorCode = errorCode;

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A non-null result replaces the network load with the rewritten script; null lets X5 load
        // the resource as usual.
        WebResourceResponse resource = checkResource(url);
        if (resource != null) {
            return resource;
        }

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse resource = checkResource(request.getUrl().toString());
        if (resource != null) {
            return resource;
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
        WebResourceResponse resource = checkResource(webResourceRequest.getUrl().toString());
        if (resource != null) {
            return resource;
        }
        return super.shouldInterceptRequest(webView, webResourceRequest, bundle);
    }

    /**
     * Returns a response for the first eligible .js request of a page: it fetches the URL itself,
     * prepends the agent bytes and claims the per-page flag. Every other case returns null, so the
     * WebView loads the resource normally. That includes monitoring off, no buffered agent, a
     * filtered page, injection already done, or any failure.
     */
    private WebResourceResponse checkResource(String url) {

        if (MobileDispatcher.mServerConfig == null) {
            return null;
        }

        if (!MobileDispatcher.mServerConfig.isOpenWebview) {
            return null;
        }
        if (ConfManager.jsbuffer == null) {
            return null;
        }

        if (isinject || CWX5Utils.isHandInject) {
            return null;
        }
        if (isfilter) {
            return null;
        }
        try {
            // Only URLs ending exactly in .js qualify, so a query string after .js excludes the
            // script. The agent's own Event4Android.js is left alone.
            if (!url.endsWith(".js")) {
                return null;
            }
            if (url.endsWith("Event4Android.js")) {
                return null;
            }
            CLog.i("[IXNODOR]", "X5----------------" + "shouldInterceptRequest Resources url : " + url);

            // Each call builds a new client with 30-second connect and read timeouts, using the
            // plain and default SSL schemes on ports 80 and 443.
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
            HttpConnectionParams.setTcpNoDelay(httpParams, true);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            DefaultHttpClient client = new DefaultHttpClient(manager, httpParams);

            HttpGet method = new HttpGet(url);

            HttpResponse response = null;
            try {
                // A failed fetch gives null, and the WebView then fetches the script itself.
                response = client.execute(method);
            } catch (Exception e) {
                return null;
            }
            if (response == null) {
                return null;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 response body is rewritten; any other status returns null after releasing
            // the connection manager.
            if (statusCode != HttpStatus.SC_OK) {
                manager.shutdown();
                return null;
            }
            String mimeType = "";
            String charsetset = "";
            String contentType = response.getLastHeader("content-type").getValue();
            String encoding = "";

            if (response.containsHeader("Content-Encoding")) {
                encoding = response.getFirstHeader("Content-Encoding").getValue();
            }
            // "text/javascript; charset=GBK" splits into MIME type "text/javascript" and charset
            // "GBK". Without a semicolon, the whole value is the MIME type and UTF-8 is assumed.
            // An empty value leaves both as empty strings. If the part after the semicolon is not
            // a single charset= parameter, UTF-8 is used.
            if (contentType == null || "".equals(contentType)) {

            } else if (contentType.indexOf(";") == -1) {

                mimeType = contentType;
                charsetset = "UTF-8";
            } else {

                String[] array = contentType.split(";");
                mimeType = array[0];
                String charset = array[1].trim();
                String[] array2 = charset.split("=");
                if (array.length == 2 && array2[0].trim().toLowerCase().equals("charset")) {

                    charsetset = array2[1].trim();

                } else {
                    charsetset = "UTF-8";
                }
            }


            InputStream inputStream = null;
            try {
                HttpEntity entity = response.getEntity();


                // A gzip body is inflated in memory first, so plain script bytes are appended
                // after the agent.
                if (encoding.endsWith("gzip")) {
                    byte[] data = GzipUtils.unGZip(EntityUtils.toByteArray(entity));
                    // the bytes stay in the charset the response names (charsetset)
                    inputStream = new ByteArrayInputStream(data);
                } else {
                    inputStream = entity.getContent();
                }


                // Prepend the agent script to the original script body
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(inputStream.available() + jsbuf.length());
                byte[] reader = new byte[1024];
                int size = 0;
                byteArrayBuffer.append(jsbuf.toByteArray(), 0, jsbuf.length());
                while ((size = inputStream.read(reader)) > 0) {
                    byteArrayBuffer.append(reader, 0, size);
                }


                inputStream.close();
                // The connection manager is shut down once the body is fully read, since this
                // client is not used again.
                manager.shutdown();
                inputStream = new ByteArrayInputStream(byteArrayBuffer.toByteArray());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Set only after the body is fully built, so a failed fetch leaves the next script
            // free to try; a script fetched at the same time as the one that got the agent loads
            // as it is.
            synchronized (this) {
                // Checked again under the lock because concurrent calls can all pass the unlocked
                // check at the top. Only the first to arrive returns the rewritten script.
                if (isinject || CWX5Utils.isHandInject) {
                    return null;
                }
                isinject = true;
            }
            CLog.i("[IXNODOR]", "X5----------------" + "shouldInterceptRequest Resource js inject success");
            // The charset taken from the response is passed on, so the WebView decodes the
            // combined bytes with it.
            return new WebResourceResponse(mimeType, charsetset, inputStream);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Error error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates client and server certificate checks to the platform's default X509 trust manager.
     * When none was found, every check throws CertificateException.
     */
    public static class SystemTrustManager implements X509TrustManager {
        /**
         * Resolved once per instance at construction; it may be null.
         */
        private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

        /**
         * Initialising the factory with a null KeyStore loads the system's default trust anchors.
         * The first X509TrustManager offered is returned, or null if there is none or lookup
         * fails.
         */
        private static X509TrustManager findDefaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default trust manager available");
            }
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkClientTrusted(javax.security.cert.X509Certificate[] chain, String authType) throws javax.security.cert.CertificateException {

        }

        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default trust manager available");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        public void checkServerTrusted(javax.security.cert.X509Certificate[] chain, String authType) throws javax.security.cert.CertificateException {

        }

        /**
         * Returns an empty issuer array when no default manager exists, rather than null.
         */
        public X509Certificate[] getAcceptedIssuers() {
            if (defaultTrustManager == null) {
                return new X509Certificate[0];
            }
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Apache socket factory whose sockets come from a TLS context built on SystemTrustManager. The
     * shared instance is created once at class load and is null if construction failed.
     */
    public static class SystemTrustSSLSocketFactory extends SSLSocketFactory {
        static final SocketFactory instance;

        static {
            // getDefault swallows construction failures, so the shared instance may be null.
            instance = getDefault();
        }

        private javax.net.ssl.SSLSocketFactory factory;

        /**
         * The superclass is built with a null keystore. Sockets come from the private factory,
         * created from a TLS context whose only trust manager is SystemTrustManager.
         */
        private SystemTrustSSLSocketFactory() throws KeyManagementException,
                UnrecoverableKeyException, NoSuchAlgorithmException,
                KeyStoreException {
            super((KeyStore) null);

            SSLContext ctx = SSLContext.getInstance("TLS");
            X509TrustManager tm = new SystemTrustManager();
            ctx.init(null, new TrustManager[]{tm}, null);
            factory = ctx.getSocketFactory();
            // Browser-compatible host checking is applied explicitly in the layered createSocket
            // below.
            setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        public static SocketFactory getDefault() {
            try {
                return new SystemTrustSSLSocketFactory();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Unconnected socket from the TLS-context factory rather than the superclass.
         */
        public Socket createSocket() throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            // Before Honeycomb, the socket address's hostName field is set to the requested host
            // before TLS is layered on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                injectHostname(socket, host);
            }
            Socket sslSocket = factory.createSocket(socket, host, port, autoClose);
            // The host is checked against the peer certificate after layering; a verification
            // failure propagates as an SSLException to the caller.
            getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            return sslSocket;
        }

        /**
         * Sets the private hostName field of the socket's InetAddress by reflection; any failure
         * is ignored and the address stays unchanged.
         */
        private void injectHostname(Socket socket, String host) {
            try {
                Field field = InetAddress.class.getDeclaredField("hostName");
                field.setAccessible(true);
                field.set(socket.getInetAddress(), host);
            } catch (Exception ignored) {

            }
        }
    }

}
