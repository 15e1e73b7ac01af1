/*
 * A single-method hook, usable as a lambda, that takes an X509 certificate and returns a
 * certificate.
 */
package unnamed

import java.security.cert.X509Certificate

public fun interface CertificateProcessor {
    public fun processCertificate(cert: X509Certificate): X509Certificate
}
