/*
 * Memberless interface whose companion provides one shared empty implementation.
 */
package unnamed

interface Modifier2 {

    companion object Companion {
        val EmptyModifier = object : Modifier2 {}
    }
}
