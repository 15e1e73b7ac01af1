package unnamed

import androidx.compose.runtime.Composer

/**
 * Applies [block] with [value] to the current node, but only while inserting.
 *
 * @see Composer.inserting
 * @see Composer.apply
 */
fun <T, V> Composer.ifInserting(
    value: V,
    block: T.(V) -> Unit,
) {
    if (inserting) {
        apply(value, block)
    }
}

/**
 * Applies [block] to the current node on every call, without dependent keys.
 *
 * @see Composer.apply
 */
fun <T> Composer.effectOnce(block: T.() -> Unit) {
    return apply<Unit, T>(Unit) { block() }
}

/**
 * Applies [block] with [value] to the current node when inserting or when [value] differs
 * from the previously remembered value; [value] is remembered first.
 *
 * @see Composer.inserting
 * @see Composer.apply
 */
fun <T, V> Composer.rememberedValueEffect(
    value: V,
    block: T.(V) -> Unit,
) {
    // While inserting there is no remembered value to compare, so the block always runs.
    if (!inserting) {
        val previousValue = rememberedValue()
        if (previousValue == value) {
            return
        }
    }
    // The value is stored first, so the next recomposition compares against it.
    updateRememberedValue(value)
    apply(value, block)
}

fun Composer.asComposer(): Composer = this
