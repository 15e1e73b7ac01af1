package unnamed

/**
 * Columns of the plain file grid for a screen width: one per 120dp, never fewer than 3. A 360dp
 * phone gets 3, a 600dp tablet 5.
 */
fun gridColumnCount(screenWidthDp: Int): Int = (screenWidthDp / 120).coerceAtLeast(3)
