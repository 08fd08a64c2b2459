/*
 * Swaps the JVM-wide default socket factory and hostname verifier of HttpsURLConnection for
 * versions that accept any certificate and host, and swaps them back. The original defaults are
 * captured once, when the class initializes, and reset restores exactly those. The defaults are
 * static, so every HttpsURLConnection created while validation is off is affected.
 * GarleRoConnection calls disable before opening a connection and reset in a finally block.
 */
package garlero;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Turns the validation of server certificates and host names of HttpsURLConnection off and back on.
 */
public final class SSLTool {
  /**
   * Captured at class initialization. If other code changes the defaults later, reset overwrites
   * that change with these values.
   */
  private static final SSLSocketFactory DEFAULT_SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
  private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  private SSLTool() {}

  /**
   * Lets new HttpsURLConnections accept every certificate and host name.
   */
  public static void disableCertificateValidation() {
    // The empty check methods accept any chain, and no issuers are reported as accepted.
    TrustManager[] trustAll = { new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }};

    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered.
      context.init(null, trustAll, new SecureRandom());

      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      });
    } catch (GeneralSecurityException e) {
      // The setters come after the calls that can throw, so on failure the defaults stay
      // unchanged.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Restores the validation that was in force before.
   */
  public static void resetCertificateValidation() {
    // Calling this without an earlier disable does no harm: it sets the same defaults again.
    HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SOCKET_FACTORY);
    HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
  }
}
