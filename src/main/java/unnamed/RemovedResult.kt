/*
 * Wraps one removed Reference; toString prints it inside "Removed[...]".
 */
package unnamed

class RemovedResult(@JvmField val item: Reference) {
    override fun toString() = "Removed[$item]"
}
