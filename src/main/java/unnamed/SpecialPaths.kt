package unnamed

/**
 * Paths whose existence the app can't check with plain file access: the Android/data and
 * Android/obb trees, which only Shizuku or root can read. Stores keyed by path keep these.
 */
object SpecialPaths {
    fun isSpecial(path: String): Boolean {
        val segments = path.split('/').filter { it.isNotEmpty() }
        val android = segments.indexOfFirst { it.equals("Android", ignoreCase = true) }
        if (android < 0) return false
        val next = segments.getOrNull(android + 1) ?: return false
        return next.equals("data", ignoreCase = true) || next.equals("obb", ignoreCase = true)
    }
}
