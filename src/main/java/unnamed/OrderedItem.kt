/*
 * Item base adding nullable target, label, and order defaulting to Int.MAX_VALUE.
 */
package unnamed

abstract class OrderedItem : Item {
    var target: Target? = null
    var label: String = ""
    var order: Int = Int.MAX_VALUE
}
