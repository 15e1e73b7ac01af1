/*
 * A zero-argument callback holding a Tool; ChipWithBadgeContent remembers one per cell, and
 * invoking it hands that stored tool to callback.
 */
package unnamed

class FilterSelectAction(
    val callback: Function1<Tool, Unit>,
    val tool: Tool
) : Function0<Unit> {
    override fun invoke() = callback.invoke(tool)
}
