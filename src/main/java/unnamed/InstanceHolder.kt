/*
 * Keeps one k4e from l4e.a(), created once and always returned.
 */
package unnamed

object InstanceHolder {
    private val sharedInstance: k4e = l4e.a()

    fun getSharedInstance(): k4e = sharedInstance
}
