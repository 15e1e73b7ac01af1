package unnamed

/**
 * Each nested setter captures the view model and one value when constructed. Its set() suspends
 * until the repository write returns, and any exception from that write reaches the caller.
 */
class SettingsViewModel {
    class BookmarksMenuSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        /**
         * The value is fixed at construction, so calling set() again writes the same value again.
         * To store a new value, build a new setter.
         */
        suspend fun set() {
            viewModel.repository.setBookmarksMenu(enabled)
        }
    }

    /**
     * Per-location view presets. When turned off, the open folder views are refreshed as well.
     */
    class RememberPerLocationSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setRememberPerLocation(enabled)
            // The refresh starts only after the write has returned. If the write throws, the
            // refresh is skipped. Enabling the option never triggers a refresh here.
            if (!enabled) viewModel.folderViews.refresh()
        }
    }

    class CategoriesCarouselSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setCategoriesCarousel(enabled)
        }
    }

    /**
     * Per-category routing options for the given [FileCategory].
     */
    class RoutingSetter(private val viewModel: SettingsViewModel, private val category: FileCategory, private val options: RoutingOptions) {
        /**
         * The category and options pair is passed through unchanged. This setter does no check or
         * merge on them.
         */
        suspend fun set() {
            viewModel.repository.setCategoryViewMode(category, options)
        }
    }

    class CategoryExpressiveShapesSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setCategoryExpressiveShapes(enabled)
        }
    }

    class ShapeMorphSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setShapeMorph(enabled)
        }
    }

    class CompactRowsSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setCompactRows(enabled)
        }
    }

    class ShortcutIconShapeSetter(private val viewModel: SettingsViewModel, private val shape: ShapeStyle) {
        suspend fun set() {
            viewModel.repository.setShortcutIconShape(shape)
        }
    }

    class ConfirmDeleteSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setConfirmDelete(enabled)
        }
    }
    class ShowHiddenSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setShowHidden(enabled)
        }
    }
    class DefaultViewSetter(private val viewModel: SettingsViewModel, private val defaultView: DefaultView) {
        suspend fun set() {
            viewModel.repository.setDefaultView(defaultView)
        }
    }
    class SimpleStorageRingSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setSimpleStorageRing(enabled)
        }
    }
    class DensitySetter(private val viewModel: SettingsViewModel, private val density: Density) {
        suspend fun set() {
            viewModel.repository.setDensity(density)
        }
    }
    class SpringBounceOverscrollSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setSpringBounceOverscroll(enabled)
        }
    }
    class DualPaneSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setDualPane(enabled)
        }
    }
}
