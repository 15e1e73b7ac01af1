package unnamed

/** Sequential ids ("g1", "m2", ...) shared by every slide of one rendered deck. */
class IdGenerator : IdSource {
    private var next = 0

    override fun nextId(prefix: String): String = prefix + (++next)
}
