package com.elmedor.fylofilemanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An OPEN_FOLDER intent (the share sheet's "open folder") opens that folder in the browser. */
@RunWith(RobolectricTestRunner::class)
class MainActivityOpenFolderTest {
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication

    @Test
    fun openFolderIntentShowsThatFolder() {
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
        val folder = java.io.File(app.cacheDir, "shared/Download").apply { mkdirs() }
        val intent = android.content.Intent(app, MainActivity::class.java)
            .setAction(MainActivity.ACTION_OPEN_FOLDER)
            .putExtra(MainActivity.EXTRA_FOLDER_PATH, folder.path)
        val activity = Screen.launch(intent)
        // The Files tab is the selected one (its label shows) and the browser is at that folder.
        val files = app.getString(R.string.route_browse)
        val texts = Screen.settle(activity) { folder.name in it && files in it }
        assertTrue(texts.toString(), folder.name in texts && files in texts)
    }
}
