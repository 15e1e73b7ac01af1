package unnamed

/**
 * The signature string must match setDefaultView's ViewMode parameter type.
 */
class DefaultViewSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setDefaultView", "setDefaultView(Lcom/elmedor/fylofilemanager/domain/model/ViewMode;)V", 0), (ViewMode) -> Unit {
    override fun invoke(p1: ViewMode) {
        (receiver as SettingsViewModel).setDefaultView(p1)
    }
}
