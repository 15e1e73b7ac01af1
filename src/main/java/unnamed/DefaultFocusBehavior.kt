/*
 * A stateless singleton FocusBehavior that overrides nothing, so the interface's own member
 * implementations apply.
 */
package unnamed

object DefaultFocusBehavior : FocusBehavior
