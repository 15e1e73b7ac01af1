package unnamed

import androidx.lifecycle.u

/**
 * Holds [u] instances keyed by string.
 */
class ViewModelRegistry : ClosableViewModel() {
    /**
     * The registered instances, keyed by name.
     */
    public val viewModels: MutableMap<String, u> = mutableMapOf()
}
