/*
 * Rebuilds the index by calling the engine's build-or-refresh entry with true.
 */
package unnamed

suspend fun rebuildIndexAction(engine: SemanticSearchEngine) {
    engine.buildOrRefreshIndexEntry(true)
}
