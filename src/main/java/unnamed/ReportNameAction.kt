/*
 * Calls the callback with the rule's id and null as the second argument.
 */
package unnamed

class ReportNameAction(private val callback: (String, String?) -> Unit, private val rule: Rule) : () -> Unit {
    fun reportName() {
        callback(rule.id, null)
    }

    override fun invoke() = reportName()
}
