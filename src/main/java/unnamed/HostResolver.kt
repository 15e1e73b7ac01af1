/*
 * Puts host-name lookup behind resolve, with SYSTEM as the shared default backed by
 * InetAddress.getAllByName.
 */
package unnamed

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Resolves host names to IP addresses.
 */
interface HostResolver {
    fun resolve(hostname: String): List<InetAddress>

    companion object {
        @JvmField
        val SYSTEM: HostResolver = SystemHostResolver()

        private class SystemHostResolver : HostResolver {
            override fun resolve(hostname: String): List<InetAddress> {
                try {
                    return InetAddress.getAllByName(hostname).toList()
                } catch (exception: NullPointerException) {
                    // A NullPointerException from the platform lookup is rethrown as an
                    // UnknownHostException with the original as its cause, so callers see one
                    // exception type for failed lookups.
                    throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                        initCause(exception)
                    }
                }
            }
        }
    }
}
