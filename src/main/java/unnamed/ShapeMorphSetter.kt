package unnamed

/**
 * The name, signature and arity must stay in step with setShapeMorph.
 */
class ShapeMorphSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setShapeMorph(p1)
    }
}
