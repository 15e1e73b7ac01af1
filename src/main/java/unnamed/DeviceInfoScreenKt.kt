/*
 * Builds a device information screen. It has a top bar with copy and share actions, a scrollable
 * row of tabs, and a lazy list of titled sections of label/value facts for the chosen tab.
 * DeviceInfoScreen owns all the state: the selected tab, a per-tab cache of sections filled from
 * the repository the first time each tab is shown, and the sensor test that is open. A tap on a
 * fact does one of two things: it copies "label: value" to the clipboard and shows a snackbar, or,
 * for facts that carry a sensor test action, it opens SensorTestSheet, which shows live readings
 * from the sensor monitor until it is dismissed. The top-level helpers at the end do clipboard
 * copying, number formatting with units and the share chooser used for the report.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Composes the whole screen, and all its state lives in plain remember calls here. Leaving the
 * composition therefore drops the tab choice, the loaded sections and any open sensor sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DeviceInfoScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val appContainer = LocalAppContainer.current
    val repository = appContainer.deviceInfoRepository
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var selectedTab by remember { mutableStateOf(DeviceTab.DEVICE) }
    // Per-tab cache of loaded sections. It is a snapshot state map, so writing an entry recomposes
    // whatever read it, such as sectionList below. A missing key means the tab has not been loaded
    // yet, and the list shows that as loading.
    val sections = remember { mutableStateMapOf<DeviceTab, List<InfoSection>>() }
    val listState = rememberLazyListState()
    // Non-null while a sensor test sheet is open. A tap on a fact with a TestSensor action sets
    // it, and the sheet's dismiss callback clears it.
    var sensorTest by remember { mutableStateOf<FactAction.TestSensor?>(null) }

    // These strings are resolved here, during composition, because the click lambdas and
    // coroutines below run outside composition, where stringResource cannot be called.
    val factCopiedMessage = stringResource(R.string.device_info_fact_copied)
    val reportCopiedMessage = stringResource(R.string.device_info_report_copied)
    val title = stringResource(R.string.device_info_title)
    val copyDescription = stringResource(R.string.device_info_copy_report)
    val shareDescription = stringResource(R.string.device_info_share_report)

    // On every tab change scroll back to the top and load the tab's sections once.
    LaunchedEffect(selectedTab) {
        // Scrolls only when the list is not already at the top, so a tab's first load does not
        // trigger a needless scroll.
        if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
            listState.scrollToItem(0)
        }
        // A tab whose sections are cached is never reloaded. A new selectedTab cancels this
        // effect. If that cuts a load short, the entry stays missing and the tab is loaded again
        // the next time it is selected.
        if (sections[selectedTab] == null) {
            sections[selectedTab] = repository.loadSections(selectedTab)
        }
    }

    // This is read during composition, so the list switches from the loading indicator to content
    // once the effect stores this tab's sections.
    val sectionList = sections[selectedTab]

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                Column(modifier = Modifier.fillMaxWidth()) {
                    TopAppBar(
                        title = { Text(text = title, style = MaterialTheme.typography.titleLarge) },
                        navigationIcon = {
                            IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            }
                        },
                        actions = {
                            IconButton(
                                onClick = {
                                    scope.launch {
                                        // Launched in the composition's scope, so building the
                                        // report and waiting on the snackbar happen outside the
                                        // click handler. Both are cancelled if the screen leaves
                                        // composition.
                                        CopyAndSnackbarJob(context, title, repository, snackbarHostState, reportCopiedMessage).run()
                                    }
                                },
                                shapes = IconButtonDefaults.shapes()
                            ) {
                                Icon(imageVector = Icons.Default.ContentCopy, contentDescription = copyDescription)
                            }
                            IconButton(
                                onClick = {
                                    scope.launch {
                                        // Builds the full report and hands it to the system share
                                        // chooser, using the screen title as subject and chooser
                                        // title.
                                        CopyAndShareJob(context, title, repository).run()
                                    }
                                },
                                shapes = IconButtonDefaults.shapes()
                            ) {
                                Icon(imageVector = Icons.Default.Share, contentDescription = shareDescription)
                            }
                        },
                        colors = topBarColors()
                    )
                    // Picking a tab only updates selectedTab. The LaunchedEffect keyed on it does
                    // the scroll reset and the loading.
                    DeviceInfoTabs(selectedTab) { selectedTab = it }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = Spacing.screenPadding,
                top = innerPadding.calculateTopPadding() + Spacing.sectionSpacing,
                end = Spacing.screenPadding,
                bottom = innerPadding.calculateBottomPadding() + Spacing.bottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.screenPadding)
        ) {
            // The list has three states: null while the tab loads, an empty list that shows no
            // content, and a list of sections.
            if (sectionList == null) {
                // loading state
                item {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        LoadingIndicator()
                    }
                }
            } else if (sectionList.isEmpty()) {
                // empty state
                item { }
            } else {
                for (section in sectionList) {
                    // Keys join the tab name and the section title; a section titled Memory on the
                    // DEVICE tab gets the key DEVICE:Memory. Section titles must be unique within
                    // a tab, because LazyColumn rejects duplicate keys.
                    item(key = "${selectedTab.name}:${section.title}") {
                        SectionGroup(section = section) { fact ->
                            when (val action = fact.action) {
                                is FactAction.TestSensor -> {
                                    // Setting this state is all that opens the sheet; the sheet
                                    // itself is composed after the Scaffold.
                                    sensorTest = action
                                }
                                null -> {
                                    // Facts without an action are copied as label and value, so
                                    // label Cores with value 8 becomes "Cores: 8". The fact label
                                    // also serves as the clip's label.
                                    copyTextToClipboard(context, fact.label, fact.label + ": " + fact.value)
                                    scope.launch {
                                        ShowFactSnackbarJob(snackbarHostState, factCopiedMessage).run()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The local copy lets the compiler smart-cast the delegated var to non-null for the call
    // below.
    val activeSensorTest = sensorTest
    if (activeSensorTest != null) {
        SensorTestSheet(
            sensorTest = activeSensorTest,
            sensorMonitor = appContainer.sensorMonitor,
            onDismiss = { sensorTest = null }
        )
    }
}

/**
 * Scrollable tab row listing every DeviceTab entry. The tab that holds focus gets a visible border
 * for focus-based navigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceInfoTabs(selectedTab: DeviceTab, onSelect: (DeviceTab) -> Unit) {
    val focusColor = MaterialTheme.colorScheme.primary
    // selectedTabIndex uses the enum ordinal. This matches the loop below, because both follow the
    // order of DeviceTab.entries.
    PrimaryScrollableTabRow(
        selectedTabIndex = selectedTab.ordinal,
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
        edgePadding = Spacing.screenPadding,
        divider = {}
    ) {
        for (tab in DeviceTab.entries) {
            // Each tab gets its own interaction source so its focus state can be observed. These
            // remember calls stay matched to their tabs because the entries list never changes
            // order or length.
            val interactionSource = remember { MutableInteractionSource() }
            val isFocused by interactionSource.collectIsFocusedAsState()
            val selected = tab == selectedTab
            Tab(
                selected = selected,
                onClick = { onSelect(tab) },
                modifier = if (isFocused) Modifier.border(3.dp, focusColor, AppShapes.tab) else Modifier,
                text = {
                    Text(
                        text = stringResource(tab.titleRes),
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge
                    )
                },
                interactionSource = interactionSource
            )
        }
    }
}

/**
 * Renders one section: its title, its facts stacked 2 dp apart, then the note card if there is
 * one. The click handler receives the fact itself, so the caller decides between copying it and
 * opening a test.
 */
