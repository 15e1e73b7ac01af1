package unnamed

/**
 * The signature string must match setFolderIcon's FolderIconStyle parameter type.
 */
class FolderIconSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setFolderIcon", "setFolderIcon(Lcom/elmedor/fylofilemanager/designsystem/theme/FolderIconStyle;)V", 0), (FolderIconStyle) -> Unit {
    override fun invoke(p1: FolderIconStyle) {
        (receiver as SettingsViewModel).setFolderIcon(p1)
    }
}
