/*
 * Holds one shared composable lambda that simply invokes the content it receives.
 */
package unnamed

import androidx.compose.runtime.Composable

object CoreTextFieldSingletons {
    val CoreTextFieldLambda: @Composable (@Composable () -> Unit) -> Unit = { content -> content() }
}
