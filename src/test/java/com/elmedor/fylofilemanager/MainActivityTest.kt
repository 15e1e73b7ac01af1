/*
 * Robolectric tests of MainActivity as the app ships it: a first launch lands on the onboarding
 * screen, the manifest sends shared images and the sign-in redirect to the expected activities,
 * and MainActivity.targetFor turns a launch intent into a route string or null. Each test reads
 * strings and the package manager through the running FyloApplication, and the onboarding test
 * reads the screen through the Screen helpers.
 */
package com.elmedor.fylofilemanager

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.RouteNameResolver

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the running test rather
     * than one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication

    @Test
    fun firstRunShowsOnboarding() {
        val activity = Screen.launch()
        val welcome = app.getString(R.string.onboarding_welcome_start)
        // Waits until the welcome string shows or settle's default ten-second limit passes; the
        // collected texts then serve as the failure message.
        val texts = Screen.settle(activity) { welcome in it }
        assertTrue(texts.toString(), welcome in texts)
        assertTrue(texts.toString(), app.getString(R.string.onboarding_skip) in texts)
    }

    @Test
    fun theManifestHandsSharedFilesToTheShareSheet() {
        val send = Intent(Intent.ACTION_SEND).setType("image/png").setPackage(app.packageName)
        // setPackage limits the query to this app, so the list names only its own handlers, and
        // exactly one is expected.
        val handlers = app.packageManager.queryIntentActivities(send, 0).map { it.activityInfo.name }
        assertEquals(listOf("com.elmedor.fylofilemanager.feature.share.ShareReceiverActivity"), handlers)
        // The Dropbox sign-in's redirect comes back to the main activity.
        val redirect = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(app.getString(R.string.dropbox_redirect_uri)))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // The redirect intent carries CATEGORY_BROWSABLE, so only an intent filter that declares
        // that category as well as the redirect URI's scheme can match it.
        assertEquals(listOf(MainActivity::class.java.name), app.packageManager.queryIntentActivities(redirect, 0).map { it.activityInfo.name })
    }

    @Test
    fun intentsBecomeTheRouteToOpen() {
        val openFolder = Intent(MainActivity.ACTION_OPEN_FOLDER).putExtra(MainActivity.EXTRA_FOLDER_PATH, "/sdcard/Download")
        assertEquals(RouteNameResolver.browse("/sdcard/Download"), MainActivity.targetFor(openFolder))
        val shortcut = Intent(MainActivity.ACTION_SHORTCUT, Uri.parse("fylo://shortcut/recent"))
        // A known shortcut path maps to a plain route name, while an unknown shortcut and a bare
        // launcher intent both give null, meaning there is no route to open.
        assertEquals("recents", MainActivity.targetFor(shortcut))
        assertNull(MainActivity.targetFor(Intent(MainActivity.ACTION_SHORTCUT, Uri.parse("fylo://shortcut/unknown"))))
        assertNull(MainActivity.targetFor(Intent(Intent.ACTION_MAIN)))
    }
}
