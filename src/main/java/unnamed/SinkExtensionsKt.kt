package unnamed

public fun ByteSink.isEmptySink(): Boolean = close(null)

public suspend fun ByteSink.writeBytes(src: ByteArray) {
    write(src, 0, src.size)
}

public suspend fun ByteSink.writeString(s: String) {
    // The builder is released only when building the packet fails.
    val packet = with (PacketBuilder()) {
        try {
            writeText(s)
            build()
        } catch (e: Throwable) {
            // The original error is rethrown after releasing, so callers still see why building
            // failed.
            release()
            throw e
        }
    }
    writePacket(packet)
}
