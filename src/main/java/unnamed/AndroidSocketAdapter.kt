/*
 * Wraps Android's SSLSockets API for one socket: checks support, reads the negotiated application
 * protocol (an empty one becomes null), and turns on session tickets while setting the offered
 * protocols. The companion returns an instance only when b() passes, which requires API 29 or
 * later.
 */
package unnamed

import android.net.ssl.SSLSockets
import android.os.Build
import javax.net.ssl.SSLSocket

internal class gq : rai {
  override fun a(sslSocket: SSLSocket): Boolean = SSLSockets.isSupportedSocket(sslSocket)

  override fun b(): Boolean = Companion.b()

  override fun c(sslSocket: SSLSocket): String? =
    sslSocket.applicationProtocol?.takeIf {
      it != ""
    }

  override fun d(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<n8f>,
  ) {
    try {
      SSLSockets.setUseSessionTickets(sslSocket, true)
      val sslParameters = sslSocket.sslParameters
      sslParameters.applicationProtocols = hbe.a.b(protocols).toTypedArray()
      sslSocket.sslParameters = sslParameters
    } catch (iae: IllegalArgumentException) {
      upl.a("Android internal error", iae)
    }
  }

  companion object {
    fun a(): rai? = if (b()) gq() else null

    fun b(): Boolean = hbe.a.h() && Build.VERSION.SDK_INT >= 29
  }
}
