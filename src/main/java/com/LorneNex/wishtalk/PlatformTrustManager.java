/*
 * Each call looks up the default trust manager again. It uses a TrustManagerFactory for the
 * platform's default algorithm, initialised with a null KeyStore so that it loads the system trust
 * store, and takes the first X509TrustManager it offers.
 */
package com.LorneNex.wishtalk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Delegates certificate validation to the platform's default trust manager.
final class PlatformTrustManager
  implements X509TrustManager
{
  private static X509TrustManager defaultTrustManager() throws CertificateException
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    }
    catch (GeneralSecurityException e)
    {
      // Factory errors are rethrown as CertificateException, so a caller sees a failed lookup as a
      // rejected chain.
      throw new CertificateException(e);
    }
    throw new CertificateException("No default X509TrustManager available");
  }
  
  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    defaultTrustManager().checkClientTrusted(chain, authType);
  }
  
  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    defaultTrustManager().checkServerTrusted(chain, authType);
  }
  
  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    try
    {
      return defaultTrustManager().getAcceptedIssuers();
    }
    catch (CertificateException e)
    {
      // If no default manager can be obtained, the method reports no accepted issuers, because
      // this method cannot throw a checked exception.
      return new X509Certificate[0];
    }
  }
}
