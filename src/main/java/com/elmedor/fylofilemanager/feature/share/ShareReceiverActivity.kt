/*
 * Receives content shared into the app, hands the intent and a timestamped default name to
 * ShareSaveModel, and shows ShareSaveSheet once the stored settings have loaded. Dismissing the
 * sheet finishes the activity. Browsing to a folder starts MainActivity on that path and then
 * finishes as well.
 */
package com.elmedor.fylofilemanager.feature.share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.AppContainer
import unnamed.BaseContextWrapper
import unnamed.FyloTheme
import unnamed.LocalAppContainer
import unnamed.ShareSaveModel
import unnamed.ShareSaveSheet
import unnamed.StringIds

class ShareReceiverActivity : ComponentActivity() {
    private val viewModel by viewModels<ShareSaveModel>()

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before attaching, so resources and the getString call in
        // onCreate see the wrapped context.
        super.attachBaseContext(BaseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as FyloApplication).component
        // Locale.US keeps the digits and pattern fixed whatever the device locale, and the time
        // uses dots, so 14:05:09 becomes 14.05.09.
        val todayName = SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date())
        // load runs on every creation, including recreation after a configuration change, while
        // viewModels() keeps the same model instance.
        viewModel.load(intent, getString(StringIds.share_default_name, todayName))
        setContent { AppContent(container) }
    }

    private fun openFolder(path: String) {
        // A failed launch is ignored, and the activity finishes either way.
        runCatching {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction("com.elmedor.fylofilemanager.action.OPEN_FOLDER")
                    .putExtra("com.elmedor.fylofilemanager.extra.FOLDER_PATH", path)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        finish()
    }

    @Composable
    private fun AppContent(container: AppContainer) {
        // The settings start as null, so nothing is drawn until they first emit, and the sheet
        // never appears in an unstyled theme.
        val settings by container.preferences.settings.collectAsStateWithLifecycle(null)
        settings?.let { saved ->
            FyloTheme(
                themeMode = saved.themeMode,
                dynamicColor = saved.dynamicColor,
                accentPalette = saved.accentPalette,
                monochrome = saved.monochrome,
                motionMode = saved.motionMode,
                springEnergy = saved.springEnergy,
                density = saved.density
            ) {
                // Makes the container available to the sheet's composables through
                // LocalAppContainer.
                CompositionLocalProvider(LocalAppContainer provides container) {
                    ShareScreen()
                }
            }
        }
    }

    @Composable
    private fun ShareScreen() {
        // Dismissing ends the activity, and browsing passes the chosen folder path to openFolder.
        ShareSaveSheet(
            viewModel,
            onDismiss = ::finish,
            onBrowse = ::openFolder
        )
    }
}
