package unnamed

/**
 * The signature string must match setStorageCardShape's ExpressiveShapeChoice parameter type
 * exactly.
 */
class StorageCardShapeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setStorageCardShape", "setStorageCardShape(Lcom/elmedor/fylofilemanager/designsystem/shape/ExpressiveShapeChoice;)V", 0), (ExpressiveShapeChoice) -> Unit {
    override fun invoke(p1: ExpressiveShapeChoice) {
        (receiver as SettingsViewModel).setStorageCardShape(p1)
    }
}
