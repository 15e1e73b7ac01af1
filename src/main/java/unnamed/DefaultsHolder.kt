/*
 * Shares one ScrollDefaults instance, built with a null argument, across callers.
 */
package unnamed

object DefaultsHolder {
    val instance = ScrollDefaults(null)
}
