package com.elmedor.fylofilemanager

import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * How a user runs the app here (the README's start command, ./start): launches MainActivity under
 * Robolectric with the intent the system properties give, prints the texts on screen and writes a
 * PNG of the window. Left out of the test run (maven/app/pom.xml), run only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("fylo.action")?.takeIf { it.isNotEmpty() }?.let { intent.action = it }
        System.getProperty("fylo.data")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        System.getProperty("fylo.extras").orEmpty().split('\u0001').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        // Robolectric's system palette is empty (every wallpaper colour is black), so the device here
        // has no usable dynamic colours: the app runs with its own accent scheme, as a user would pick.
        runBlocking(Dispatchers.IO) { (context as FyloApplication).appContainer.settingsRepository.setDynamicColor(false) }
        val activity = Screen.launch(intent)
        val waitMs = System.getProperty("fylo.wait")?.toLongOrNull() ?: 3000
        val texts = Screen.settle(activity, waitMs)
        println("---- screen text ----")
        texts.forEach { println(it) }
        val png = File(System.getProperty("fylo.png") ?: "screenshot.png").absoluteFile
        Screen.screenshot(activity, png)
        println("---- screenshot: $png ----")
    }
}
