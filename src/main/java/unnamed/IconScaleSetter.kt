package unnamed

/**
 * The signature uses I, so the Int is passed unchanged.
 */
class IconScaleSetter(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        (receiver as SettingsViewModel).setIconScale(p1)
    }
}
