package unnamed

import android.os.Bundle

// Saves and restores the state of the handles held by a view model
internal class SavedStateHandlesHolder(
    private val savedStateRegistry: StateRegistry,
    viewModelStoreOwner: ViewModelOwner
) : StateRegistry.StateProvider {
    companion object {
        fun createHandlesViewModel(viewModelStoreOwner: ViewModelOwner): HandlesViewModel {
            return androidx.lifecycle.x.e(viewModelStoreOwner)
        }
    }
    /**
     * Lazy, so the view model is created only on first use, in performRestore or saveState.
     */
    private val viewModelLazy = lazy { createHandlesViewModel(viewModelStoreOwner) }
    private val viewModel by viewModelLazy
    private var restored = false
    private var restoredState: Bundle? = null
    /**
     * Stores the state that was restored and not consumed yet together with the non-empty state
     * of every handle of the view model.
     */
    override fun saveState(): Bundle {
        val savedState = bundleOf(*emptyMap<String, Any?>().map { (key, value) -> key to value }.toTypedArray())
        val writer = StateWriter.of(savedState)
        // Unconsumed restored state is written first, so a handle saved under the same key
        // replaces it.
        restoredState?.let { StateWriter.putAll(writer, it) }
        viewModel.handles().forEach { (key, vm) ->
            val savedHandle = vm.b().a()
            // Handles whose saved state is empty are left out of the bundle.
            if (!StateReader.isEmpty(StateReader.of(savedHandle))) StateWriter.putState(writer, key, savedHandle)
        }
        // The next consumeRestoredState then reads the registry again and merges it with the state
        // still unconsumed.
        restored = false
        return savedState
    }
    /**
     * Returns a previously restored [Bundle] for the key or `null` if there is none. An empty
     * [Bundle] is returned when the key is present without a state.
     */
    fun consumeRestoredState(key: String): Bundle? {
        performRestore()
        val state = restoredState ?: return null
        if (!StateReader.contains(StateReader.of(state), key)) return null
        val extras = StateReader.getStateOrNull(StateReader.of(state), key)
            ?: bundleOf(*emptyMap<String, Any?>().map { (key, value) -> key to value }.toTypedArray())
                .also { StateWriter.of(it) }
        // Each key can be consumed only once. When the last key is taken, restoredState becomes
        // null.
        StateWriter.remove(StateWriter.of(state), key)
        if (StateReader.isEmpty(StateReader.of(state))) restoredState = null
        return extras
    }
    /**
     * Restores the state from the registry once, merged with the state that was not consumed yet.
     */
    private fun performRestore() {
        if (!restored) {
            val restoredState = savedStateRegistry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider")
            val restoredSavedState: Bundle = bundleOf(*emptyMap<String, Any?>().map { (key, value) -> key to value }.toTypedArray())
            val writer = StateWriter.of(restoredSavedState)

            // Unconsumed state goes in first, so registry values win for a duplicate key.
            this@SavedStateHandlesHolder.restoredState?.let { StateWriter.putAll(writer, it) }
            restoredState?.let { StateWriter.putAll(writer, it) }
            this@SavedStateHandlesHolder.restoredState = restoredSavedState
            this@SavedStateHandlesHolder.restored = true
            // Creates the view model if it does not exist yet
            viewModel
        }
    }
}
