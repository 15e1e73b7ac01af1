/*
 * Composable lambda that returns its stored colorState unchanged. resolveColorState brackets that
 * return with composer.X and composer.R under key 1954111929. When u74.k() is true, it also calls
 * u74.n with a source label before the return and u74.m after it.
 */
package unnamed

class TextFieldColorState2(@JvmField val colorState: vf7<fv2>) :
    Function3<a6k.b<tw9>, q74, Int, vf7<fv2>> {
    fun resolveColorState(colorType: a6k.b<tw9>, composer: q74, changed: Int): vf7<fv2> {
        composer.X(1954111929)
        if (u74.k()) {
            u74.n(
                1954111929, changed, -1,
                "androidx.compose.material3.internal.TextFieldTransitionScope.<anonymous> (TextFieldImpl.kt:438)"
            )
        }
        val result = colorState
        if (u74.k()) {
            u74.m()
        }
        composer.R()
        return result
    }

    override fun invoke(p1: a6k.b<tw9>, p2: q74, p3: Int): vf7<fv2> {
        return resolveColorState(p1, p2, p3)
    }
}
