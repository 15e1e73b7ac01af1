package unnamed

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    /** The home tools picker's rule: at most 12 tools on the card; a full card refuses more. */
    @Test
    fun homeToolsCardHoldsTwelveToolsAndRefusesAThirteenth() = runBlocking {
        val repository = SettingsRepository(RuntimeEnvironment.getApplication())
        suspend fun card() = repository.settingsFlow.first().homeToolsCardTools

        // Emptying the card on purpose keeps it empty instead of bringing the defaults back.
        card().forEach { repository.toggleHomeToolsCardTool(it) }
        assertEquals(emptyList<String>(), card())

        val tools = Tool.entries.map { it.name }
        tools.take(12).forEach { assertTrue(it, repository.toggleHomeToolsCardTool(it)) }
        assertFalse(repository.toggleHomeToolsCardTool(tools[12]))
        assertEquals(tools.take(12), card())

        // Taking one off frees the slot for the refused tool.
        assertTrue(repository.toggleHomeToolsCardTool(tools[0]))
        assertTrue(repository.toggleHomeToolsCardTool(tools[12]))
        assertEquals(tools.subList(1, 13), card())
    }
}
