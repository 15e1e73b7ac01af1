/*
 * Draws a TableModel as a spreadsheet grid: a column-letter header row, a row-number column, and
 * body cells that all shift together when scrolled sideways. SheetGrid works out column widths
 * from text length, turns them into pixel offsets and keeps one horizontal scroll offset in state.
 * That offset chooses which columns are composed, and CellsRow reads it when placing cells, so
 * every row moves by the same amount. Rows come from a single row lambda, which both the optional
 * pinned first row and the LazyColumn items use. Clicks report (row, col) through onCellClick, and
 * cursor drives the highlighting of the cell, its row number and its column header.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/**
 * Shared height of the corner box, every header cell and every body row, so the header and body
 * line up.
 */
internal val CellSize = 34.dp

/**
 * Сетка таблицы.
 *
 * 1) **Lazy виртуализация** — строки в `LazyColumn` (композитятся только видимые),
 *    колонки — окно `visibleCols` с точным смещением по горизонтальному скроллу.
 * 2) **Фиксированные шапки** — строка имён столбцов + колонка номеров строк всегда видны;
 *    первую строку можно закрепить над списком ([freezeFirstRow]).
 * 3) **Общий горизонтальный скролл** — шапка и строки смещаются синхронно **по X**.
 */
@Composable
fun SheetGrid(
    table: TableModel,
    revision: Int,
    cursor: Pair<Int, Int>?,
    onCellClick: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    extraRows: Int = 0,
    extraCols: Int = 0,
    firstRowIsHeader: Boolean = false,
    freezeFirstRow: Boolean = false,
) {
    val density = LocalDensity.current // → px для точного смещения

    val totalCols = table.colCount + extraCols
    val totalRows = table.rowCount + extraRows

    // Ширина каждого столбца — по самому длинному значению в первых 200 строках (пересчёт раз в 25 ревизий).
    val colWidths = remember(table, totalCols, revision / 25) {
        // Example: the longest text among the first 200 rows has 10 chars, giving 20 + 70 = 90dp.
        // The fold starts at 1, so an empty column gives 27, raised to 56dp. Text of 38 or more
        // chars goes past 280 and is capped. The revision / 25 key moves from 0 to 1 at revision
        // 25.
        List(totalCols) { col ->
            val maxLen = (0 until table.rowCount.coerceAtMost(200)).fold(1) { acc, row ->
                maxOf(acc, table.getCell(row, col)?.text?.length ?: 0)
            }
            (20 + maxLen * 7).coerceIn(56, 280).dp
        }
    }
    // Prefix sums in px, one entry longer than colWidths: out[i] is the left edge of column i, and
    // out.last() is the total content width. Example: widths 56dp and 90dp at density 2 give 0,
    // 112, 292.
    val colOffsets = remember(colWidths, density) {
        val out = IntArray(colWidths.size + 1)
        for (i in colWidths.indices) out[i + 1] = out[i] + with(density) { colWidths[i].roundToPx() }
        out
    }
    // Grows with the digit count of totalRows. Example: 1234 rows gives 20 + 4 * 8 = 52dp, while 5
    // rows gives 28 and is raised to 40dp.
    val rowHeaderWidth = remember(totalRows) { (20 + "$totalRows".length * 8).coerceAtLeast(40).dp }
    val rowHeaderPx = with(density) { rowHeaderWidth.roundToPx() }

    // Filled by onSizeChanged on the outer Column. It stays 0 until the first measure.
    var vpW by remember { mutableIntStateOf(0) }
    // Keyed on table, so a new table instance starts scrolled to the left.
    var hScroll by remember(table) { mutableFloatStateOf(0f) }
    // Content width minus the space left of the row header. Example: 2000px of columns, vpW 1080
    // and a 100px header give 2000 - 980 = 1020.
    val maxScroll = (colOffsets.last() - (vpW - rowHeaderPx)).coerceAtLeast(0).toFloat()
    // Clamps again when maxScroll shrinks, for example when the viewport widens or columns narrow.
    if (hScroll > maxScroll) hScroll = maxScroll
    // A positive drag delta lowers the offset. The return value is the part actually consumed,
    // which is less than d once the clamp at 0 or maxScroll is hit.
    val hScrollState = rememberScrollableState { d ->
        val old = hScroll; hScroll = (hScroll - d).coerceIn(0f, maxScroll); old - hScroll
    }
    // Окно видимых столбцов: первый, чей правый край правее начала скролла, до последнего, чей левый край левее конца вьюпорта.
    val visibleCols by remember(colOffsets, vpW) {
        // Reads hScroll, so it updates on every scroll even though the remember keys are only
        // colOffsets and vpW. Example: offsets 0,100,200,300, hScroll 150 and a 120px view give
        // end 270. first stops at 1 because 200 > 150, and last stops at 2 because 300 ≥ 270, so
        // the window is 1..2.
        derivedStateOf {
            val start = hScroll
            val end = hScroll + (vpW - rowHeaderPx).coerceAtLeast(0)
            var first = 0
            while (first < totalCols - 1 && colOffsets[first + 1] <= start) first++
            var last = first
            while (last < totalCols - 1 && colOffsets[last + 1] < end) last++
            first..last
        }
    }
    val listState = rememberLazyListState()

    // The scrollable modifier sits on the whole Column, so horizontal drags over the header or any
    // row move the same offset. Vertical scrolling is left to the LazyColumn.
    Column(modifier = modifier.fillMaxSize().onSizeChanged { vpW = it.width }.scrollable(hScrollState, Orientation.Horizontal)) {
        Row(modifier = Modifier.fillMaxWidth().height(CellSize), verticalAlignment = Alignment.Top) {
            Box( // угол
                modifier = Modifier.width(rowHeaderWidth).height(CellSize)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant),
            )
            // Uses the same window, offsets and scroll reader as the body rows, so header cells
            // stay over their columns.
            CellsRow(visibleCols, colOffsets, { hScroll }) { col ->
                HeaderCell(colWidths, cursor, MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.outlineVariant, col)
            }
        }

        // A single lambda serves both the pinned row and the lazy rows. A row index with no cell
        // behind it shows empty text.
        val rowContent: @Composable (Int) -> Unit = { row ->
            val isHeaderRow = freezeFirstRow && row == 0
            Row(modifier = Modifier.fillMaxWidth().height(CellSize), verticalAlignment = Alignment.Top) {
                Box( // строка-номер
                    modifier = Modifier.width(rowHeaderWidth).height(CellSize)
                        .background(
                            if (cursor != null && cursor.first == row) MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surfaceContainerHigh
                        )
                        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant),
                    contentAlignment = Alignment.Center,
                ) { Text("${row + 1}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                CellsRow(visibleCols, colOffsets, { hScroll }) { col ->
                    val cell = table.getCell(row, col)
                    val selected = cursor != null && cursor.first == row && cursor.second == col
                    // Keyed on revision as well as cell, so the flag is recomputed after a
                    // revision change even if getCell returns the same object.
                    val isNumber = remember(cell, revision) { cell?.numeric == true }
                    Box(
                        modifier = Modifier.width(colWidths[col]).height(CellSize)
                            .background(if (isHeaderRow) MaterialTheme.colorScheme.surfaceContainerLow else MaterialTheme.colorScheme.surface)
                            .border(if (selected) 2.dp else 0.5.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
                            .clickable { onCellClick(row, col) }
                            .padding(horizontal = 6.dp),
                        contentAlignment = if (isNumber && !isHeaderRow) Alignment.CenterEnd else Alignment.CenterStart,
                    ) {
                        // A value starting with "=" is tinted primary. Row 0 is bold when either
                        // header flag is set, but only freezeFirstRow also changes its background
                        // and keeps numbers left-aligned.
                        Text(
                            text = cell?.text ?: "", color = if (cell?.value?.startsWith("=") == true) MaterialTheme.colorScheme.primary else Color.Unspecified,
                            fontWeight = if ((firstRowIsHeader || freezeFirstRow) && row == 0) FontWeight.Bold else null,
                            textAlign = if (isNumber && !isHeaderRow) TextAlign.End else TextAlign.Start,
                            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // Закреплённая первая строка рисуется над списком и в него не входит.
        if (freezeFirstRow && totalRows > 0) rowContent(0)
        // Number of rows drawn outside the list. It is used to shift both the item count and the
        // row index.
        val pinnedRows = if (freezeFirstRow && totalRows > 0) 1 else 0

        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // The key is the real row index. Example: with a frozen row and 10 rows, there are 9
            // items, and item 0 shows row 1 with key 1.
            items((totalRows - pinnedRows).coerceAtLeast(0), key = { it + pinnedRows }) { index ->
                rowContent(index + pinnedRows)
            }
        }
    }
}

/** Позиционирует видимые ячейки строки по [colOffsets] с учётом горизонтального скролла. */
@Composable
private fun CellsRow(visibleCols: IntRange, colOffsets: IntArray, hScroll: () -> Float, content: @Composable (col: Int) -> Unit) {
    // The scroll value is read only inside the placement block, so scroll changes re-place the
    // children. The window decides which children exist.
    val policy = remember(visibleCols, hScroll, colOffsets) {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints()) }
            val h = placeables.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, h) {
                val px = hScroll().toInt()
                // Child i belongs to column visibleCols.first + i, because the Layout content
                // emits columns in range order. Example: left edge 100 with scroll 150 places the
                // cell at -50, and clipToBounds cuts off the hidden part.
                placeables.forEachIndexed { i, p -> p.placeRelative(colOffsets[visibleCols.first + i] - px, 0) }
            }
        }
    }
    // The row takes the full width left after the row-number box.
    Layout(content = { for (col in visibleCols) content(col) }, modifier = Modifier.fillMaxWidth().clipToBounds(), measurePolicy = policy)
}

/**
 * Highlights the header of the cursor's column. Its label comes from ColumnNames.toLetters(col).
 */
@Composable
private fun HeaderCell(colWidths: List<Dp>, cursor: Pair<Int, Int>?, bg: Color, border: Color, col: Int) {
    Box(
        modifier = Modifier.width(colWidths[col]).height(CellSize)
            .background(if (cursor != null && cursor.second == col) MaterialTheme.colorScheme.secondaryContainer else bg)
            .border(0.5.dp, border), contentAlignment = Alignment.Center,
    ) { Text(ColumnNames.toLetters(col), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
}
