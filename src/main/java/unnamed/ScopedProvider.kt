/*
 * Declares the contract for creating, releasing and publishing values tied to a Scope.
 */
package unnamed

internal interface ScopedProvider {
    fun create(scope: Scope, instance: Any?): ScopeHandle
    fun release(scope: Scope)
    fun publish(value: Any?)
}
