/*
 * Pairs a scope with a location and instances, and checks validity through isValidFor.
 */
package unnamed

class ScopeEntry(
    val scope: Scope,
    var location: Int,
    var instances: Any?,
) {
    val isValid: Boolean
        get() = this.scope.isValidFor(this.instances)
}
