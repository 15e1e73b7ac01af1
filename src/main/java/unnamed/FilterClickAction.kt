/*
 * Binds one Tool to a Tool callback so the pair can be used as a no-argument click handler; each
 * invoke passes the tool captured at construction.
 */
package unnamed

class FilterClickAction(
    val callback: Function1<Tool, Unit>,
    val tool: Tool
) : Function0<Unit> {
    override fun invoke() = callback.invoke(tool)
}
