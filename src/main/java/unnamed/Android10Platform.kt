/*
 * Android platform support for API level 29 and up. TLS extension setup and protocol lookup go to
 * the first socket adapter in the list that matches the given socket. Certificate chain cleaning
 * prefers the Android cleaner and falls back to the base class. Cleartext checks ask the system
 * network security policy.
 */
package unnamed

import io.ktor.util.Platform
import okhttp3.Protocol

import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

internal class Android10Platform : Platform() {
    /**
     * The list is built once per instance. Null entries are dropped and only adapters that report
     * support are kept, in this order, which decides the winner when several match one socket.
     */
    private val providers = listOfNotNull(
        Android10SocketAdapter.buildIfSupported(),
        DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
        DeferredSocketAdapter(ConscryptSocketAdapter.factory),
        DeferredSocketAdapter(BouncyCastleSocketAdapter.factory)
    ).filter { it.isSupported() }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
        AndroidCertificateChainCleaner.buildIfSupported(trustManager) ?: super.buildCertificateChainCleaner(trustManager)

    override fun configureTlsExtensions(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // If no adapter matches, nothing is configured and the socket is left unchanged.
        val provider = providers.find { it.matchesSocket(sslSocket) }
        provider?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val provider = providers.find { it.matchesSocket(sslSocket) }
        // This returns null when no adapter matches the socket.
        return provider?.getSelectedProtocol(sslSocket)
    }

    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    companion object {
        val isSupported = isAndroid && Build.VERSION.SDK_INT >= 29

        fun buildIfSupported(): Platform? = if (Android10Platform.isSupported) Android10Platform() else null
    }
}
