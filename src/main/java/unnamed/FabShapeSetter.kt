package unnamed

/**
 * The signature string must match setFabShape's ExpressiveShapeChoice parameter type.
 */
class FabShapeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setFabShape", "setFabShape(Lcom/elmedor/fylofilemanager/designsystem/shape/ExpressiveShapeChoice;)V", 0), (ExpressiveShapeChoice) -> Unit {
    override fun invoke(p1: ExpressiveShapeChoice) {
        (receiver as SettingsViewModel).setFabShape(p1)
    }
}
