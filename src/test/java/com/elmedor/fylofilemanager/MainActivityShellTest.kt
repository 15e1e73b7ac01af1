package com.elmedor.fylofilemanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The shell after onboarding; a class of its own, so the settings store starts fresh. */
@RunWith(RobolectricTestRunner::class)
class MainActivityShellTest {
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication

    @Test
    fun afterOnboardingTheShellShowsItsFourTabs() {
        runBlocking(Dispatchers.IO) { app.appContainer.settingsRepository.setOnboardingComplete(true) }
        val activity = Screen.launch()
        val tabs = listOf(R.string.route_home, R.string.route_browse, R.string.route_search, R.string.route_tools)
            .map { app.getString(it) }
        val texts = Screen.settle(activity) { shown -> tabs.all { tab -> shown.any { it == tab || it == "[$tab]" } } }
        tabs.forEach { tab -> assertTrue("$tab in $texts", texts.any { it == tab || it == "[$tab]" }) }
    }
}
