package unnamed

/**
 * The signature uses I, so the Int is passed unchanged.
 */
class IconScaleSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setIconScale", "setIconScale(I)V", 0), (Int) -> Unit {
    override fun invoke(p1: Int) {
        (receiver as SettingsViewModel).setIconScale(p1)
    }
}
