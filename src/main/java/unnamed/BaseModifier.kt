/*
 * Declares an open subclass of ModifierBase that adds no members.
 */
package unnamed

open class BaseModifier : ModifierBase()
