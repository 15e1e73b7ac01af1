/*
 * Builds the settings screen as one lazy list of titled sections whose rows read the view model's
 * state and call its setters. Each section builds its rows as plain composable lambdas. The
 * section helper gives each row a shape from its index and the section's row count, so a row's
 * look can depend on its place in the group. No row keeps local state, so each control shows what
 * the repository reports back. The language sheet is the one overlay: a flag opens it, and it
 * closes before the activity is recreated.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt

/**
 * The settings screen: every stored setting of [FyloSettings], grouped by what it changes. Each
 * control writes through the view model's setters and shows the value read back from the
 * repository, so a change appears once the store has it. Sub-screens are opened through the
 * callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenIconPacks: () -> Unit,
    onOpenHomeTools: () -> Unit,
    onOpenAppLock: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenDeveloperTools: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The container supplies the settings repository and folder views that the view model is built
    // from.
    val container = LocalAppContainer.current
    // The lambda runs only when no SettingsViewModel is stored for this owner yet, so
    // recompositions reuse the same instance.
    val vm = viewModel { SettingsViewModel(container.settingsRepository, container.folderViews) }
    // Collected with the lifecycle, so updates pause while the screen isn't started; every row
    // below rereads settings on each change.
    val settings by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // remember keeps the flag across recomposition but not across a configuration change, so a
    // rotation closes the language sheet.
    var showLanguages by remember { mutableStateOf(false) }
    // Folders and unknown files have no viewer to choose.
    val routedCategories = FileCategory.entries.filter { it != FileCategory.FOLDER && it != FileCategory.OTHER }

    // The Scaffold's padding goes into the list's contentPadding, added to the notebook insets,
    // rather than wrapping the list, so rows can scroll beneath the top bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = SettingsScreenComposables.settingsTitle,
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            SettingsScreenComposables.backLabel()
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = NotebookSpacing.gutter,
                top = padding.calculateTopPadding() + NotebookSpacing.topInset,
                end = NotebookSpacing.gutter,
                bottom = padding.calculateBottomPadding() + NotebookSpacing.bottomInset,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Indexes 0 to 17 must stay consecutive and follow the row order; a gap or repeat
            // gives a row the shape meant for another place. The accent row looks up the stored
            // palette by name, so a name with no AccentPalette constant leaves no chip selected.
            section("Appearance") { shape ->
                listOf<@Composable () -> Unit>(
                    { ChoiceRow("Theme", ThemeMode.entries, settings.themeMode, shape(0), ThemeSetter(vm)) },
                    { SwitchRow("Dynamic colour", settings.dynamicColor, shape(1), DynamicColorSetter(vm)) },
                    { ChoiceRow("Accent", AccentPalette.entries, AccentPalette.entries.firstOrNull { it.name == settings.accentPalette.name }, shape(2), vm::setAccent) },
                    { SwitchRow("Monochrome", settings.monochrome, shape(3), MonochromeSetter(vm)) },
                    { ChoiceRow("Density", Density.entries, settings.density, shape(4), DensitySetter(vm)) },
                    { ChoiceRow("Motion", MotionMode.entries, settings.motionMode, shape(5), MotionSetter(vm)) },
                    { SliderRow("Spring energy", settings.springEnergy, 0..100, shape(6), vm::setSpringEnergy) },
                    { SwitchRow("List stagger", settings.listStagger, shape(7), ListStaggerSetter(vm)) },
                    { SwitchRow("Shape morph", settings.shapeMorph, shape(8), ShapeMorphSetter(vm)) },
                    { SwitchRow("Spring bounce overscroll", settings.springBounceOverscroll, shape(9), SpringBounceOverscrollSetter(vm)) },
                    { LinkRow("Icon pack", settings.iconPack.displayName, shape(10), onOpenIconPacks) },
                    { ChoiceRow("Folder icons", FolderIconStyle.entries, settings.folderIconStyle, shape(11), FolderIconSetter(vm)) },
                    { SliderRow("Icon scale", settings.iconScale, 70..150, shape(12), IconScaleSetter(vm)) },
                    { ChoiceRow("Storage card shape", ShapeStyle.entries, settings.storageCardShape, shape(13), StorageCardShapeSetter(vm)) },
                    { ChoiceRow("Shortcut icon shape", ShapeStyle.entries, settings.shortcutIconShape, shape(14), ShortcutIconShapeSetter(vm)) },
                    { ChoiceRow("Button shape", ShapeStyle.entries, settings.fabShape, shape(15), FabShapeSetter(vm)) },
                    { SwitchRow("Floating navigation bar", settings.floatingNavBar, shape(16), FloatingNavBarSetter(vm)) },
                    { LinkRow("Language", LanguageManager.current(context).displayName, shape(17)) { showLanguages = true } },
                )
            }
            // Both sort rows write the whole defaultSort, copied with one field changed, so
            // picking a direction keeps the current field and the reverse.
            section("Browsing") { shape ->
                listOf<@Composable () -> Unit>(
                    { ChoiceRow("Default view", DefaultView.entries, settings.defaultView, shape(0), DefaultViewSetter(vm)) },
                    { ChoiceRow("Sort by", SortField.entries, settings.defaultSort.field, shape(1)) { vm.setDefaultSort(settings.defaultSort.copy(field = it)) } },
                    { ChoiceRow("Sort direction", SortDirection.entries, settings.defaultSort.direction, shape(2)) { vm.setDefaultSort(settings.defaultSort.copy(direction = it)) } },
                    { SwitchRow("Folders first", settings.foldersFirst, shape(3), FoldersFirstSetter(vm)) },
                    { SwitchRow("Show hidden files", settings.showHidden, shape(4), ShowHiddenSetter(vm)) },
                    { SwitchRow("Remember view per folder", settings.rememberPerLocation, shape(5), RememberPerLocationSetter(vm)) },
                    { SwitchRow("Compact rows", settings.compactRows, shape(6), CompactRowsSetter(vm)) },
                    { SwitchRow("Confirm before deleting", settings.confirmDelete, shape(7), ConfirmDeleteSetter(vm)) },
                    { SwitchRow("Dual pane", settings.dualPane, shape(8), DualPaneSetter(vm)) },
                    { SwitchRow("Bookmarks menu", settings.bookmarksMenu, shape(9), BookmarksMenuSetter(vm)) },
                )
            }
            // One row per HomeSection constant comes first, in declaration order, and the switches
            // after them continue the index from HomeSection.entries.size. With, say, 5 sections,
            // Tabs on home gets index 5 and the tools link gets 11. The tools link shows how many
            // tools are on the card, not their names.
            section("Home") { shape ->
                HomeSection.entries.mapIndexed { index, section ->
                    @Composable {
                        // A section counts as shown when settings.homeSections contains it; the
                        // toggle and move handlers receive the section itself, not its index.
                        HomeSectionRow(
                            section,
                            settings.homeSections.contains(section),
                            shape(index),
                            HomeSectionToggler(vm),
                            HomeSectionMover(vm),
                        )
                    }
                } + listOf<@Composable () -> Unit>(
                    { SwitchRow("Tabs on home", settings.tabsOnHome, shape(HomeSection.entries.size), TabsOnHomeSetter(vm)) },
                    { SwitchRow("Categories carousel", settings.categoriesCarousel, shape(HomeSection.entries.size + 1), CategoriesCarouselSetter(vm)) },
                    { SwitchRow("Expressive category shapes", settings.categoryExpressiveShapes, shape(HomeSection.entries.size + 2), CategoryExpressiveShapesSetter(vm)) },
                    { SwitchRow("Simple storage ring", settings.simpleStorageRing, shape(HomeSection.entries.size + 3), SimpleStorageRingSetter(vm)) },
                    { SwitchRow("Tools card", settings.homeToolsCard, shape(HomeSection.entries.size + 4), HomeToolsCardSetter(vm)) },
                    { ChoiceRow("Tools order", HomeToolsOrder.entries, settings.homeToolsOrder, shape(HomeSection.entries.size + 5), HomeToolsOrderSetter(vm)) },
                    { LinkRow("Tools on the card", settings.homeToolsCardTools.size.toString(), shape(HomeSection.entries.size + 6), onOpenHomeTools) },
                )
            }
            // One chooser per routed category, labelled with its constant name lowercased and only
            // the first letter raised. Unlike ChoiceRow's chips, underscores stay. The extra rows
            // continue the index from routedCategories.size.
            section("Opening files") { shape ->
                routedCategories.mapIndexed { index, category ->
                    @Composable {
                        // A category missing from viewerRouting passes null, so none of its option
                        // chips is selected.
                        ChoiceRow(
                            category.name.lowercase().replaceFirstChar { it.uppercase() },
                            RoutingOptions.entries,
                            settings.viewerRouting[category],
                            shape(index),
                        ) { vm.setCategoryMode(category, it) }
                    }
                } + listOf<@Composable () -> Unit>(
                    { LinkRow("Reset to built-in viewers", "", shape(routedCategories.size), RoutingResetter(vm)) },
                    { SwitchRow("Wrap text", settings.textWrap, shape(routedCategories.size + 1), vm::setTextWrap) },
                    { SwitchRow("Resume videos", settings.videoResume, shape(routedCategories.size + 2), vm::setVideoResume) },
                    { SwitchRow("Hide PDF bars on scroll", settings.hidePdfBarsOnScroll, shape(routedCategories.size + 3), vm::setHidePdfBars) },
                    { SwitchRow("Mini player", settings.miniPlayer, shape(routedCategories.size + 4), MiniPlayerSetter(vm)) },
                    { ChoiceRow("APK installer", ApkInstaller.entries, settings.apkInstaller, shape(routedCategories.size + 5), vm::setApkInstaller) },
                )
            }
            // Both rows are shown whatever recycleEnabled holds, so the day slider can be moved
            // while the bin is off.
            section("Recycle bin") { shape ->
                listOf<@Composable () -> Unit>(
                    { SwitchRow("Move deleted files to the recycle bin", settings.recycleEnabled, shape(0), vm::setRecycleEnabled) },
                    { SliderRow("Empty after (days)", settings.recyclePurgeDays, 0..365, shape(1), RecyclePurgeDaysSetter(vm)) },
                )
            }
            // Only the first two rows hold values. The other four are links with an empty value
            // that call the screen's callbacks.
            section("System") { shape ->
                listOf<@Composable () -> Unit>(
                    { SwitchRow("Haptic feedback", settings.haptics, shape(0), HapticsSetter(vm)) },
                    { SwitchRow("USB notifications", settings.usbNotifications, shape(1), UsbNotificationsSetter(vm)) },
                    { LinkRow("App lock", "", shape(2), onOpenAppLock) },
                    { LinkRow("Help", "", shape(3), onOpenHelp) },
                    { LinkRow("About", "", shape(4), onOpenAbout) },
                    { LinkRow("Developer tools", "", shape(5), onOpenDeveloperTools) },
                )
            }
        }
    }
    // Composed after the Scaffold, outside the list, and only while showLanguages is true.
    if (showLanguages) {
        // Selecting clears the flag first, then applies the language and recreates the activity
        // found from the context. If no activity is found, the language is applied without a
        // recreate.
        LanguageSheet(
            selected = LanguageManager.current(context),
            onSelect = { option ->
                showLanguages = false
                LanguageManager.apply(context, option)
                // The activity is recreated so its resources reload in the new language.
                context.findActivity()?.recreate()
            },
            onDismiss = { showLanguages = false },
        )
    }
}

/** One titled group of rows; each row gets its grouped shape from its place in the group. */
private fun LazyListScope.section(
    title: String,
    rows: (shape: (Int) -> Shape) -> List<@Composable () -> Unit>,
) {
    // Item keys must be unique across the whole list, so two sections must not share a title.
    item(key = "title_$title") {
        Text(
            title,
            Modifier.padding(start = NotebookSpacing.smallSpacing(), top = NotebookSpacing.medium, bottom = NotebookSpacing.small),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // count starts at zero and is set once the rows are built. The shape lambda reads it when a
    // row composes, after this function has returned, so each row sees the final size.
    var count = 0
    // The rows call shape inside their composable lambdas. Calling it while the list is being
    // built would read count as 0.
    val built = rows { index -> groupedItemShape(index, count) }
    count = built.size
    // Row keys join the title and the index, for example Browsing_3 for Folders first, so a row's
    // key changes if rows are inserted or moved before it.
    built.forEachIndexed { index, row -> item(key = "${title}_$index") { row() } }
}

@Composable
private fun RowSurface(shape: Shape, content: @Composable () -> Unit) {
    // Switch, choice, slider and home rows share this container; link rows build their own
    // clickable Surface instead.
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small)) { content() }
    }
}

