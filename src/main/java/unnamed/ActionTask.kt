/*
 * Runs the wrapped action whenever f is called and always returns -1.
 */
package unnamed

class ActionTask(name: String, isMeasuring: Boolean, val action: () -> Unit) : i9j(name, isMeasuring) {
    override fun f(): Long {
        this.action()
        return -1L
    }
}
