package unnamed

import com.elmedor.fylofilemanager.R

/** The drawables of the quick-actions widget tiles. */
object WidgetIcons {
    val search: Int get() = R.drawable.widget_ic_search
    val recent: Int get() = R.drawable.widget_ic_recent
    val vault: Int get() = R.drawable.widget_ic_vault
    val vaultLock: Int get() = R.drawable.widget_ic_vault_lock
}
