/*
 * Lets the user pick two documents through the system file picker, reads each one on the IO
 * dispatcher into a named list of lines, and shows them side by side as a line diff.
 * readFileContent turns unreadable, oversized, binary-looking or overlong input into an exception
 * whose localized message the screen shows as error text. FileCompareScreen keeps the two picked
 * files, the last diff result and a computing flag as remembered state. A LaunchedEffect keyed on
 * both files recomputes the diff on the Default dispatcher whenever either file changes. DiffRow
 * and DiffCell draw each DiffCalculator.DiffLine as two aligned, color-coded halves inside a
 * LazyColumn.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CompareArrows
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Bir yanın dosya seçicisi; seçili dosya varsa vurgulu renkte gösterilir. */
@Composable
private fun SidePicker(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The container color is the only visual sign that a side already holds a file; the label also
    // switches from the pick prompt to the file name.
    val color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
    Surface(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = ShapeDefaults.Medium,
        color = color
    ) {
        Box(Modifier.padding(horizontal = Dimens.pickerPadding), contentAlignment = Alignment.Center) {
            // MiddleEllipsis cuts long names in the middle, so both the start and the extension of
            // a file name stay visible on the single line.
            Text(
                text = label,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Bir `content://` URI'yi okur, satır satır [FileContent]'e çevirir.
 * İkili veya fazla büyük dosyalar için anlaşılır mesajla istisna fırlatır.
 */
/** A picked file for the comparison: its display name and its lines. */
private class FileContent(val name: String, val lines: List<String>)

/**
 * Runs blocking I/O and is called only from the picker callback inside
 * withContext(Dispatchers.IO). Every rejection is thrown as an exception carrying a localized
 * message, and the screen shows that message as its error text.
 */
private fun readFileContent(context: android.content.Context, uri: Uri): FileContent {
    // Dosya adını bulmaya çalış
    var name: String? = null
    /**
     * The cursor is closed by use; if the query returns null or an empty cursor, name stays null.
     */
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) name = c.getString(0) }
    /**
     * Falls back to the URI's last path segment and then to "?", so the message arguments and the
     * picker label always get a non-null name.
     */
    val fileName = name ?: uri.lastPathSegment ?: "?"

    /**
     * A null stream from the resolver becomes an IllegalStateException instead of a null
     * dereference further down.
     */
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException(context.getString(R.string.compare_read_failed, fileName))
    val bytes = stream.use { s ->
        val out = java.io.ByteArrayOutputStream()
        // Reads in 64 KiB chunks and keeps a running total, so oversized input is rejected during
        // reading without pulling the whole stream into memory first.
        val buf = ByteArray(64 * 1024)
        var total = 0
        while (true) {
            val n = s.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
            // 4 MB'tan büyük dosyalar okunmaz
            if (total > 4 * 1024 * 1024) {
                // The check runs after each chunk is written, so a file of exactly 4,194,304 bytes
                // passes and one more byte fails. use still closes the stream when this throws.
                throw IllegalArgumentException(context.getString(R.string.compare_file_too_large, fileName))
            }
        }
        out.toByteArray()
    }
    // Basit ikili dosya tespiti: ilk 8 KB'ta NUL varsa ikilik say, compare etme
    // (UTF-16 BOM'u ile başlayan dosyalar hariç)
    val probe = bytes.copyOf(minOf(bytes.size, 8192))
    /**
     * Checks for a UTF-16 byte-order mark, FF FE or FE FF. UTF-16 text such as FF FE 41 00 holds
     * NUL bytes by nature and must not be flagged as binary.
     */
    val bom = probe.size >= 2 && ((probe[0] == 0xFF.toByte() && probe[1] == 0xFE.toByte()) ||
            (probe[0] == 0xFE.toByte() && probe[1] == 0xFF.toByte()))
    /**
     * Only the first 8192 bytes are scanned, so a NUL byte that appears later in the file does not
     * trigger this rejection.
     */
    if (!bom && probe.any { it == 0.toByte() }) {
        throw IllegalArgumentException(context.getString(R.string.compare_binary_file, fileName))
    }
    /**
     * The line limit is applied after decoding and splitting, so a small file can still be
     * rejected if it holds more than 20,000 lines: 20,000 passes, 20,001 fails.
     */
    val lines = DiffCalculator.splitLines(EncodingCodec.decode(bytes).text)
    if (lines.size > 20_000) {
        throw IllegalArgumentException(context.getString(R.string.compare_file_too_large, fileName))
    }
    return FileContent(fileName, lines)
}

/**
 * İki dosyayı karşılaştırıp değişiklikleri gösterir. Diff arka planda
 * hesaplanır; sonuç sanal kaydırmalı listeyle gösterilir.
 * - onlyChanges açıkken aynı kalan satırlar gizlenir.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun FileCompareScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The context is captured during composition and passed to readFileContent for the resolver
    // and the message strings.
    val ctx = LocalContext.current

    // Holds the message of the last failed read; a successful read clears it. If the exception has
    // no message, the value is null and nothing is shown.
    var error by remember { mutableStateOf<String?>(null) }
    var first by remember { mutableStateOf<FileContent?>(null) }
    var second by remember { mutableStateOf<FileContent?>(null) }
    // Null while either file is missing and while a diff is being recomputed; the when block below
    // uses this to choose the empty state.
    var result by remember { mutableStateOf<DiffCalculator.DiffResult?>(null) }
    var computing by remember { mutableStateOf(false) }
    var onlyChanges by remember { mutableStateOf(false) }
    // Seçilen dosyanın hangi yana yazılacağı (true: birinci dosya, false: ikinci)
    var choosingFirst by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Seçilen dosyayı okuyup choosingFirst'e göre ilgili yana yazar
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The side is copied before the coroutine starts, so a later tap that changes
        // choosingFirst cannot redirect a read that is still running to the other slot.
        val side = choosingFirst
        scope.launch {
            // runCatching catches every failure from readFileContent and from the resolver,
            // including the size, binary and line-count rejections, and routes it to error instead
            // of crashing.
            runCatching { withContext(Dispatchers.IO) { readFileContent(ctx, uri) } }
                .onSuccess {
                    error = null
                    if (side) first = it else second = it
                }
                .onFailure { ex: Throwable -> error = ex.message }
        }
    }

    fun launchFilePicker(value: Boolean) {
        choosingFirst = value
        picker.launch(arrayOf("*/*"))
    }

    // İkisi de seçilince diff'i hesapla. Ağır iş arka planda yapılır.
    LaunchedEffect(first, second) {
        // The keys are copied to locals so that the null checks and the compare call see one
        // consistent pair of files.
        val left = first
        val right = second
        // Clearing the result first keeps a diff of the previous pair from being shown. A new key
        // cancels the running effect, so only the newest pair's result is stored.
        result = null
        if (left == null || right == null) return@LaunchedEffect
        computing = true
        // The comparison runs on the Default dispatcher to keep the main thread free. For two
        // one-line files "a" and "b", it yields whatever DiffLine list DiffCalculator.compare
        // returns.
        result = withContext(Dispatchers.Default) {
            DiffCalculator.compare(left.lines, right.lines)
        }
        computing = false
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The swap action is enabled once at least one side holds a file. Swapping changes
                // both LaunchedEffect keys, so the diff is recomputed in the other direction.
                TopAppBar(
                    title = { Text(stringResource(R.string.compare_title)) },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                val tmp = first
                                first = second
                                second = tmp
                            },
                            shapes = IconButtonDefaults.shapes(),
                            enabled = first != null || second != null
                        ) {
                            Icon(Icons.Filled.SwapHoriz, contentDescription = null)
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(top = paddingValues.calculateTopPadding())) {
            // Both pickers take weight 1f, so they split the row width equally whatever the length
            // of their labels.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadding, vertical = Dimens.smallPadding),
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)
            ) {
                SidePicker(
                    label = first?.name ?: stringResource(R.string.compare_pick_first),
                    selected = first != null,
                    modifier = Modifier.weight(1f),
                    onClick = { launchFilePicker(true) }
                )
                SidePicker(
                    label = second?.name ?: stringResource(R.string.compare_pick_second),
                    selected = second != null,
                    modifier = Modifier.weight(1f),
                    onClick = { launchFilePicker(false) }
                )
            }
            // The error text sits above the diff area and stays until the next successful read
            // replaces it.
            error?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = Dimens.screenPadding, vertical = Dimens.smallPadding),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            val diff = result
            // The order of the branches matters: computing is tested first, because result is also
            // null during a computation and would otherwise show the empty state instead of the
            // loading indicator.
            when {
                computing -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        ContainedLoadingIndicator()
                    }
                }
                diff == null -> {
                    EmptyState(
                        stringResource(R.string.compare_empty_title),
                        stringResource(R.string.compare_empty_message),
                        Modifier.fillMaxSize(),
                        Icons.AutoMirrored.Filled.CompareArrows
                    )
                }
                else -> {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadding, vertical = Dimens.smallPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The counts come from the full diff result, so they stay the same when
                        // the only-changes filter hides SAME lines.
                        val summary = if (diff.identical) {
                            stringResource(R.string.compare_identical)
                        } else {
                            stringResource(R.string.compare_summary, diff.changed, diff.added, diff.removed)
                        }
                        Text(
                            text = summary,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            text = stringResource(R.string.compare_only_changes),
                            modifier = Modifier.padding(end = Dimens.itemSpacing),
                            style = MaterialTheme.typography.labelMedium
                        )
                        Switch(checked = onlyChanges, onCheckedChange = { onlyChanges = it })
                    }
                    // Shown only when DiffCalculator marks its result as truncated; the rows below
                    // are whatever the result holds.
                    if (diff.truncated) {
                        Text(
                            text = stringResource(R.string.compare_truncated),
                            modifier = Modifier.padding(horizontal = Dimens.screenPadding),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Filtering happens on each recomposition and keeps every kind except SAME.
                    // Turning the switch off shows diff.lines again unchanged.
                    val lines = if (onlyChanges) {
                        diff.lines.filter { it.kind != DiffCalculator.DiffKind.SAME }
                    } else {
                        diff.lines
                    }
                    // LazyColumn ile yalnızca ekrandaki satırlar üretilir.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = paddingValues.calculateBottomPadding() + Dimens.listBottomPadding)
                    ) {
                        // Rows are emitted without keys, so list positions, not line identities,
                        // drive item reuse when the filter changes.
                        items(lines) { line -> DiffRow(line) }
                    }
                }
            }
        }
    }
}

