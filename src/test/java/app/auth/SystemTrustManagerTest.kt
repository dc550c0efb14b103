/*
 * Checks that SystemTrustManager.install replaces the process-wide default HTTPS socket factory.
 * It also checks that the manager rejects a chain holding one self-signed certificate, whether
 * checked as a server chain or a client chain. The default factory is static, so the test puts the
 * old one back at once to keep it from reaching other tests.
 */
package app.auth

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class SystemTrustManagerTest {
  /** A self-signed certificate that no system store trusts. */
  private val untrusted = """
-----BEGIN CERTIFICATE-----
MIIBfTCCASOgAwIBAgIUZN5chn1VkW67EgUjQwAiLf8ONV0wCgYIKoZIzj0EAwIw
FDESMBAGA1UEAwwJdW50cnVzdGVkMB4XDTI2MTIxNTA2MDMxOVoXDTM2MTIxMjA2
MDMxOVowFDESMBAGA1UEAwwJdW50cnVzdGVkMFkwEwYHKoZIzj0CAQYIKoZIzj0D
AQcDQgAE0CANkpIN4IJ7BXeB7p6uc+cmJXXDJ5sj4LDzu2YrsnhH4arqYOKGQLKu
mANWv8mCo143N21CcZ+IAtM6FyF9PaNTMFEwHQYDVR0OBBYEFKhTvCbq1iw2Ig0Y
SdaS5e3Um0b1MB8GA1UdIwQYMBaAFKhTvCbq1iw2Ig0YSdaS5e3Um0b1MA8GA1Ud
EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhANC12xrCSmZM/eJVsXa32CtF
KhjkbBXSZ+ytwhOWW/huAiBsrt84Om4gXSJGprLxARBqv6xPQYV0HKN+ASSm+GdP
1g==
-----END CERTIFICATE-----
"""

  @Test
  fun installSetsDefaultFactoryAndChecksRefuseUntrustedChain() {
    val before = HttpsURLConnection.getDefaultSSLSocketFactory()
    SystemTrustManager.install()
    assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory())
    HttpsURLConnection.setDefaultSSLSocketFactory(before)

    // Trims the surrounding newlines and parses the PEM text into a one-certificate chain.
    val chain = arrayOf(CertificateFactory.getInstance("X.509").generateCertificate(untrusted.trim().byteInputStream()) as X509Certificate)
    val manager = SystemTrustManager()
    // The auth type only has to be a non-empty string for the check to run; the rejection is
    // expected from the chain itself.
    assertThrows(CertificateException::class.java) { manager.checkServerTrusted(chain, "ECDHE_ECDSA") }
    assertThrows(CertificateException::class.java) { manager.checkClientTrusted(chain, "EC") }
  }
}
