/*
 * Measures each page load in a WebView and injects a monitoring script into the page.
 * onPageStarted records the start time and resets per-page flags; onPageFinished stores a request
 * record through MobileDispatcher and starts the monitor. While a page loads,
 * shouldInterceptRequest may fetch one JavaScript resource itself and serve it with the agent
 * script prepended. When that happens it sets isinject, and onPageFinished then only calls the
 * start functions instead of loading the script again. The nested trust manager and socket factory
 * wrap the platform's default X509 trust checks for Apache HttpClient TLS connections.
 */
package com.ixnodor.agent.app.mobile.delegate;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MRequest;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.GzipUtils;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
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

public class CWWebViewClient extends WebViewClient{
	
	
	/**
	 * Last WebView error code seen for the current page; onPageStarted and onPageFinished reset it
	 * to 0.
	 */
	private int curErrorCode = 0;
	/**
	 * Agent clock time in milliseconds at onPageStarted; used both as the record's execute_time
	 * and as the base for response_time.
	 */
	private long started = 0;
	/**
	 * Agent script bytes prepended to an intercepted script.
	 */
	private ByteArrayBuffer jsbuf = null;
	private volatile boolean isinject = false;	// 针对webview处理期间shouldInterceptRequest多次调用 JS只需要注入一次
	private boolean isfilter  = false;  //过滤
	
	public CWWebViewClient()
	{
		// Keeps the buffer ConfManager holds at construction time; a later replacement in
		// ConfManager is not seen here.
		jsbuf = ConfManager.jsbuffer;
	}
	
