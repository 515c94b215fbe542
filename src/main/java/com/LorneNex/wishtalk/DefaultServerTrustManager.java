/*
 * Checks server certificate chains in two steps. It first rejects a null or empty chain or auth
 * type. It then passes the chain to the platform's default X509 trust manager, which is looked up
 * again on every check.
 */
package com.LorneNex.wishtalk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class DefaultServerTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
		// not implemented
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
		if (chain == null || chain.length == 0 || authType == null || authType.length() == 0) {
			throw new CertificateException("Empty server certificate chain or auth type");
		}
		// validate the server chain against the platform's trusted CAs
		getDefaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * Initialises a TrustManagerFactory of the default algorithm with a null KeyStore, so it uses
	 * the platform's installed CA store, and returns the first X509TrustManager it yields. A
	 * lookup failure and having no such manager both surface as CertificateException.
	 */
	private static X509TrustManager getDefaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}
}
