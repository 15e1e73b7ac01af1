package unnamed

/** Callback that is told a total size. */
fun interface SizeCallback : WebProgressCallback {
    /**
     * The only abstract member, as a fun interface requires, so a lambda can implement it.
     */
    fun setSize(size: Long)
}
