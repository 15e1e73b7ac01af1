package unnamed

/** The AI Lab ("Experimental features") switches; every AI switch is off until the user turns it on. */
data class SettingsData(
    val indexingEnabled: Boolean = false,
    val searchMode: SearchMode = SearchMode.NAME,
    val semanticSearchEnabled: Boolean = false,
    val semanticIndexing: Boolean = false,
    val semanticBackground: Boolean = false,
    val imageSearchEnabled: Boolean = false,
    val imageIndexing: Boolean = false,
    val imageThumbnails: Boolean = false,
    val performanceOverlay: Boolean = false,
    val preferHighRefreshRate: Boolean = false,
    val advancedCaching: Boolean = false,
    val preloadOnLaunch: Boolean = false,
    val localAiSearchByDefault: Boolean = false,
    val performanceProfile: LabsPerformanceProfile = LabsPerformanceProfile.BALANCED,
)
