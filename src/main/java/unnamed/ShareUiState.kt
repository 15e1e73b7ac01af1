package unnamed

/** UI STATE */
data class ShareUiState(
    val items: List<ShareItem> = emptyList(),
    val destination: String = "",
    val stage: ImportState = ImportState.Loading,
)
