/*
 * Builds and refreshes a ProgressArcNode from a fraction provider, a fraction mapper, a stroke
 * width, timing, transitions and paddings. create() reads the timing and padding values back
 * through the getter overrides that feed the base class. update() reuses an existing node and
 * redraws it only when the provider or mapper lambda changes. equals() and hashCode() compare the
 * lambdas by reference.
 */
package unnamed

internal class FloatAnimatedElement(
    private val fraction: () -> Float,
    private val fractionConverter: (Float) -> Float,
    private val delayMillis: Long,
    private val durationMillis: Long,
    private val enterTransition: TransitionSpec,
    private val exitTransition: TransitionSpec,
    private val paddingStart: Float,
    private val strokeWidth: Float,
    private val paddingEnd: Float,
    private val paddingBottom: Float,
) : AnimatedElement<ProgressArcNode>(
    delayMillis,
    durationMillis,
    enterTransition,
    exitTransition,
    paddingStart,
    paddingEnd,
    paddingBottom,
) {
    override fun create(): ProgressArcNode = ProgressArcNode(
        fraction = fraction,
        fractionMapper = fractionConverter,
        strokeWidth = strokeWidth,
        delayMillis = delay(),
        durationMillis = duration(),
        enterTransition = enter(),
        exitTransition = exit(),
        startPadding = startPadding(),
        endPadding = endPadding(),
        bottomPadding = bottomPadding()
    )

    /**
     * Common properties go through updateCommon, and stroke width is always copied; the provider
     * and mapper are copied only when either lambda changed.
     */
    override fun update(node: ProgressArcNode) {
        super.updateCommon(node)
        node.strokeWidth = strokeWidth
        // The check compares references, so a new but equivalent lambda instance still triggers a
        // redraw.
        if (node.fractionProvider !== fraction || node.fractionMapper !== fractionConverter) {
            node.fractionProvider = fraction
            node.fractionMapper = fractionConverter
            // The invalidate call happens only in this branch, so a stroke width change alone does
            // not invalidate the drawing node here.
            node.drawingNode.invalidate()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) {
            return false
        }

        if (other !is FloatAnimatedElement) {
            return false
        }

        // Two elements whose lambdas behave the same but are distinct instances are unequal.
        return kv5.p(strokeWidth, other.strokeWidth) &&
                fraction === other.fraction &&
                fractionConverter === other.fractionConverter
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + kv5.s(strokeWidth)
        // The lambdas' own hashCode values keep this consistent with the reference equality in
        // equals.
        result = 31 * result + fraction.hashCode()
        result = 31 * result + fractionConverter.hashCode()
        return result
    }

    override fun delay(): Long = delayMillis
    override fun startPadding(): Float = paddingStart
    override fun enter(): TransitionSpec = enterTransition
    override fun duration(): Long = durationMillis
    override fun exit(): TransitionSpec = exitTransition
    override fun bottomPadding(): Float = paddingBottom
    override fun endPadding(): Float = paddingEnd
}
