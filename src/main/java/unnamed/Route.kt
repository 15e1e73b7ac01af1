package unnamed

import java.net.InetSocketAddress
import java.net.Proxy

class Route(
    /** Returns the non-null [Address] to be used. */
    val address: Address,
    /** Returns the [Proxy] to be used to make the connection. */
    val proxy: Proxy,
    /** Returns the destination address of socket to connect to */
    val socketAddress: InetSocketAddress
) {
    /** Returns true if this route tunnels HTTPS through an HTTP proxy. */
    fun usesHttpProxy(): Boolean = address.sslSocketFactory() != null && proxy.type() == Proxy.Type.HTTP

    /**
     * Equality and hashCode use the same three fields, so equal routes hash alike.
     */
    override fun equals(other: Any?): Boolean = (other is Route
            && other.address == address
            && other.proxy == proxy
            && other.socketAddress == socketAddress)

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + address.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + socketAddress.hashCode()
        return result
    }

    /**
     * Only the socket address is printed; address and proxy are left out.
     */
    override fun toString(): String = "Route{$socketAddress}"
}