/**
 * The row itself isn't clickable: only the switch toggles, and it hands the new value straight to
 * onChange.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, shape: Shape, onChange: (Boolean) -> Unit) {
    RowSurface(shape) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }
}

/**
 * FlowRow wraps the chips onto more lines when they don't fit the width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T : Enum<T>> ChoiceRow(title: String, options: List<T>, selected: T?, shape: Shape, onSelect: (T) -> Unit) {
    RowSurface(shape) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
            // Each chip's label turns the constant name into words, so a name like SIZE_DESC reads
            // as Size desc. A null selection leaves every chip unselected, and tapping the
            // selected chip calls onSelect again with the same value.
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(option.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) },
                )
            }
        }
    }
}

/**
 * The slider is continuous. Every drag step rounds to the nearest integer and calls onChange, so
 * 42.6 sends 43. The thumb follows only as the stored value comes back through value.
 */
@Composable
private fun SliderRow(title: String, value: Int, range: IntRange, shape: Shape, onChange: (Int) -> Unit) {
    RowSurface(shape) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // Shows the integer passed in, not the slider's raw float.
            Text(value.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        }
        // The IntRange bounds become the float range; for Icon scale that is 70f to 150f.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
        )
    }
}

/**
 * The whole row is the click target. An empty value leaves the right side blank, as in the System
 * links.
 */
@Composable
private fun LinkRow(title: String, value: String, shape: Shape, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(
            Modifier.padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** A home section: shown or hidden, and moved up or down the home screen. */
@Composable
private fun HomeSectionRow(
    section: HomeSection,
    shown: Boolean,
    shape: Shape,
    onToggle: (HomeSection, Boolean) -> Unit,
    onMove: (HomeSection, Int) -> Unit,
) {
    RowSurface(shape) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                section.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Up sends -1 and down sends +1 to onMove; keeping the section within bounds is left
            // to the handler.
            IconButton(onClick = { onMove(section, -1) }) { SettingsScreenComposables.actionIcon() }
            IconButton(onClick = { onMove(section, 1) }) { SettingsScreenComposables.trailingIcon() }
            // The switch reports the new shown state for this one section.
            Switch(checked = shown, onCheckedChange = { onToggle(section, it) })
        }
    }
}
