/*
 * Exercises the settings layer under Robolectric by composing screens in a bare activity, driving
 * setter objects built around view models, and reading stored values back, along with the app
 * lock, folder lock, rating prompt, language and performance overlay stores. Composable checks go
 * through show, which provides the application's container through LocalAppContainer, and then
 * Screen.settle, which returns the rendered texts once a predicate over them holds. Setter checks
 * write through a view model and then poll with readBack, because the write finishes on the main
 * looper and not on the test thread. The home sections test reads its starting order from the
 * store instead of assuming a default.
 */
package unnamed

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Read on each access rather than cached, so every test uses the application that Robolectric
     * builds for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication
    private val container get() = app.component

    /**
     * Returns the activity so that Screen.settle and tap can inspect its compose hierarchy. The
     * content sees the same container the test reads from, so what a screen writes is visible to
     * the repositories used here.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalAppContainer provides container) { content() } }
        return activity
    }

    /**
     * Waits for the store to hold what a setter wrote. The setter's coroutine and the store's edit
     * run on the main looper, so it is let run while waiting.
     */
    private fun <T> readBack(expected: T, read: (FyloSettings) -> T): T {
        // Polls for at most five seconds, about 250 rounds of 20 ms. On timeout it returns the
        // last value it read, so the caller's assertEquals reports what was actually stored
        // instead of the test hanging.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            // Without idling, the pending edit would never run while this thread sleeps, and every
            // read would return the old value.
            shadowOf(Looper.getMainLooper()).idle()
            // first() takes the store's current snapshot rather than waiting for a change, so the
            // surrounding loop does the waiting.
            val value = runBlocking { read(container.settingsRepository.settingsFlow.first()) }
            if (value == expected || System.currentTimeMillis() > end) return value
            Thread.sleep(20)
        }
    }

    @Test
    fun settingsScreenShowsTheSettingsAndTheirSetterIsReadBack() {
        // The seven callbacks are no-ops; only the rendered texts are checked.
        val activity = show { SettingsScreen({}, {}, {}, {}, {}, {}, {}) }
        // Settles once "Theme" is on screen, then checks the whole group in that snapshot. The
        // texts are passed as the failure message so a failure shows what was rendered.
        val texts = Screen.settle(activity) { it.contains("Theme") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Appearance", "Theme", "Dynamic colour")))

        // A view model built on the same repository the container holds, so the setter's write
        // lands in the store that readBack polls.
        val vm = SettingsViewModel(container.settingsRepository, container.folderViews)
        // Setters are callable objects wrapping the view model; invoking one starts the write, and
        // readBack then waits for it to land.
        ThemeSetter(vm)(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, readBack(ThemeMode.DARK) { it.themeMode })
        DynamicColorSetter(vm)(false)
        assertEquals(false, readBack(false) { it.dynamicColor })
    }

    @Test
    fun homeSectionsAreHiddenAndMovedThroughTheirSetters() {
        val vm = SettingsViewModel(container.settingsRepository, container.folderViews)
        // The starting order is read rather than assumed, so the test holds for any default list
        // with at least two sections.
        val before = runBlocking { container.settingsRepository.settingsFlow.first().homeSections }
        val first = before.first()
        // false hides the section; readBack waits until it no longer appears in homeSections.
        HomeSectionToggler(vm)(first, false)
        assertFalse(readBack(false) { first in it.homeSections })
        val second = before[1]
        // Asks for the second section to be placed at position 1 of the current list.
        HomeSectionMover(vm)(second, 1)
        val moved = readBack(before.indexOf(second)) { it.homeSections.indexOf(second) }
        // With the first section hidden, the second is now at index 0 and moves to index 1.
        assertEquals(before.indexOf(second), moved)
    }

    @Test
    fun recyclePurgeDaysStayWithinAYear() {
        val vm = SettingsViewModel(container.settingsRepository, container.folderViews)
        // 1000 is above the limit, so the value must be stored as 365, not rejected and not kept
        // as given.
        RecyclePurgeDaysSetter(vm)(1000)
        assertEquals(365, readBack(365) { it.recyclePurgeDays })
    }

    @Test
    fun appLockGateLocksTheAppUntilThePinIsEntered() {
        val repository = container.appLockRepository
        // Sets a four-digit PIN before the gate is composed, so the gate's first render already
        // finds a lock configured.
        assertTrue(runBlocking { repository.setOwnSecret(LockMethod.PIN, "2468") }.isSuccess)
        // The inner Text stands for the app's content, which must stay off screen while locked.
        val activity = show { AppLockGate { Text("Inside the app") } }
        var texts = Screen.settle(activity) { it.contains("Fylo is locked") }
        assertTrue(texts.toString(), texts.contains("Enter your PIN"))
        assertFalse(texts.contains("Inside the app"))

        // Unlocking goes through the repository rather than the keypad. The second settle waits
        // for the already composed gate to recompose with the content shown.
        assertTrue(runBlocking { repository.verify("2468") })
        texts = Screen.settle(activity) { it.contains("Inside the app") }
        assertTrue(texts.toString(), texts.contains("Inside the app"))
    }

    @Test
    fun wrongSecretsLockOutAndTheSecretOutlivesTheRepository() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // A repository built directly on the application, separate from the container's instance,
        // so that a second one can show the secret persists.
        val repository = AppLockRepository(context)
        // Too short for a PIN, and a pattern needs at least four dots.
        assertTrue(repository.setOwnSecret(LockMethod.PIN, "12").isFailure)
        // joinDots turns dot indices into the stored pattern form. Three dots are refused and four
        // are accepted.
        assertTrue(repository.setOwnSecret(LockMethod.PATTERN, AppLockRepository.joinDots(listOf(0, 1, 2))).isFailure)
        assertTrue(repository.setOwnSecret(LockMethod.PATTERN, AppLockRepository.joinDots(listOf(0, 4, 8, 5))).isSuccess)

        // A second instance reading the same storage must report the pattern method the first one
        // set.
        val reopened = AppLockRepository(context)
        assertEquals(LockMethod.PATTERN, reopened.state.value.method)
        // Four wrong attempts in a row; the zero remaining time that follows shows they do not yet
        // lock anything out.
        repeat(4) { assertFalse(reopened.verify("0-1-2-3")) }
        assertEquals(0L, reopened.remainingLockoutMillis)
        assertFalse(reopened.verify("0-1-2-3"))
        // The fifth wrong attempt starts a 15 s lockout, during which even the right pattern fails.
        assertTrue(reopened.remainingLockoutMillis in 1..15_000)
        // The correct pattern, 0-4-8-5, still fails because the lockout is running.
        assertFalse(reopened.verify("0-4-8-5"))

        // disable clears the secret, so the state reports no lock configured.
        reopened.disable()
        assertFalse(reopened.state.value.configured)
    }

    @Test
    fun lockedPathsAreKeptAndReleased() = runBlocking {
        val locks = LockRepository(RuntimeEnvironment.getApplication())
        // Locks two paths and releases one, so only the first should remain locked.
        locks.lock(listOf("/storage/emulated/0/Private", "/storage/emulated/0/Notes"))
        locks.unlock("/storage/emulated/0/Notes")
        // lockedPaths emits asynchronously, so first with a predicate waits for the set holding
        // only the remaining path. withTimeout fails the test after five seconds instead of
        // letting it hang.
        val paths = withTimeout(5_000) { locks.lockedPaths.first { it == setOf("/storage/emulated/0/Private") } }
        assertEquals(setOf("/storage/emulated/0/Private"), paths)
        // verifyPassword must accept only the exact string that was set.
        locks.setPassword("hunter2")
        assertTrue(locks.verifyPassword("hunter2"))
        assertFalse(locks.verifyPassword("hunter3"))
    }

    @Test
    fun lockPasswordIsStoredSaltedAndAnOlderHashStillVerifies() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val locks = LockRepository(context)
        // The preference key that holds the password hash; the test reads it and overwrites it
        // directly through lockDataStore.
        val key = stringPreferencesKey("lock_password_hash")
        // An unsalted SHA-256 hex digest of a fixed prefix joined to the password. This is the
        // older stored form, which verifyPassword must still accept.
        val older = MessageDigest.getInstance("SHA-256").digest("fylo::hunter2".toByteArray()).joinToString("") { "%02x".format(it) }
        locks.setPassword("hunter2")
        val first = context.lockDataStore.data.first()[key]
        locks.setPassword("hunter2")
        // Each setting draws a new salt, so the same password is stored differently each time.
        assertNotEquals(first, context.lockDataStore.data.first()[key])
        // The salted form must differ from the older unsalted one.
        assertNotEquals(older, first)
        assertTrue(locks.verifyPassword("hunter2"))
        // Writes the older hash over the salted one. The same password must still verify, and a
        // different one must not.
        context.lockDataStore.edit { it[key] = older }
        assertTrue(locks.verifyPassword("hunter2"))
        assertFalse(locks.verifyPassword("hunter3"))
    }

    @Test
    fun ratePromptIsScheduledOnceAndSnoozed() = runBlocking {
        val review = ReviewRepository(RuntimeEnvironment.getApplication())
        // The first call fixes a time, and a second call must return that same time rather than
        // schedule a new one.
        val first = review.nextPromptAt()
        assertEquals(first, review.nextPromptAt())
        // snooze moves the next prompt later without marking the prompt done; only markDone does
        // that.
        review.snooze()
        assertTrue(review.nextPromptAt() > first)
        assertFalse(review.isDone())
        review.markDone()
        assertTrue(review.isDone())
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
    fun developerToolsListTheDiagnosticsAndRebuildTheSearchIndex() {
        // Robolectric has no shared storage volume until one is added.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        // onBack is a no-op because only the screen's content is checked.
        val activity = show { DeveloperToolsScreen(onBack = {}) }
        // Waits for the OAuth row, then checks the other headings in the same snapshot.
        val texts = Screen.settle(activity) { it.contains("Drive native OAuth") }
        assertTrue(
            texts.toString(),
            texts.containsAll(listOf("Developer tools", "All files access", "Detected storage roots", "Drive native OAuth", "Needs Cloud configuration")),
        )
        // The tap runs the rebuild, and settle waits for the confirmation text that follows it.
        tap(activity, "Rebuild search index")
        val after = Screen.settle(activity) { it.contains("Search index rebuilt") }
        assertTrue(after.toString(), after.contains("Search index rebuilt"))
    }

    @Test
    fun performanceOverlaySwitchIsKeptAndTheGateShowsTheOverlay() {
        // The view model is built from the container's parts, with a no-op lambda in third place.
        val vm = LabsViewModel(
            container.labsSettings, container.storage, {}, container.semanticSearch, container.imageSemanticSearch, container.transferManager,
        )
        // Turns the overlay on and picks a profile, both of which must survive into a fresh store.
        PerformanceOverlaySetter(vm)(true)
        PerformanceProfileSetter(vm)(LabsPerformanceProfile.BATTERY_SAVER)
        // A fresh store reads both back from its preferences.
        val reread = SettingsHolder(app).currentSettings()
        assertTrue(reread.performanceOverlay)
        assertEquals(LabsPerformanceProfile.BATTERY_SAVER, reread.performanceProfile)

        // The gate gets 3 unprocessed tasks, which the overlay prints after the heap figure.
        val activity = show { PerformanceOverlayGate(unprocessedTasks = 3) }
        // The heap figure varies from run to run, so the match is made on the trailing "3 tasks".
        val texts = Screen.settle(activity) { it.contains("0 MB heap · 3 tasks") || it.any { t -> t.endsWith("3 tasks") } }
        assertTrue(texts.toString(), texts.any { it.endsWith(" MB heap · 3 tasks") })
        // Turning the switch off must remove the overlay from the gate that is already composed.
        PerformanceOverlaySetter(vm)(false)
        val hidden = Screen.settle(activity) { texts -> texts.none { it.endsWith("3 tasks") } }
        assertTrue(hidden.toString(), hidden.none { it.endsWith("3 tasks") })
    }

    @Test
    fun pickedLanguageIsKeptAndAppliedToEachActivityContext() {
        // apply stores French, current reads it back, and wrap builds a context whose
        // configuration lists French as its first locale.
        LanguageManager.apply(app, LanguageOption.FRENCH)
        assertEquals(LanguageOption.FRENCH, LanguageManager.current(app))
        assertEquals("fr", BaseContextWrapper.wrap(app).resources.configuration.locales[0].language)
        // The system default leaves the context as it is.
        LanguageManager.apply(app, LanguageOption.SYSTEM)
        // An identity check: with SYSTEM, wrap returns the very same context object.
        assertTrue(BaseContextWrapper.wrap(app) === app)
    }

    /** Taps the nearest clickable holding the text [label]. */
    private fun tap(activity: ComponentActivity, label: String) {
        // Collects every compose root below a view, descending through view groups, because the
        // decor view holds the composition beneath ordinary views.
        fun roots(view: android.view.View): List<androidx.compose.ui.platform.ViewRootForTest> = when (view) {
            is androidx.compose.ui.platform.ViewRootForTest -> listOf(view)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // A depth-first search for the first node whose joined text equals label exactly; partial
        // matches do not count.
        fun findText(node: androidx.compose.ui.semantics.SemanticsNode): androidx.compose.ui.semantics.SemanticsNode? {
            if (node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString { it.text } == label) return node
            return node.children.firstNotNullOfOrNull(::findText)
        }
        // Searches the unmerged tree of the first compose root, so that text nodes are found even
        // when a clickable parent merges its children.
        var node = findText(roots(activity.window.decorView).first().semanticsOwner.unmergedRootSemanticsNode)
        // Climbs from the text to the nearest ancestor with a click action, since the text node
        // itself may not be clickable.
        while (node != null && !node.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick)) node = node.parent
        // Fails with the label in the message when no clickable ancestor exists. Otherwise it
        // invokes the click handler directly, without dispatching a touch.
        checkNotNull(node) { "No '$label' to tap" }.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun aboutAndHelpScreensShowTheirContent() {
        // Each screen gets its own activity. settle waits for one identifying text and then checks
        // the rest.
        val about = show { AboutScreen(onBack = {}) }
        val aboutTexts = Screen.settle(about) { it.contains("Fylo File Manager") }
        assertTrue(aboutTexts.toString(), aboutTexts.containsAll(listOf("About", "Fylo File Manager", "Updates")))

        val help = show { HelpScreen(onBack = {}) }
        val helpTexts = Screen.settle(help) { it.contains("Storage & providers") }
        assertTrue(helpTexts.toString(), helpTexts.containsAll(listOf("Help", "Storage & providers")))
    }
}
