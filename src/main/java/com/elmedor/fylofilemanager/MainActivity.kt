package com.elmedor.fylofilemanager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.BaseContextWrapper
import unnamed.FyloRoot
import unnamed.RouteNameResolver

/**
 * The app's one activity: the Compose shell. A FragmentActivity, as biometric unlock needs one.
 * Intents that point somewhere (a folder to open, a shortcut) become the pending target that
 * FyloNavHost navigates to and then clears.
 */
class MainActivity : FragmentActivity() {
    private val pendingRename: MutableState<String?> = mutableStateOf(null)
    private val pendingSearch: MutableState<String?> = mutableStateOf(null)
    private val pendingTarget: MutableState<String?> = mutableStateOf(null)
    private val pendingFilter: MutableState<String?> = mutableStateOf(null)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // After a configuration change the target was already handled.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { FyloRoot(pendingRename, pendingSearch, pendingTarget, pendingFilter) }
    }

    // Leaving the app engages the app lock again; a recreate (a new language, a rotation) is no leaving.
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) (application as FyloApplication).appContainer.appLockRepository.clearLockIfReady()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        targetFor(intent)?.let { pendingTarget.value = it }
        // The Dropbox sign-in's redirect: the repository finishes the exchange.
        val data = intent?.data
        if (intent?.action == Intent.ACTION_VIEW && data != null) {
            lifecycleScope.launch { (application as FyloApplication).appContainer.dropbox.completeAuthorization(data) }
        }
    }

    companion object {
        const val ACTION_OPEN_FOLDER = "com.elmedor.fylofilemanager.action.OPEN_FOLDER"
        const val EXTRA_FOLDER_PATH = "com.elmedor.fylofilemanager.extra.FOLDER_PATH"
        const val ACTION_SHORTCUT = "com.elmedor.fylofilemanager.action.SHORTCUT"

        /** The route of each `fylo://shortcut/<id>` (widgets and service notifications send them). */
        private val shortcutRoutes = mapOf(
            "search" to "search",
            "recent" to "recents",
            "analyzer" to "analyzer",
            "vault" to "vault",
            "pc" to "manage_on_pc",
            "usb" to "usb_storage",
            "transfers" to "transfers",
        )

        /** The route an intent asks for, or null for a plain launch. */
        fun targetFor(intent: Intent?): String? = when (intent?.action) {
            ACTION_OPEN_FOLDER -> intent.getStringExtra(EXTRA_FOLDER_PATH)?.takeIf { it.isNotBlank() }
                ?.let { RouteNameResolver.browse(it) }
            ACTION_SHORTCUT -> intent.data?.takeIf { it.scheme == "fylo" && it.host == "shortcut" }
                ?.lastPathSegment?.let { shortcutRoutes[it] }
            else -> null
        }
    }
}
