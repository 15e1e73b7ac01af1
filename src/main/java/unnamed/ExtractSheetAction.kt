/*
 * Stores whether the folder should be opened after extraction.
 */
package unnamed

suspend fun extractSheetAction(appContainer: AppContainer, openFolder: Boolean) {
    appContainer.preferences.setExtractOpenFolder(openFolder)
}
