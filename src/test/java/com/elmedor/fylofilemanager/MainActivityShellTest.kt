package com.elmedor.fylofilemanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import unnamed.LanguageManager
import unnamed.LanguageOption
import unnamed.LockMethod
import unnamed.TagColor

/** The shell after onboarding; a class of its own, so the settings store starts fresh. */
@RunWith(RobolectricTestRunner::class)
class MainActivityShellTest {
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication

    /**
     * A running shell leaves Compose's snapshot notices queued on the main looper; run them before
     * the looper is reset, or the next test's screens never recompose.
     */
    @org.junit.After
    fun drainMainLooper() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()

    @Test
    fun afterOnboardingTheShellShowsItsFourTabs() {
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
        val activity = Screen.launch()
        val tabs = listOf(R.string.route_home, R.string.route_browse, R.string.route_search, R.string.route_tools)
            .map { app.getString(it) }
        val texts = Screen.settle(activity) { shown -> tabs.all { tab -> shown.any { it == tab || it == "[$tab]" } } }
        tabs.forEach { tab -> assertTrue("$tab in $texts", texts.any { it == tab || it == "[$tab]" }) }
    }

    /** Job: Home's settings button opens Settings, and Settings opens its sub-screens. */
    @Test
    @Config(qualifiers = "w400dp-h6000dp")
    fun homeSettingsButtonOpensSettingsAndItsSubScreens() {
        val activity = launchShell()
        Screen.click(activity, "Settings")
        var texts = Screen.settle(activity) { it.contains("Developer tools") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Appearance", "Theme", "Original", "App lock", "Help")))
        Screen.tap(activity, "About")
        texts = Screen.settle(activity) { it.contains("Fylo File Manager") }
        assertTrue(texts.toString(), texts.contains("Fylo File Manager"))
        // Developer tools reads the manifest's version.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.tap(activity, "Developer tools")
        texts = Screen.settle(activity) { it.contains("Fylo version") }
        assertEquals(texts.toString(), "1.0", texts[texts.indexOf("Fylo version") + 1])
    }

    /** Job: picking a language in Settings recreates the activity, so it shows in that language. */
    @Test
    @Config(qualifiers = "w400dp-h6000dp")
    fun pickingALanguageRecreatesTheActivity() {
        val activity = launchShell()
        Screen.click(activity, "Settings")
        Screen.settle(activity) { it.contains("Language") }
        Screen.tap(activity, "Language")
        Screen.settle(activity, 1_000)
        Screen.tap(activity, "Français")
        Screen.settle(activity, 5_000) { activity.isDestroyed }
        assertTrue(activity.isDestroyed)
        assertEquals(LanguageOption.FRENCH, LanguageManager.current(app))
    }

    /** Job: with a PIN set, leaving the app and coming back asks for the PIN again. */
    @Test
    fun appLockAsksAgainAfterTheAppWasLeft() {
        val lock = app.appContainer.appLockRepository
        assertTrue(runBlocking { lock.setOwnSecret(LockMethod.PIN, "2468") }.isSuccess)
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(runBlocking { lock.verify("2468") })
        assertTrue(Screen.settle(controller.get(), 30_000) { it.contains("[Settings]") }.contains("[Settings]"))
        controller.pause().stop()
        controller.restart().start().resume()
        val texts = Screen.settle(controller.get()) { it.contains("Enter your PIN") }
        assertTrue(texts.toString(), texts.contains("Enter your PIN") && !texts.contains("[Settings]"))
    }

    /** Job: the Tools tab's Tags tile lists the tags, and a tag lists its files. */
    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun tagsTileListsTheTagsAndTheirFiles() {
        val tags = app.appContainer.tagRepository
        runBlocking(Dispatchers.IO) {
            // What the tag picker's new-tag field and Apply do for the Files tab's selection.
            val work = tags.createTag("Work", TagColor.BLUE)!!
            tags.setTags(listOf("/sdcard/report.txt"), setOf(work.id), emptySet())
        }
        val activity = launchShell()
        Screen.click(activity, "Tools")
        Screen.settle(activity) { it.contains("Tags") }
        Screen.tap(activity, "Tags")
        Screen.settle(activity) { it.contains("Work") }
        Screen.tap(activity, "Work")
        val texts = Screen.settle(activity) { it.contains("report.txt") }
        assertTrue(texts.toString(), texts.contains("report.txt"))
    }

    /** Job: the Tools tab's Text editor tile opens the text file picked in the editor, which saves an edit to it. */
    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun textEditorTileOpensThePickedFileAndSavesAnEdit() {
        val file = java.io.File(android.os.Environment.getExternalStorageDirectory(), "notes.txt")
        file.parentFile!!.mkdirs()
        file.writeText("first draft")
        val activity = launchShell()
        Screen.click(activity, "Tools")
        Screen.tap(activity, "Text editor")
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        // A cancelled pick leaves the Tools tab as it was.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_CANCELED, null)
        assertTrue(Screen.settle(activity, 1_000).contains("Text editor"))
        Screen.tap(activity, "Text editor")
        val document = android.provider.DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:notes.txt")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(document))
        Screen.settle(activity) { it.contains("first draft") }
        Screen.click(activity, "Edit")
        Screen.settle(activity, 1_000)
        val field = Screen.nodes().first { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.SetText) }
        field.config[androidx.compose.ui.semantics.SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString("second draft"))
        Screen.click(activity, "Save")
        Screen.settle(activity) { file.readText() == "second draft" }
        assertEquals("second draft", file.readText())
    }

    /** MainActivity after onboarding, on the Home tab; a first start can take a while on a busy machine. */
    private fun launchShell(): MainActivity {
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
        val activity = Screen.launch()
        Screen.settle(activity, 30_000) { it.contains("[Settings]") }
        return activity
    }
}
