package com.elmedor.fylofilemanager

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads what an activity's Compose content shows, as a user would: its texts, and a picture. */
object Screen {
    /**
     * Starts MainActivity as the launcher (or [intent]) would. Robolectric has no shared storage
     * volume until one is added, and the storage-access check reads the first one.
     */
    fun launch(intent: android.content.Intent? = null): MainActivity {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), app.packageName)
        val controller = if (intent == null) org.robolectric.Robolectric.buildActivity(MainActivity::class.java)
        else org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent)
        return controller.setup().also { Screen.controller = it }.get()
    }

    /** The controller of the activity [launch] started last, to take it through its lifecycle. */
    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    /** Closes that activity, so that no frame of its animations is left waiting when the next test starts. */
    fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Lets frames, coroutines and background loads run until [done] holds or [timeoutMs] passes. */
    fun settle(activity: Activity, timeoutMs: Long = 10_000, done: (List<String>) -> Boolean = { false }): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        var texts = texts(activity)
        while (System.currentTimeMillis() < end && !done(texts)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            texts = texts(activity)
        }
        return texts
    }

    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        // Robolectric draws no frames, and Compose lays out pending content when it draws: lay it out here.
        composeRoots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        composeRoots(activity.window.decorView).forEach { visit(it.semanticsOwner.unmergedRootSemanticsNode, out) }
        return out
    }

    /** Shows [content] in a bare activity with the app's container, as the shell hosts a screen. */
    fun show(content: @androidx.compose.runtime.Composable () -> Unit): androidx.activity.ComponentActivity {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), app.packageName)
        val activity = org.robolectric.Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        val container = (app as FyloApplication).appContainer
        activity.setContent {
            androidx.compose.runtime.CompositionLocalProvider(unnamed.LocalAppContainer provides container) {
                androidx.compose.material3.MaterialTheme { content() }
            }
        }
        return activity
    }

    /** Shows the app's navigation graph with [settings] in a bare activity; returns it with its controller. */
    fun navHost(settings: unnamed.FyloSettings = unnamed.FyloSettings()): Pair<androidx.activity.ComponentActivity, androidx.navigation.NavHostController> {
        var nav: androidx.navigation.NavHostController? = null
        val activity = show {
            val controller = androidx.navigation.compose.rememberNavController().also { nav = it }
            unnamed.FyloNavHost(controller, settings, androidx.compose.ui.Modifier, null, {}, null, {}, null, {}, null, {})
        }
        settle(activity, 2_000) { nav != null }
        return activity to nav!!
    }

    /** The HTML that the first WebView on screen loaded last, or null. */
    fun webViewHtml(activity: Activity): String? {
        fun find(view: View): android.webkit.WebView? = when (view) {
            is android.webkit.WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }

    /** Clicks the control around the first node whose content description is [description]. */
    fun click(activity: Activity, description: String) {
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true) node
            else node.children.firstNotNullOfOrNull(::find)
        var node = composeRoots(activity.window.decorView).firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The Compose nodes of every window: the activity's, and those of its sheets and dialogs. */
    fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return views.filterIsInstance<View>().flatMap(::composeRoots)
            .flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.label(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    /** Waits for a node of any window whose text or content description is [label]; returns the nearest one with [action]. */
    private fun <T> find(activity: Activity, label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): T {
        settle(activity) { nodes().any { it.label() == label } || scrollDown() }
        var node = nodes().lastOrNull { it.label() == label }
        while (node != null && !node.config.contains(action)) node = node.parent
        return checkNotNull(node) { "No '$label' in ${nodes().mapNotNull { it.label() }}" }.config[action]
    }

    /** Scrolls the last list that can go further down, as a user looking for an item would; false. */
    private fun scrollDown(): Boolean {
        nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { it.value() < it.maxValue() } == true }
            ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f)
        return false
    }

    /** Taps the control showing [label] (a text or a content description), in any window. */
    fun tap(activity: Activity, label: String) {
        find(activity, label, SemanticsActions.OnClick).action!!.invoke()
    }

    /** Types [text] into the field labelled [label]. */
    fun type(activity: Activity, label: String, text: String) {
        find(activity, label, SemanticsActions.SetText).action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
    }

    private fun visit(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach { visit(it, out) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // PixelCopy renders the window as the screen shows it, layers included.
        var copied = false
        android.view.PixelCopy.request(activity.window, bitmap, { copied = it == android.view.PixelCopy.SUCCESS },
            android.os.Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        if (!copied) view.draw(android.graphics.Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
