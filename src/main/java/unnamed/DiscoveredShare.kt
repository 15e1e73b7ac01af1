package unnamed

/** A file server found on the local network, by mDNS or by the port sweep; type is null for protocols the app can't open. */
data class DiscoveredShare(
    val name: String,
    val host: String,
    val port: Int,
    val type: NetworkType?,
    val protocolLabel: String,
    val mdns: Boolean,
) {
    /** The same service found twice (by mDNS and by the sweep) has the same key. */
    val key: String get() = "$protocolLabel@${host.lowercase()}:$port"
}
