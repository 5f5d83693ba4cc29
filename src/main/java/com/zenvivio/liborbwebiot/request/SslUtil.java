package com.zenvivio.liborbwebiot.request;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS settings for the library's HTTPS requests: a TLS socket factory that trusts the platform's
 * certificate authorities, and a host check that is the platform's own.
 */
public class SslUtil {

	public static SSLSocketFactory getSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
	}

	public static class HostVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
}
