package unnamed

/** A paragraph's bullet. */
sealed class Bullet {
    data object None : Bullet()

    data class Char(val char: String) : Bullet()

    /** An automatic number of [type] (e.g. "arabicPeriod") starting at [startAt]. */
    data class AutoNum(val type: String, val startAt: Int) : Bullet()
}
