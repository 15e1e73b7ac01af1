/*
 * Renders a speed-test screen: a gauge, download and upload cards, a start/stop button, latency
 * and jitter rows, and optional connection and error panels. SpeedTestScreen holds a single
 * MutableState<SpeedTestState> and the currently launched Job, and passes both down through
 * speedTestCard and populateTestSections to the section composables. The sections read that state
 * but never write it. Only onStartStopClick writes it: on start it resets the state and launches
 * engine.runSpeedTest, and each state the engine reports replaces the whole value, which triggers
 * recomposition. On stop it cancels the stored Job and marks the state DONE.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedTestScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = remember { SpeedTestEngine() }
    // The connection info is read once when the screen first composes, because remember keeps this
    // state across recompositions; it is read again only when a new test starts.
    val uiState = remember { mutableStateOf(SpeedTestState(connection = engine.readNetworkInfo(context))) }
    // Holds the coroutine launched by the last Start so that a later Stop can cancel it; it stays
    // null until the first run.
    val activeJob = remember { mutableStateOf<Job?>(null) }

    // The when in gaugeContent lists five phases with no else branch, so "running" here means
    // PINGING, DOWNLOADING or UPLOADING. This value is captured per composition, and the button
    // label and click handler both depend on it.
    val isRunning = getUiState(uiState).phase != SpeedTestPhase.IDLE && getUiState(uiState).phase != SpeedTestPhase.DONE
    val downloadColor = MaterialTheme.colorScheme.primary
    val uploadColor = MaterialTheme.colorScheme.tertiary

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Speed test") },
                    navigationIcon = { backButtonContent(onBack) },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { paddingValues ->
        speedTestCard(uploadColor, downloadColor, isRunning, context, scope, engine, uiState, activeJob, paddingValues)
    }
}

/**
 * Reading .value inside a composable registers a snapshot read, which is what makes the callers
 * recompose when the engine publishes a new state.
 */
fun getUiState(state: MutableState<SpeedTestState>): SpeedTestState = state.value

fun setUiState(state: MutableState<SpeedTestState>, value: SpeedTestState) { state.value = value }

fun getActiveJob(state: MutableState<Job?>): Job? = state.value

fun setActiveJob(state: MutableState<Job?>, value: Job?) { state.value = value }

