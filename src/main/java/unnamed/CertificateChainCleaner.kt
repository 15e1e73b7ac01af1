/*
 * Abstract cleaner that reduces a certificate chain for a hostname; buildCleaner hands the trust
 * manager to hbe.a_4.g() to get an instance.
 */
package unnamed

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

public abstract class CertificateChainCleaner {
    public abstract fun clean(chain: List<Certificate>, hostname: String): List<Certificate>

    public companion object {
        public fun buildCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
            return hbe.a_4.g().c(trustManager)
        }
    }
}
