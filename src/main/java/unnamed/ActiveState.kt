/*
 * Singleton gvc whose string form is the word Active.
 */
package unnamed

object ActiveState : gvc {
    override fun toString(): String = "Active"
}
