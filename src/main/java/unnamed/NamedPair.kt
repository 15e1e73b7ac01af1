package unnamed

/** One browser tab: its id (the key screens use) and the folder it shows. */
data class NamedPair(val id: String, val path: String) {
    val key: String get() = id
}
