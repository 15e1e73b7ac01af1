/*
 * Two independent mutable boolean flags, both false at first.
 */
package unnamed

class ToggleState {
    var flagOne = false
    var flagTwo = false
}