/** Bir diff satırının tek yanı: satır numarası ve metin. Numara 0 ise o yanda satır yoktur. */
@Composable
private fun DiffCell(index: Int, text: String?, color: Color, modifier: Modifier) {
    // fillMaxHeight lets this cell stretch to the row height that DiffRow fixes through
    // IntrinsicSize.Min, so both background colors cover the same height.
    Row(
        modifier
            .fillMaxHeight()
            .background(color)
            .padding(horizontal = Dimens.smallPadding, vertical = 1.dp)
    ) {
        // The number column has a fixed width of 30dp and is right-aligned, so the text columns
        // line up on every row. A value of 0 prints nothing.
        Text(
            text = if (index > 0) index.toString() else "",
            modifier = Modifier.width(30.dp).padding(end = Dimens.smallPadding),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelSmall
        )
        // A null text, meaning this side has no line, is drawn as an empty string; the cell keeps
        // its background color.
        Text(
            text = text ?: "",
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Bir diff satırını iki hücre olarak çizer; değişen yan renklendirilir. */
@Composable
private fun DiffRow(line: DiffCalculator.DiffLine) {
    val removedColor = MaterialTheme.colorScheme.errorContainer
    val addedColor = MaterialTheme.colorScheme.tertiaryContainer
    // CHANGED marks both halves, REMOVED only the left and ADDED only the right. SAME and any
    // other kind stay transparent.
    val leftColor = when (line.kind) {
        DiffCalculator.DiffKind.CHANGED, DiffCalculator.DiffKind.REMOVED -> removedColor
        else -> Color.Transparent
    }
    val rightColor = when (line.kind) {
        DiffCalculator.DiffKind.CHANGED, DiffCalculator.DiffKind.ADDED -> addedColor
        else -> Color.Transparent
    }
    // IntrinsicSize.Min sizes the row to its tallest child. When one side wraps to three lines,
    // the other cell and the divider grow to the same height.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        DiffCell(
            index = line.oldIndex,
            text = line.oldText,
            color = leftColor,
            modifier = Modifier.weight(1f)
        )
        // The 1dp divider fills the row's intrinsic height, so it runs unbroken from row to row
        // even when the text wraps.
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
        DiffCell(
            index = line.newIndex,
            text = line.newText,
            color = rightColor,
            modifier = Modifier.weight(1f)
        )
    }
}
