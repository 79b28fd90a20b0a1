/*
 * Replaces the JVM-wide default HttpsURLConnection socket factory with one from a fresh SSL
 * context. Any failure is swallowed, which leaves the previous factory in place.
 */
package br.com.dorrenex.api.utils.ssl;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SSLUtils {

  public static void disableSSL() {
    // Install a socket factory backed by the platform's default trust managers
    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
    }
  }

}
