package unnamed

/**
 * String resource ids read by name; each hands on the matching R.string id
 * (res/values/strings.xml, prefix si_).
 */
object StringIds {
    val bodyText: Int get() = R.string.si_bodyText
    val btn_labels_selected: Int get() = R.string.si_btn_labels_selected
    val busyMessage: Int get() = R.string.si_busyMessage
    val buttonTitle: Int get() = R.string.si_buttonTitle
    val cardDescription: Int get() = R.string.si_cardDescription
    val cardTitle: Int get() = R.string.si_cardTitle
    val closeOtherTabs: Int get() = R.string.si_closeOtherTabs
    val closeTab: Int get() = R.string.si_closeTab
    val dialogTitle: Int get() = R.string.si_dialogTitle
    val dividerHandle: Int get() = R.string.si_dividerHandle
    val driveBrowserAction: Int get() = R.string.si_driveBrowserAction
    val fabDescription: Int get() = R.string.si_fabDescription
    val fabIconDescription: Int get() = R.string.si_fabIconDescription
    val homeSubtitle: Int get() = R.string.si_homeSubtitle
    val homeTitle: Int get() = R.string.si_homeTitle
    val moreOptionsFor: Int get() = R.string.si_moreOptionsFor
    val navItemTitle: Int get() = R.string.si_navItemTitle
    val newTab: Int get() = R.string.si_newTab
    val openFile: Int get() = R.string.si_openFile
    val openFolder: Int get() = R.string.si_openFolder
    val openTab: Int get() = R.string.si_openTab
    val rowIconTitle: Int get() = R.string.si_rowIconTitle
    val secondaryIconTitle: Int get() = R.string.si_secondaryIconTitle
    val share_default_name: Int get() = R.string.si_share_default_name
    val storageAllFiles: Int get() = R.string.si_storageAllFiles
    val storageOpenFailed: Int get() = R.string.si_storageOpenFailed
    val storagePickFolder: Int get() = R.string.si_storagePickFolder
    val storagePickFolderHint: Int get() = R.string.si_storagePickFolderHint
    val storageSelected: Int get() = R.string.si_storageSelected
    val storageSheetTitle: Int get() = R.string.si_storageSheetTitle
    val storageUsage: Int get() = R.string.si_storageUsage
    val subtitleText: Int get() = R.string.si_subtitleText
    val tabLimitReached: Int get() = R.string.si_tabLimitReached
    val tabs: Int get() = R.string.si_tabs
    val textTitle: Int get() = R.string.si_textTitle
    val titleText: Int get() = R.string.si_titleText
    val tooltipTitle: Int get() = R.string.si_tooltipTitle
}
