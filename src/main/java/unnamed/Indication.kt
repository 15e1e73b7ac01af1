/*
 * Declares one composable method whose default body ignores its interactionSource and returns
 * ytc.a.
 */
package unnamed

import androidx.compose.runtime.Composable

interface Indication {
    @vd5
    @Composable
    fun rememberUpdatedInstance(interactionSource: t0a): at9 = ytc.a
}
