/*
 * Acts as the Compose modifier element for a tab indicator. create builds a TabIndicatorNode from
 * the four settings, and update copies them onto an existing node so the node keeps its state
 * across recompositions.
 */
package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.material3.TabPosition
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp

internal class TabIndicatorModifier(
    private val tabPositionsState: State<List<TabPosition>>,
    private val selectedTabIndex: Int,
    private val followContentSize: Boolean,
    private val animationSpec: FiniteAnimationSpec<Dp>,
) : ModifierNodeElement<TabIndicatorNode>() {

    override fun create(): TabIndicatorNode =
        TabIndicatorNode(
            tabPositionsState,
            selectedTabIndex,
            followContentSize,
            animationSpec,
        )

    /**
     * All four fields are reassigned, so a node changed here shows exactly this element's
     * settings.
     */
    override fun update(node: TabIndicatorNode) {
        node.tabPositionsState = tabPositionsState
        node.selectedTabIndex = selectedTabIndex
        node.followContentSize = followContentSize
        node.animationSpec = animationSpec
    }

    /**
     * Compose compares the new element with the previous one to decide whether update is needed,
     * so every field passed to the node takes part here. The state holder is compared as an
     * object, not by its current tab list.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TabIndicatorModifier) return false

        if (tabPositionsState != other.tabPositionsState) return false
        if (selectedTabIndex != other.selectedTabIndex) return false
        if (followContentSize != other.followContentSize) return false
        if (animationSpec != other.animationSpec) return false

        return true
    }

    /**
     * The hash uses the same four fields as equals, so equal elements hash alike.
     */
    override fun hashCode(): Int {
        var result = tabPositionsState.hashCode()
        result = 31 * result + selectedTabIndex.hashCode()
        result = 31 * result + followContentSize.hashCode()
        result = 31 * result + animationSpec.hashCode()
        return result
    }

    override fun toString(): String = "TabIndicatorModifier(" +
        "tabPositionsState=$tabPositionsState, " +
        "selectedTabIndex=$selectedTabIndex, " +
        "followContentSize=$followContentSize, " +
        "animationSpec=$animationSpec)"
}
