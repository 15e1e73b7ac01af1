/*
 * Runs one search pass in stages, and each stage adds new matches to the view model's content and
 * then republishes the filtered, sorted results through its state flow. Data moves from a debounce
 * to streamed name matches, description and tag matches, text and image meaning matches, and
 * finally, if asked for, document contents, text in images and image subjects. The generation
 * captured at construction is compared with viewModel.generation after each wait, and the pass
 * stops, or skips its state writes, once a newer search has started. Each merge removes duplicate
 * paths and keeps the first entry, so results from earlier stages win.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * A pass is owned by the generation it was created with, and only the state writes of that
 * generation count; searchContents controls whether the last, content-reading stage runs at all.
 */
private class RestartSearchCoroutine(
    private val generation: Long,
    private val viewModel: SearchViewModel,
    private val query: String,
    private val searchContents: Boolean,
) {
    suspend fun run() {
        val flow = viewModel.state
        // This is a 300 ms debounce: if another search raises the generation during the wait, the
        // pass returns before changing any state.
        delay(300L)
        if (generation != viewModel.generation) return

        flow.update { it.copy(
            isFilesLoading = true,
            isSearching = true,
        ) }

        // Each streamed batch is passed whole to setResults instead of being merged with content.
        // Batches that arrive after the generation has changed are still collected but ignored.
        viewModel.storage.searchFlow(viewModel.rootPath, query).collect { batch ->
            if (generation == viewModel.generation) {
                viewModel.setResults(batch)
                // sortOrder is read inside update, so the list uses whatever sort order is current
                // when the batch arrives.
                flow.update { it.copy(results = viewModel.filterResults(viewModel.content, it.sortOrder)) }
            }
        }
        // The stream may have finished after a newer search began, so the generation is checked
        // again before more storage queries run.
        if (generation != viewModel.generation) return

        val described = viewModel.storage.searchDescriptions(viewModel.storage.descriptionTerms(query))
        if (generation != viewModel.generation) return
        if (described.isNotEmpty()) {
            // distinctBy keeps the first item for each path. For example, content [a.jpg] plus
            // described [a.jpg, b.pdf] gives [a.jpg (the existing one), b.pdf].
            viewModel.setResults((viewModel.content + described).distinctBy { it.path })
            flow.update { it.copy(results = viewModel.filterResults(viewModel.content, it.sortOrder)) }
        }

        val cacheLookup = TagCache.lookup(query)

        // The tag count is published before tagMatches runs, so it shows while those matches load.
        if (cacheLookup.active) {
            flow.update { it.copy(tagCacheCount = cacheLookup.count) }
            val tagResults = viewModel.storage.tagMatches(cacheLookup)
            if (generation != viewModel.generation) return
            viewModel.setResults((viewModel.content + tagResults).distinctBy { it.path })
            flow.update { it.copy(results = viewModel.filterResults(viewModel.content, it.sortOrder)) }
        }

        if (generation != viewModel.generation) return
        // Only file loading is cleared here; the meaning and content stages below report through
        // their own flags.
        flow.update { it.copy(isFilesLoading = false) }

        // Text meaning search runs only when the feature is on and the on-device model is ready.
        val semantic = FeatureFlags.enabled() &&
            viewModel.semanticSearch.isAvailable() && viewModel.semanticSearch.modelManager.verify()
        // The status text tells apart a search over a partial index, still INDEXING, from a search
        // over a ready one.
        if (semantic) {
            flow.update { current ->
                current.copy(
                    isSemanticSearching = true,
                    semanticStatus = if (current.semanticIndex.state == IndexState.INDEXING) {
                        "Searching ${current.semanticIndex.indexedCount} indexed files while the private index grows…"
                    } else {
                        "Understanding your words on this device…"
                    },
                )
            }

            try {
                val matches = viewModel.semanticSearch.search(query)
                if (generation != viewModel.generation) return
                val semanticResults = matches.map { it.file }
                viewModel.setResults((viewModel.content + semanticResults).distinctBy { it.path })
                // semanticMatchPaths is replaced here by an ordered set of this query's paths; the
                // image stage then adds to it and does not reset it.
                flow.update { current ->
                    current.copy(
                        results = viewModel.filterResults(viewModel.content, current.sortOrder),
                        semanticMatchPaths = semanticResults.mapTo(LinkedHashSet()) { it.path },
                        semanticStatus = if (matches.isNotEmpty()) {
                            "${matches.size} meaning-based matches from ${current.semanticIndex.indexedCount} indexed files"
                        } else if (current.semanticIndex.state == IndexState.INDEXING) {
                            "Indexing is still in progress; results will improve automatically."
                        } else {
                            "No meaning-based matches yet."
                        },
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the coroutine stops it and is not
                // shown as a status message.
                throw error
            } catch (error: Throwable) {
                if (generation == viewModel.generation) {
                    // Any other failure only sets the status; results merged by earlier stages
                    // stay as they are.
                    flow.update { it.copy(semanticStatus = error.message ?: "Semantic search could not run.") }
                }
            } finally {
                // This also runs on the stale-generation return above, but the check then stops a
                // superseded pass from clearing the flag its successor set.
                if (generation == viewModel.generation) {
                    flow.update { it.copy(isSemanticSearching = false) }
                }
            }
        }

        // Image meaning search adds its matches to the ones already marked as meaning-based.
        if (viewModel.imageSemanticSearch.encoder.isLoaded() && viewModel.imageSemanticSearch.isAvailable()) {
            // Unlike the text meaning stage, this stage does not check FeatureFlags; it needs only
            // a loaded encoder and an available search.
            flow.update { it.copy(
                isSemanticSearching = true,
                semanticStatus = "Matching image meaning on this device…",
            ) }

            try {
                val imageMatches = viewModel.imageSemanticSearch.searchImages(query)
                if (generation != viewModel.generation) return
                val imageResults = imageMatches.map { it.file }
                viewModel.setResults((viewModel.content + imageResults).distinctBy { it.path })
                flow.update { current ->
                    current.copy(
                        results = viewModel.filterResults(viewModel.content, current.sortOrder),
                        semanticMatchPaths = current.semanticMatchPaths + imageResults.map { it.path },
                        semanticStatus = if (imageMatches.isNotEmpty()) {
                            "${imageMatches.size} image-meaning matches from ${current.imageIndex.indexedCount} indexed images"
                        } else if (current.imageIndex.state == IndexState.INDEXING) {
                            "Image indexing is still in progress; results will improve locally."
                        } else {
                            // When nothing matches and indexing is done, the text meaning stage's
                            // status stays visible.
                            current.semanticStatus
                        },
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (generation == viewModel.generation) {
                    flow.update { it.copy(semanticStatus = error.message ?: "Image semantic search could not run.") }
                }
            } finally {
                if (generation == viewModel.generation) {
                    flow.update { it.copy(isSemanticSearching = false) }
                }
            }
        }

        // Content reading needs both the feature flag and the caller's searchContents choice.
        if (!FeatureFlags.enabled() || !searchContents) return

        flow.update { it.copy(
            isReadingContents = true,
            contentStatus = "Reading document contents…",
            contentProgress = 0 to 0,
        ) }

        try {
            val documentMatches = viewModel.documentSearch.searchContents(viewModel.rootPath, query) { done, total ->
                showDocumentReading(generation, viewModel, done, total)
            }
            if (generation != viewModel.generation) return
            viewModel.setResults((viewModel.content + documentMatches).distinctBy { it.path })
            flow.update { it.copy(results = viewModel.filterResults(viewModel.content, it.sortOrder)) }

            // The same list of images feeds both text recognition and subject recognition below.
            val images = viewModel.storage.filesOfCategory(FileCategory.IMAGE, 400)
            if (generation != viewModel.generation) return
            // Progress restarts with the image count as its total, for example 0 to 120 for 120
            // images.
            flow.update { it.copy(contentStatus = "Reading text in images…", contentProgress = 0 to images.size) }

            val textMatches = viewModel.textRecognizer.findText(images, query) { done, total ->
                showTextReading(generation, viewModel, done, total)
            }
            if (generation != viewModel.generation) return
            viewModel.setResults((viewModel.content + textMatches).distinctBy { it.path })
            flow.update { it.copy(results = viewModel.filterResults(viewModel.content, it.sortOrder)) }
            // Results are published before the status changes, so text matches appear while
            // subject recognition starts.
            flow.update { it.copy(contentStatus = "Recognizing image subjects…", contentProgress = 0 to images.size) }

            val subjectMatches = viewModel.imageLabeler.findSubjects(images, query) { done, total ->
                showSubjectRecognition(generation, viewModel, done, total)
            }
            if (generation != viewModel.generation) return
            viewModel.setResults((viewModel.content + subjectMatches).distinctBy { it.path })
            flow.update { it.copy(results = viewModel.filterResults(viewModel.content, it.sortOrder)) }
        } finally {
            // A superseded search leaves the content progress to its successor.
            if (generation == viewModel.generation) {
                flow.update { it.copy(isReadingContents = false, contentStatus = null, contentProgress = null) }
            }
        }
    }

    /**
     * Progress callbacks check the generation on each call, so a superseded pass cannot overwrite
     * the status or progress of a newer one.
     */
    companion object {
        private fun showSubjectRecognition(generation: Long, viewModel: SearchViewModel, done: Int, total: Int) {
            if (generation == viewModel.generation) {
                viewModel.state.update { it.copy(contentStatus = "Recognizing image subjects…", contentProgress = done to total) }
            }
        }

        private fun showTextReading(generation: Long, viewModel: SearchViewModel, done: Int, total: Int) {
            if (generation == viewModel.generation) {
                viewModel.state.update { it.copy(contentStatus = "Reading text in images…", contentProgress = done to total) }
            }
        }

        private fun showDocumentReading(generation: Long, viewModel: SearchViewModel, done: Int, total: Int) {
            if (generation == viewModel.generation) {
                viewModel.state.update { it.copy(contentStatus = "Reading document contents…", contentProgress = done to total) }
            }
        }
    }
}