@Composable
fun SectionGroup(section: InfoSection, onFactClick: (InfoFact) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sectionSpacing)) {
        Text(
            text = section.title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for ((index, fact) in section.facts.withIndex()) {
                // The index and count let groupedItemShape choose a shape from the row's position
                // within the section.
                FactRow(
                    fact = fact,
                    index = index,
                    count = section.facts.size,
                    onClick = { onFactClick(fact) }
                )
            }
        }
        section.note?.let { NoteCard(text = it) }
    }
}

/**
 * One tappable fact row, with the label above the value. A trailing arrow appears only for facts
 * that carry an action.
 */
@Composable
fun FactRow(fact: InfoFact, index: Int, count: Int, onClick: () -> Unit) {
    // Its own interaction source lets the row's focus state switch on a 3 dp primary border.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = if (isFocused) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else null,
        interactionSource = interactionSource
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.screenPadding, vertical = Spacing.itemPadding),
            horizontalArrangement = Arrangement.spacedBy(Spacing.itemPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1 gives the text column all the width left over, which keeps the arrow
            // at the far end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.lineSpacing)
            ) {
                Text(
                    text = fact.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(text = fact.value, style = MaterialTheme.typography.bodyLarge)
            }
            if (fact.action != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Note shown under a section's facts, pairing an info icon with the text.
 */
@Composable
fun NoteCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Row(
            modifier = Modifier.padding(Spacing.itemPadding),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sectionSpacing),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Bottom sheet showing a sensor's name, details, optional hint, live readings, and range and
 * resolution. The same onDismiss serves both a swipe-away dismissal and the button at the bottom.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SensorTestSheet(sensorTest: FactAction.TestSensor, sensorMonitor: SensorMonitor, onDismiss: () -> Unit) {
    // The sensor info and the readings flow are both remembered per sensor type. Recomposition
    // reuses them, and a different type queries the monitor again.
    val sensorInfo = remember(sensorTest.sensorType) { sensorMonitor.describe(sensorTest.sensorType) }
    // The reading starts as null. Like any collectAsStateWithLifecycle call, collection runs only
    // while the lifecycle is at least STARTED.
    val reading by remember(sensorTest.sensorType) { sensorMonitor.readings(sensorTest.sensorType) }
        .collectAsStateWithLifecycle(initialValue = null)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.screenPadding, end = Spacing.screenPadding, bottom = Spacing.bottomPadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.itemPadding)
        ) {
            Text(text = sensorTest.name, style = MaterialTheme.typography.titleLarge)
            // Blank details are treated as missing and are not shown.
            val details = sensorInfo?.details?.takeIf { it.isNotBlank() }
            if (details != null) {
                Text(
                    text = details,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            val hint = sensorInfo?.hint
            if (hint != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.card,
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    contentColor = MaterialTheme.colorScheme.onTertiaryContainer
                ) {
                    Text(
                        text = hint,
                        modifier = Modifier.padding(Spacing.itemPadding),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            val values = reading?.values
            // With no sensor info, the sheet reports the sensor as unavailable. With info but no
            // first reading yet, it shows a waiting indicator. Otherwise each value gets its own
            // row.
            if (sensorInfo == null) {
                Text(
                    text = stringResource(R.string.sensor_test_unavailable),
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (values == null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.itemPadding),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LoadingIndicator()
                    Text(
                        text = stringResource(R.string.sensor_test_waiting),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    for ((index, value) in values.withIndex()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = groupedItemShape(index, values.size),
                            color = MaterialTheme.colorScheme.surfaceContainer
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = Spacing.screenPadding, vertical = Spacing.itemPadding),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Values beyond the end of axisLabels fall back to a generic
                                // label; with three labels and four values, the fourth row gets
                                // the generic text.
                                Text(
                                    text = sensorInfo.axisLabels.getOrNull(index)
                                        ?: stringResource(R.string.sensor_test_value),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // Tabular figures ("tnum") give every digit the same width, so
                                // changing readings do not shift the text sideways.
                                Text(
                                    text = formatWithUnit(value, sensorInfo.unit),
                                    style = MaterialTheme.typography.titleSmall.copy(fontFeatureSettings = "tnum")
                                )
                            }
                        }
                    }
                }
            }
            // Range and resolution appear only when sensor info exists, and they are formatted
            // with the same unit as the readings.
            if (sensorInfo != null) {
                Text(
                    text = stringResource(
                        R.string.sensor_test_range_resolution,
                        formatWithUnit(sensorInfo.maximumRange, sensorInfo.unit),
                        formatWithUnit(sensorInfo.resolution, sensorInfo.unit)
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Button(
                onClick = onDismiss,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "")
            }
        }
    }
}

/**
 * Does nothing when the clipboard service is unavailable. Otherwise it sets a plain-text clip
 * tagged with the given label.
 */
internal fun copyTextToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Formats to three decimals in the default locale and appends the unit after a space when the unit
 * is not blank. For example, 1.5f with unit m/s² gives "1.500 m/s²", or "1,500 m/s²" in a locale
 * that uses a decimal comma, and a blank unit gives just "1.500".
 */
fun formatWithUnit(value: Float, unit: String): String {
    val s = String.format(Locale.getDefault(), "%.3f", value)
    if (unit.isBlank()) return s
    return "$s $unit"
}

/**
 * Wraps a plain-text send intent in a chooser titled with the subject. Any exception thrown by
 * startActivity is caught and discarded, so the caller gets no signal that sharing failed.
 */
internal fun shareTextSafely(context: Context, title: String, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    runCatching {
        context.startActivity(Intent.createChooser(intent, title))
    }
}
