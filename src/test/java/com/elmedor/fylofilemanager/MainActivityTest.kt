package com.elmedor.fylofilemanager

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstRunShowsOnboarding() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = Screen.settle(activity) { it.isNotEmpty() }
        assertTrue(texts.toString(), texts.contains("Fylo"))
    }
}