@Composable
fun ThroughputCard(
    label: String,
    icon: ImageVector,
    mbps: Double?,
    accent: Color,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // While its phase is active, the card fades to a 16% alpha tint of the accent; otherwise it
    // returns to the neutral surface variant over 320 ms.
    val containerColor by animateColorAsState(
        targetValue = if (active) accent.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(320),
        label = "throughputContainer",
    )
    Surface(
        modifier = modifier,
        shape = AppShapes.card,
        color = containerColor,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.large, vertical = Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = accent)
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Text(
                text = SpeedTestEngine.formatSpeed(mbps),
                color = if (mbps == null) MaterialTheme.colorScheme.onSurfaceVariant else accent,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Mbps",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

fun populateTestSections(
    uploadColor: Color,
    downloadColor: Color,
    isRunning: Boolean,
    uiState: MutableState<SpeedTestState>,
    context: Context,
    scope: CoroutineScope,
    engine: SpeedTestEngine,
    activeJob: MutableState<Job?>,
    listScope: LazyListScope,
) {
    // Stable string keys let LazyColumn keep each item's identity, and its animation state, as the
    // optional items below come and go.
    listScope.item(key = "gauge") { gaugeContent(uploadColor, downloadColor, isRunning, uiState, this) }
    listScope.item(key = "throughput") { throughputSection(downloadColor, uploadColor, uiState, this) }
    listScope.item(key = "action") { actionSection(isRunning, context, scope, engine, uiState, activeJob, this) }
    listScope.item(key = "results") { resultsSection(uiState, this) }
    val connection = getUiState(uiState).connection
    // The connection and error items exist only while their fields are non-null; a fresh
    // SpeedTestState built on Start can therefore drop the error item.
    if (connection != null) {
        listScope.item(key = "connection") { connectionSection(connection, this) }
    }
    val error = getUiState(uiState).error
    if (error != null) {
        listScope.item(key = "error") { errorSection(error, this) }
    }
    // This keyed item emits no content but still takes part in the list's spacing.
    listScope.item(key = "note") { }
}

fun onStartStopClick(
    isRunning: Boolean,
    engine: SpeedTestEngine,
    context: Context,
    scope: CoroutineScope,
    activeJob: MutableState<Job?>,
    uiState: MutableState<SpeedTestState>,
) {
    // isRunning comes from the composition that built the button, so a click acts on the phase
    // that was shown, not on any state written later.
    if (isRunning) {
        getActiveJob(activeJob)?.cancel()
        // copy keeps the download, upload, ping and jitter results reached so far and zeroes only
        // liveMbps; liveMbps is what the gauge shows while downloading or uploading.
        setUiState(uiState, getUiState(uiState).copy(phase = SpeedTestPhase.DONE, liveMbps = 0.0))
    } else {
        // Starting builds a brand-new state rather than a copy, which clears earlier results and
        // errors and re-reads the network info before the engine runs.
        setUiState(uiState, SpeedTestState(connection = engine.readNetworkInfo(context)))
        // The engine's callback overwrites the whole state each time it is called. The coroutine
        // runs in rememberCoroutineScope, so it is cancelled if this screen leaves composition.
        setActiveJob(activeJob, scope.launch { engine.runSpeedTest(context) { s -> setUiState(uiState, s) } })
    }
}

@Composable
fun gaugeContent(
    uploadColor: Color,
    downloadColor: Color,
    isRunning: Boolean,
    uiState: MutableState<SpeedTestState>,
    scope: LazyItemScope,
) {
    SpeedGauge(
        mbps = when (getUiState(uiState).phase) {
            SpeedTestPhase.DOWNLOADING -> getUiState(uiState).liveMbps
            SpeedTestPhase.UPLOADING -> getUiState(uiState).liveMbps
            // After a run the gauge shows upload, falling back to download and then to 0. For
            // example, if a run is stopped mid-download with downloadMbps 48.0 and no upload
            // result, the gauge shows 48.0.
            SpeedTestPhase.DONE -> getUiState(uiState).uploadMbps ?: getUiState(uiState).downloadMbps ?: 0.0
            else -> 0.0
        },
        label = when (getUiState(uiState).phase) {
            SpeedTestPhase.PINGING -> "Measuring latency\u2026"
            SpeedTestPhase.DOWNLOADING -> "Download"
            SpeedTestPhase.UPLOADING -> "Upload"
            // DONE is used both for a finished run and for a stopped run, and the label tells them
            // apart only by whether an error message is present.
            SpeedTestPhase.DONE -> if (getUiState(uiState).error != null) "Stopped" else "Done"
            SpeedTestPhase.IDLE -> "Ready"
        },
        accent = if (getUiState(uiState).phase == SpeedTestPhase.UPLOADING) uploadColor else downloadColor,
        fraction = getUiState(uiState).phaseFraction,
        active = isRunning,
    )
}

@Composable
fun throughputSection(
    downloadColor: Color,
    uploadColor: Color,
    uiState: MutableState<SpeedTestState>,
    scope: LazyItemScope,
) {
    // Both cards get weight(1f), so they split the row's width equally after the gutter.
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gutter)) {
        ThroughputCard(
            label = "Download",
            icon = Icons.Filled.ArrowDownward,
            mbps = getUiState(uiState).downloadMbps,
            accent = downloadColor,
            active = getUiState(uiState).phase == SpeedTestPhase.DOWNLOADING,
            modifier = Modifier.weight(1f),
        )
        ThroughputCard(
            label = "Upload",
            icon = Icons.Filled.ArrowUpward,
            mbps = getUiState(uiState).uploadMbps,
            accent = uploadColor,
            active = getUiState(uiState).phase == SpeedTestPhase.UPLOADING,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun connectionSection(
    connection: ConnectionInfo,
    scope: LazyItemScope,
) {
    val rows = buildList {
        add("Connection" to connection.type)
        add("Metered" to if (connection.metered) "Yes" else "No")
        if (connection.vpn) add("VPN" to "Active")
        // toInt truncates rather than rounds, so a reported 48.9 is shown as "48 Mbps".
        connection.downlinkMbps?.let { add("Reported downlink" to "${it.toInt()} Mbps") }
        connection.uplinkMbps?.let { add("Reported uplink" to "${it.toInt()} Mbps") }
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "Connection",
            modifier = Modifier.padding(bottom = Spacing.small),
            style = MaterialTheme.typography.titleSmall,
        )
        // Each row's shape comes from its index and the total row count, so the shapes are
        // computed from the filtered list and not from a fixed count.
        rows.forEachIndexed { index, (label, value) -> MetricRow(label, value, groupedItemShape(index, rows.size)) }
        Text(
            "Reported link speeds come from Android and describe the radio, not what a transfer actually achieves.",
            modifier = Modifier.padding(top = Spacing.small),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun errorSection(
    error: String,
    scope: LazyItemScope,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Text(
            error,
            modifier = Modifier.padding(Spacing.large),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun resultsSection(
    uiState: MutableState<SpeedTestState>,
    scope: LazyItemScope,
) {
    val rows = listOf(
        "Latency" to (getUiState(uiState).pingMs?.let { "${SpeedTestEngine.formatSpeed(it)} ms" } ?: "\u2014"),
        "Jitter" to (getUiState(uiState).jitterMs?.let { "${SpeedTestEngine.formatSpeed(it)} ms" } ?: "\u2014"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        rows.forEachIndexed { index, (label, value) -> MetricRow(label, value, groupedItemShape(index, rows.size)) }
    }
}

@Composable
fun MetricRow(
    label: String,
    value: String,
    shape: Shape,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.large, vertical = Spacing.medium),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(value, style = MaterialTheme.typography.titleSmall)
        }
    }
}

@Composable
fun speedTestCard(
    uploadColor: Color,
    downloadColor: Color,
    isRunning: Boolean,
    context: Context,
    scope: CoroutineScope,
    engine: SpeedTestEngine,
    uiState: MutableState<SpeedTestState>,
    activeJob: MutableState<Job?>,
    paddingValues: PaddingValues,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = Spacing.large,
            top = paddingValues.calculateTopPadding() + Spacing.gutter,
            end = Spacing.large,
            bottom = paddingValues.calculateBottomPadding() + Spacing.bottomInset,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        populateTestSections(uploadColor, downloadColor, isRunning, uiState, context, scope, engine, activeJob, this)
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun actionSection(
    isRunning: Boolean,
    context: Context,
    scope: CoroutineScope,
    engine: SpeedTestEngine,
    uiState: MutableState<SpeedTestState>,
    activeJob: MutableState<Job?>,
    scopeItem: LazyItemScope,
) {
    Button(
        onClick = { onStartStopClick(isRunning, engine, context, scope, activeJob, uiState) },
        shapes = ButtonDefaults.shapes(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Icon(if (isRunning) Icons.Filled.Stop else Icons.Filled.PlayArrow, null)
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(if (isRunning) "Stop" else "Start speed test")
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun backButtonContent(onBack: () -> Unit) {
    IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
}

@Composable
fun SpeedGauge(
    mbps: Double,
    label: String,
    accent: Color,
    fraction: Float,
    active: Boolean,
) {
    // Logarithmic scale: 0 to 1000 Mbps spans the whole arc
    val needle by animateFloatAsState(
        targetValue = if (mbps <= 0.0) 0f else (log10(mbps + 1.0) / log10(1001.0)).coerceIn(0.0, 1.0).toFloat(),
        animationSpec = spring(dampingRatio = 1f, stiffness = 200f),
        label = "speedNeedle",
    )
    val accentColor by animateColorAsState(targetValue = accent, animationSpec = tween(320), label = "speedAccent")
    // The phase progress is smoothed over 240 ms so that a coarse fraction from the engine still
    // moves the inner arc gradually.
    val phase by animateFloatAsState(targetValue = fraction, animationSpec = tween(240), label = "speedPhase")
    val trackColor = MaterialTheme.colorScheme.outlineVariant
    val secondaryColor = MaterialTheme.colorScheme.onSurfaceVariant

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Every size on the gauge scales with the canvas width. In a 300×225 box the
                    // stroke is 22.5 and a tick is about 13.95 long.
                    val strokeWidth = size.width * 0.075f
                    val tickLength = 0.62f * strokeWidth
                    val halfStroke = strokeWidth / 2f
                    // The inset leaves room for half the round-capped stroke plus a tick outside
                    // the track, so neither is clipped at the canvas edge.
                    val inset = halfStroke + tickLength
                    // A 240° arc from 150° to 390° rises a full radius above its centre but drops
                    // only radius·sin 30° = 0.5·radius below it, so its height is 1.5·radius. In
                    // the 300×225 example the inset is about 25.2, the width limit is 124.8 and
                    // the height limit is 116.4, so the radius is 116.4. The floor of 1 keeps it
                    // positive on tiny layouts.
                    val radius = min(
                        (size.width - inset * 2f) / 2f,
                        (size.height - inset * 2f) / 1.5f,
                    ).coerceAtLeast(1f)
                    val arcCenter = Offset(size.width / 2f, inset + radius)
                    val arcTopLeft = Offset(arcCenter.x - radius, arcCenter.y - radius)
                    val arcSize = Size(radius * 2f, radius * 2f)
                    // Compose measures angles clockwise from 3 o'clock, so the track starts at
                    // lower left and ends at lower right, leaving the gap at the bottom.
                    drawArc(
                        color = trackColor,
                        startAngle = 150f,
                        sweepAngle = 240f,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                    // Four tick marks spread evenly over the arc, just outside the track
                    for (i in 0 until 4) {
                        // i / 3f gives 0, 1/3, 2/3 and 1, so the ticks land at 150°, 230°, 310°
                        // and 390°: both ends of the track and its thirds. cos and sin use the
                        // same y-down convention as drawArc, so the ticks line up with the arc.
                        val angle = ((i / 3f * 240f + 150f) * PI / 180.0).toFloat()
                        val direction = Offset(cos(angle), sin(angle))
                        val tickBase = radius + halfStroke
                        // The tick starts a quarter of its length beyond the track's outer edge,
                        // leaving a small gap between the tick and the stroke.
                        val tickStart = arcCenter + direction * (0.25f * tickLength + tickBase)
                        val tickEnd = arcCenter + direction * (tickBase + tickLength)
                        drawLine(
                            color = secondaryColor.copy(alpha = 0.45f),
                            start = tickStart,
                            end = tickEnd,
                            strokeWidth = strokeWidth * 0.16f,
                            cap = StrokeCap.Round,
                        )
                    }
                    // Skipping zero avoids drawing a round-capped dot at the start when there is
                    // no speed.
                    if (needle > 0f) {
                        drawArc(
                            color = accentColor,
                            startAngle = 150f,
                            sweepAngle = max(needle * 240f, 0.05f * strokeWidth),
                            useCenter = false,
                            topLeft = arcTopLeft,
                            size = arcSize,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                        )
                    }
                    // Inner arc showing the progress of the running phase
                    if (active && phase > 0f) {
                        // The inner arc sits a little more than one stroke width inside the main
                        // track. It is skipped when the canvas is so small that this radius would
                        // be zero or negative.
                        val innerRadius = radius - 1.15f * strokeWidth
                        if (innerRadius > 0f) {
                            val phaseColor = accentColor.copy(alpha = 0.35f)
                            // A phase fraction of 1 fills the same 240° as the main track.
                            val phaseSweep = phase * 240f
                            drawArc(
                                color = phaseColor,
                                startAngle = 150f,
                                sweepAngle = phaseSweep,
                                useCenter = false,
                                topLeft = Offset(arcCenter.x - innerRadius, arcCenter.y - innerRadius),
                                size = Size(innerRadius * 2f, innerRadius * 2f),
                                style = Stroke(width = strokeWidth * 0.18f, cap = StrokeCap.Round),
                            )
                        }
                    }
                }
                // The box aligns content to the bottom centre, so this column fills the lower 78%
                // and its centre sits below the box's middle. In the 225-high example the text
                // centre is near y = 137, close to the arc centre at about y = 141.
                Column(
                    modifier = Modifier.fillMaxHeight(0.78f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = SpeedTestEngine.formatSpeed(if (mbps > 0.0) mbps else null),
                        color = accentColor,
                        style = MaterialTheme.typography.displayMedium,
                    )
                    Text(
                        text = "Mbps",
                        color = secondaryColor,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            Text(
                text = label,
                modifier = Modifier.padding(top = Spacing.small),
                color = secondaryColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}
