/*
 * Groups the design system's fixed shapes and corner sizes as properties of one object, each built
 * once from dp values when the object is first used. Shapes come from u4g and corner sizes from
 * dm4; defaultCardColor sits among the shapes and comes from drf.
 */
package unnamed

import androidx.compose.ui.unit.dp

/**
 * Shared rounded shapes and corner sizes of the design system.
 */
object DesignTokens {
    // ──────────────────────────────────────────────────────────────────────────
    // Rounded shapes
    // ──────────────────────────────────────────────────────────────────────────
    val iconBoxLarge: t4g = u4g.d(48.dp)
    val iconSmall: t4g = u4g.d(28.dp)
    val iconMedium: t4g = u4g.d(32.dp)
    /**
     * Four-value form: 28dp for the first two arguments and 0dp for the last two. topRoundedShape4
     * and topStartRoundedShape16 follow the same pattern.
     */
    val topRoundedShape28: t4g = u4g.e(28.dp, 28.dp, 0.dp, 0.dp)
    val smallShape: t4g = u4g.d(4.dp)
    val topRoundedShape4: t4g = u4g.e(4.dp, 4.dp, 0.dp, 0.dp)
    val noShape: t4g = u4g.g()
    val shape16: t4g = u4g.d(16.dp)
    /**
     * Reverses that pattern: the first two arguments are 0dp and the last two are 16dp.
     */
    val bottomRoundedShape16: t4g = u4g.e(0.dp, 0.dp, 16.dp, 16.dp)
    val shape20: t4g = u4g.d(20.dp)
    val startRoundedShape16: t4g = u4g.e(16.dp, 0.dp, 0.dp, 16.dp)
    val topStartRoundedShape16: t4g = u4g.e(16.dp, 16.dp, 0.dp, 0.dp)
    val shape12: t4g = u4g.d(12.dp)
    val defaultCardColor: xoh = drf.a()
    val shape8: t4g = u4g.d(8.dp)

    // ──────────────────────────────────────────────────────────────────────────
    // Corner sizes
    // ──────────────────────────────────────────────────────────────────────────
    val cornerSize48: cm4 = dm4.c(48.dp)
    val cornerSize28: cm4 = dm4.c(28.dp)
    val cornerSize32: cm4 = dm4.c(32.dp)
    val cornerSize4: cm4 = dm4.c(4.dp)
    val cornerSize16: cm4 = dm4.c(16.dp)
    val cornerSize20: cm4 = dm4.c(20.dp)
    val cornerSize12: cm4 = dm4.c(12.dp)
    val cornerSize0: cm4 = dm4.c(0.dp)
    val cornerSize8: cm4 = dm4.c(8.dp)
}
