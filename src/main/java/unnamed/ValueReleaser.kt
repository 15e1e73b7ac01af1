/*
 * On dispose, sets isActive on activation to false; with a null activation, dispose does nothing.
 */
package unnamed

class ValueReleaser(val activation: ActivationState?) : km5 {
    override fun dispose() {
        activation?.isActive = false
    }
}