	public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		// WebViewClient error constants are negative, which is what onPageFinished tests with
		// curErrorCode < 0.
		curErrorCode = errorCode;
	}
	
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{		
		started = IxnodorTimer.getIxnodorTimeMilli();
		// Clears the per-page state so flags from the previous page cannot suppress interception
		// or injection on this one.
		curErrorCode = 0;	
		isinject = false;
		isfilter = false;
		
		// Pages whose URL contains this host skip script interception (see
		// shouldInterceptRequest), but onPageFinished still records and injects for them.
		if(url.contains("www.mmtv.com.cn"))
		{
			isfilter = true;
		}
	}


	@Override
	public void onPageFinished(WebView view, String url) {
			
		super.onPageFinished(view, url);
		try
		{
			// 如果抓包配置为关闭，则直接返回
			if(MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenWebview)
			{
				isinject = false;
				return;
			}
			
			MRequest req = new MRequest(); 
			req.url = url;
			req.request_id = HttpInjector.getRequestID();
			req.domain = StringUtil.parseUrlDomain(url);
			req.session_id = StringUtil.getUniqueID();
			req.httpMethod = "";
			req.execute_time = started;
			// Elapsed load time, e.g. started at 1000 and finishing at 1850 gives 850 ms; the cast
			// to int is fine for any realistic page load.
			req.response_time = (int)(IxnodorTimer.getIxnodorTimeMilli() - started);
			
			// Only negative codes, the WebView network errors, mark the record as failed; 0 means
			// no error was reported since onPageStarted.
			if (curErrorCode < 0)
			{
				// 报错的话，需设置request的error_*
				req.error_code = "" + curErrorCode;
				req.error_type = "network";
				req.is_error = 1;
			}
			else
			{
				req.error_code = "0";
				req.error_type = "0";
				req.is_error = 0;				
			}
			req.done = true;
			// Each finished page produces one record in the "requests" table, whether or not the
			// script is injected afterwards.
			MobileDispatcher.dbinsert(req.toString(), "requests", req, 0);
			curErrorCode = 0;			
			
			// isinject is still false when no script resource was intercepted, so the agent must
			// be loaded by URL here.
			if (!isinject)
			{
				//Loading JS
				CLog.i("[IXNODOR]", "---------------Linked js");
				
				// A configured script URL takes priority: a script tag is appended to the head,
				// and its onload handler calls the two start functions once the script has run.
				if (ConfManager.injectJs != null)
	    		{
	    			view.loadUrl("javascript:(function() { "+
	    					"var script=document.createElement('script');" +
	    					"  script.setAttribute('type','text/javascript');" +
	    					"  script.setAttribute('src', '" + ConfManager.injectJs + "'); " +
	    					"document.head.appendChild(script); " +
	    					"script.onload=function(){ixnodorStartPageMonitor();IxnodorAddEvent();}; " +
	    					"})();");
	    		}
	    		else if (ConfManager.jsbuffer != null)
	    		{
	    			// Without a URL the buffered script text is run inline, and only then are the
	    			// start functions called, because they are defined by that script.
	    			view.loadUrl("javascript:" + new String(ConfManager.jsbuffer.toByteArray()));
	    			//开始页面监控
					view.loadUrl("javascript:ixnodorStartPageMonitor();");
					view.loadUrl("javascript:IxnodorAddEvent();");
	    		}
			}
			else
			{
				//已经以资源请求的方式注入过JS
				CLog.i("[IXNODOR]", "-----------------Resource js");				
				//开始页面监控
				view.loadUrl("javascript:ixnodorStartPageMonitor();");
				// The agent already arrived inside an intercepted script, so loading it again is
				// unnecessary; only monitoring is started.
				view.loadUrl("javascript:IxnodorAddEvent();");
			}
			CLog.i("[IXNODOR]", "JS was injected...");
			
			//重置flag
			isinject = false;
		}
		catch (Exception ex)
		{
			// Exceptions and Errors are both logged and swallowed so that a monitoring failure
			// never reaches the WebView callback.
			ex.printStackTrace();
			CLog.i("[IXNODOR]", "-----------------onPageFinished Exception : " + ex.toString());
		}
		catch (Error er)
		{
			er.printStackTrace();
			CLog.i("[IXNODOR]", "-----------------onPageFinished Error : " + er.toString());
		}
	}
	
	
	/**
	 * 当shouldInterceptRequest 返回null时,WebView会默认在WebView线程中同步下载资源,
	 * 此处采用同步方式请求资源并根据页面的时序对JS进行注入
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		// 如果抓包配置为关闭，则直接返回
		if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenWebview
				|| ConfManager.jsbuffer == null || isinject || isfilter) {
			// Passes the request through when capture is off, no agent script exists, one script
			// on this page already carries the agent, or the page is filtered.
			return super.shouldInterceptRequest(view, url);
		} else {
			try {
				// 针对 js 资源进行远程注入
				if (url.endsWith(".js")) {

					// Skips this file name, so the agent is prepended to a different script
					// instead.
					if (url.endsWith("Event4Android.js"))
					{
						return super.shouldInterceptRequest(view, url);
					}
					
					//同步进行远程资源请求
					HttpEntity entity = null;
					HttpParams params = new BasicHttpParams();
					// Connect and read timeouts of 30 s each; the WebView waits on this call, so a
					// slow server stalls the resource for up to that long.
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					HttpConnectionParams.setTcpNoDelay(params, true);
					// 支持HTTP、HTTPS两种模式
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					
					// 完成 HTTP 请求:
					ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
					DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);
					// 使用GET方法:
					HttpGet get = new HttpGet(url);
					HttpResponse resp = null;
					try {
						resp = httpclient.execute(get);
					} catch (Exception ex) {
						ex.printStackTrace();
						return super.shouldInterceptRequest(view, url);
					}

					if (resp == null)
						return super.shouldInterceptRequest(view, url);

					// Any non-200 status, such as 304 or 404, lets the WebView fetch the resource
					// itself.
					if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						manager.shutdown();
						return super.shouldInterceptRequest(view, url);
					}

					String value = resp.getLastHeader("content-type").getValue();
					String contentEncode = "";
					// MimeType
					String mime = "";
					String enc = "";

					if (resp.containsHeader("Content-Encoding"))
						contentEncode = resp.getFirstHeader("Content-Encoding").getValue();

					// Splits Content-Type into MIME type and charset, e.g. "text/javascript;
					// charset=GBK" gives mime "text/javascript" and enc "GBK", while
					// "application/javascript" gives that mime and enc "UTF-8".
					if (value != null && !"".equals(value)) {
						if (value.indexOf(";") != -1) {
							String[] vs = value.split(";");
							mime = vs[0];
							String[] sets = vs[1].trim().split("=");
							if (vs.length == 2 && sets[0].trim().toLowerCase().equals("charset")) {

								enc = sets[1].trim();
							} else {
								enc = "UTF-8";
							}
						} else {
							enc = "UTF-8";
							mime = value;
						}
					}

					try {
						entity = resp.getEntity();
						InputStream is = null;
						// The WebResourceResponse carries no Content-Encoding, so a gzip body is
						// read whole into memory and passed to GzipUtils.unGZip before the agent
						// script is prepended.
						if (contentEncode.endsWith("gzip")) {
							byte[] content = GzipUtils.unGZip(EntityUtils.toByteArray(entity));
							// the bytes stay in the charset the response names (enc)
							is = new ByteArrayInputStream(content);
						} else {
							is = entity.getContent();
						}

						// available() only sizes the initial buffer; ByteArrayBuffer grows as
						// chunks are appended, so the full body is copied regardless.
						int length = is.available();
						int offset = 0;
						ByteArrayBuffer buf = new ByteArrayBuffer(length + jsbuf.length());
						byte[] tmp = new byte[1024];
						int l = 0;
						// 首先插入监控的JS代码
						buf.append(jsbuf.toByteArray(), 0, jsbuf.length());
						while ((l = is.read(tmp)) > 0) {
							buf.append(tmp, offset, l);
						}

						is.close();
						manager.shutdown();

						// The combined script is held entirely in memory and served from there.
						ByteArrayInputStream isnew = new ByteArrayInputStream(buf.toByteArray());
						// 标记为已经注入过JS
						synchronized (this) {
							// Another script of this page may have finished its fetch first; the
							// check and the set happen under this lock so that only one of them
							// carries the agent.
							if (isinject) {
								// another script of this page got the agent while this one was fetched
								return super.shouldInterceptRequest(view, url);
							}
							isinject = true;
						}

						CLog.i("[IXNODOR]", "shouldInterceptRequest Resource js inject success");
						return new WebResourceResponse(mime, enc, isnew);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error er) {
				er.printStackTrace();
			}
		}

		// Reached for non-.js URLs and whenever the fetch or copy throws, leaving the WebView to
		// load the resource normally.
		return super.shouldInterceptRequest(view, url);
	}   
	
	
	 @Override
	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		return super.shouldOverrideUrlLoading(view, url);
	}
	

	public String inputStream2String(InputStream in) {

		// Each 4096-byte chunk is decoded with the platform default charset; any read exception
		// discards what was read and returns "".
		StringBuffer out = new StringBuffer();
		try {
			byte[] b = new byte[4096];
			int len;

			while ((len = in.read(b)) != -1) {
				out.append(new String(b, 0, len));
			}
		} catch (Exception ex) {
			return "";
		}
		return out.toString();
	}
	
	
	/**
	 * Every check is delegated to the platform's default X509 trust manager. A
	 * rejected chain throws.
	 */
	public static class SystemTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// A new default trust manager is built for every check, so changes to the system trust
			// store are picked up.
			defaultTrustManager().checkClientTrusted(chain, authType);
		}
		
		/**
		 * Overload for the older javax.security.cert types; the chain is re-parsed into
		 * java.security.cert form and a failure is rethrown as the older exception type.
		 */
		public void checkClientTrusted(javax.security.cert.X509Certificate[] chain, String authType) throws javax.security.cert.CertificateException {
			try {
				defaultTrustManager().checkClientTrusted(convert(chain), authType);
			} catch (CertificateException e) {
				throw new javax.security.cert.CertificateException(e.getMessage());
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager().checkServerTrusted(chain, authType);
		}
		
		public void checkServerTrusted(javax.security.cert.X509Certificate[] chain, String authType) throws javax.security.cert.CertificateException{
			try {
				defaultTrustManager().checkServerTrusted(convert(chain), authType);
			} catch (CertificateException e) {
				throw new javax.security.cert.CertificateException(e.getMessage());
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				// If no default trust manager can be built, no issuers are reported instead of
				// throwing.
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[]{};
			}
		}

		private static X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			// Reached only when the factory offers no X509TrustManager.
			throw new CertificateException("No X509TrustManager available");
		}

		private static X509Certificate[] convert(javax.security.cert.X509Certificate[] chain) throws CertificateException {
			// A null chain is passed on unchanged as null.
			if (chain == null) {
				return null;
			}
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate[] out = new X509Certificate[chain.length];
			try {
				for (int i = 0; i < chain.length; i++) {
					// Each certificate is rebuilt from its encoded form by an X.509
					// CertificateFactory, keeping the chain order.
					out[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
				}
			} catch (javax.security.cert.CertificateEncodingException e) {
				throw new CertificateException(e.getMessage());
			}
			return out;
		}
	}
	
	
	public static class SystemTrustSSLSocketFactory extends SSLSocketFactory {
		/**
		 * Built once when the class loads; it is null if construction threw, since getDefault only
		 * logs those exceptions.
		 */
		final static SocketFactory instance = getDefault();

		/**
		 * TLS socket factory from the SSLContext below; every socket comes from it rather than
		 * from the superclass.
		 */
		private javax.net.ssl.SSLSocketFactory factory;

		/**
		 * Wraps a TLS context that uses SystemTrustManager, with browser-compatible hostname
		 * checking.
		 */
		private SystemTrustSSLSocketFactory()
				throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
			super((KeyStore) null);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new SystemTrustManager() }, null);
			factory = ctx.getSocketFactory();
			// Hostname checking uses the browser-compatible rules; createSocket calls the verifier
			// after the TLS socket is created.
			setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		}
		
		public static SocketFactory getDefault() {
			SocketFactory factory = null;
			try {
				factory = new SystemTrustSSLSocketFactory();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			return factory;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Unconnected socket from the wrapped context; HttpClient connects it and then layers
			// TLS through the four-argument createSocket.
			return factory.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			// Below API 11 the requested host name is written into the socket's InetAddress before
			// the TLS socket is layered on top.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				injectHostname(socket, host);
			}
			Socket sslSocket = factory.createSocket(socket, host, port, autoClose);
			if (sslSocket instanceof SSLSocket) {
				// A hostname mismatch throws here, so the caller never gets a socket for the wrong
				// host.
				getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			}
			return sslSocket;
		}

		private void injectHostname(Socket socket, String host) {
			try {
				// Writes the private hostName field by reflection; any failure is ignored and the
				// socket is used unchanged.
				Field field = InetAddress.class.getDeclaredField("hostName");
				field.setAccessible(true);
				field.set(socket.getInetAddress(), host);
			} catch (Exception ignored) {
			}
		}
	}
}
