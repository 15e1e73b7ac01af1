package unnamed

/**
 * The name, signature and arity must stay in step with setShapeMorph.
 */
class ShapeMorphSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setShapeMorph", "setShapeMorph(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setShapeMorph(p1)
    }
}
