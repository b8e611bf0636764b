/*
 * Configures an Apache HTTP client with a thread-safe connection manager that serves http on port
 * 80 and https on 443, HTTP/1.1, UTF-8 content, the given connect timeout and no TCP delay. The
 * https socket factory comes from Android's SSLCertificateSocketFactory with an SSL session cache
 * when reflection can reach it, and from the library default otherwise. Redirect decisions go to
 * an optional handler set through setTestRedirectHandler, or else to the default rules.
 */
package com.melmedor.android.api;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.RedirectHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class CustomHttpClient extends DefaultHttpClient {
	private static final String TAG = "CustomHttpClient";
	private DefaultRedirectHandler testRedirectHandler;
	private int connectionTimeout;
	private Context applicationContext;

	/**
	 * The base client builds its connection manager lazily on first use, so the timeout and
	 * context stored here are already set when createClientConnectionManager reads them.
	 */
	public CustomHttpClient(Context applicationContext, int connectionTimeout) {
		super();
		this.connectionTimeout = connectionTimeout;
		this.applicationContext = applicationContext;
	}

	public void setTestRedirectHandler(
			DefaultRedirectHandler testRedirectHandler) {
		this.testRedirectHandler = testRedirectHandler;
	}

	@Override
	protected RedirectHandler createRedirectHandler() {
		return new CustomRedirectHandler();
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https",
				getHttpsSocketFactory(applicationContext), 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// These are the client's own parameters, so the redirect, protocol and timeout settings
		// apply to every request it sends.
		HttpParams params = getParams();
		params.setParameter("http.protocol.handle-redirects", true);
		params.setParameter("http.protocol.allow-circular-redirects", true);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		return new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	/**
	 * Obtains android.net.SSLCertificateSocketFactory with an SSL session
	 * cache via reflection; falls back to the default SSLSocketFactory.
	 */
	@SuppressWarnings("deprecation")
	private SocketFactory getHttpsSocketFactory(Context context) {
		try {
			Class<?> sslSessionCacheClass = Class
					.forName("android.net.SSLSessionCache");
			Object sslSessionCache = sslSessionCacheClass.getConstructor(
					Context.class).newInstance(context);

			Class<?> sslCertificateSocketFactoryClass = Class
					.forName("android.net.SSLCertificateSocketFactory");
			Method getHttpSocketFactoryMethod = sslCertificateSocketFactoryClass
					.getMethod("getHttpSocketFactory", int.class,
							sslSessionCacheClass);

			// The method is static, so no receiver is passed, and the connect timeout also serves
			// as the SSL handshake timeout.
			return (SocketFactory) getHttpSocketFactoryMethod.invoke(null,
					connectionTimeout, sslSessionCache);

		} catch (Exception e) {
			Log.e(TAG,
					"Unable to use android.net.SSLCertificateSocketFactory. Use default SSLSocketFactory",
					e);
			return SSLSocketFactory.getSocketFactory();
		}
	}

	/**
	 * Declared as an inner class rather than a static one, so each check reads the enclosing
	 * client's current test handler, and setting it later affects the next redirect.
	 */
	private class CustomRedirectHandler extends DefaultRedirectHandler {
		@Override
		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			return testRedirectHandler != null ? testRedirectHandler
					.isRedirectRequested(response, context) : super
					.isRedirectRequested(response, context);
		}
	}
}
