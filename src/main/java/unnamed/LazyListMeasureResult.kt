/*
 * Wraps a krb measure result with lazy-list layout data and exposes that data through the nra
 * getters. withScrollDelta tries to apply a small scroll without remeasuring. It shifts every
 * visible item by delta and returns a copy with the new offset. It returns null whenever the
 * scroll leaves the first line's range or would bring items in at an edge, which means a full
 * remeasure is needed.
 */
package unnamed

class LazyListMeasureResult(
    val firstVisibleLine: xra?,
    val firstVisibleLineScrollOffset: Int,
    val canScrollForward: Boolean,
    val consumedScroll: Float,
    val measureResult: krb,
    val scrollBackAmount: Float,
    val remeasureNeeded: Boolean,
    val coroutineScope: um4,
    val density: id5,
    val slotsPerLine: Int,
    val prefetchInfoRetriever: (line: Int) -> List<Pair<Int, ue4>>,
    val lineIndexProvider: (Int) -> Int,
    val visibleItemsInfo: kotlin.collections.List<vra>,
    val viewportStartOffset: Int,
    val viewportEndOffset: Int,
    val totalItemsCount: Int,
    val reverseLayout: Boolean,
    val orientation: vad,
    val afterContentPadding: Int,
    val mainAxisItemSpacing: Int
) : nra, krb by measureResult {
    override fun a(): vad = orientation
    /**
     * Packs width into the high 32 bits and height into the low 32 bits before calling uz9.c; for
     * example, 100x50 gives (100 shl 32) or 50.
     */
    override fun b(): Long = uz9.c((width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFF))
    override fun c(): Int = afterContentPadding
    override fun d(): Int = viewportEndOffset
    override fun e(): Int = totalItemsCount
    override fun f(): Int = -g()
    override fun g(): Int = viewportStartOffset
    override fun h(): Int = mainAxisItemSpacing
    override fun i(): kotlin.collections.List<vra> = visibleItemsInfo
    /**
     * True when firstVisibleLine's a() is non-zero or there is any offset within that line.
     */
    val isScrolled: Boolean get() = (firstVisibleLine?.a() ?: 0) != 0 || firstVisibleLineScrollOffset != 0

    fun withScrollDelta(delta: Int, updateAnimations: Boolean): LazyListMeasureResult? {
        if (remeasureNeeded || i().isEmpty() || firstVisibleLine == null) return null
        val scrollOffset = firstVisibleLineScrollOffset
        val maxOffset = firstVisibleLine.d()
        val newScrollOffset = scrollOffset - delta
        // The new offset must stay within [0, firstVisibleLine.d()). For example, with offset 10
        // and d() of 40, a delta of 15 gives -5 and bails out, while a delta of -20 gives 30 and
        // continues.
        if (newScrollOffset < 0 || newScrollOffset >= maxOffset) return null

        val first = i().first()
        val last = i().last()

        if (first.s() || last.s()) return null
        // For the first and last items, each branch measures their distance past a viewport edge
        // using hsa.b and j(). If the smaller distance does not exceed the scroll amount, the fast
        // path is refused.
        if (delta < 0) {
            val scrollPlaceSpace = hsa.b(first, a()) + first.j() - g()
            val remeasurePlaceSpace = hsa.b(last, a()) + last.j() - d()
            if (minOf(scrollPlaceSpace, remeasurePlaceSpace) <= -delta) return null
        } else {
            val scrollPlaceSpace = g() - hsa.b(first, a())
            val remeasurePlaceSpace = d() - hsa.b(last, a())
            if (minOf(scrollPlaceSpace, remeasurePlaceSpace) <= delta) return null
        }
        // Visible items are shifted in place before the copy is built, so the returned result
        // shares this list and its items.
        i().forEach { it.o(delta, updateAnimations) }

        // The copy keeps every field except the offset, consumedScroll (set to delta) and
        // canScrollForward, which any positive delta forces to true.
        return LazyListMeasureResult(
            firstVisibleLine = firstVisibleLine,
            firstVisibleLineScrollOffset = firstVisibleLineScrollOffset - delta,
            canScrollForward = canScrollForward || delta > 0,
            consumedScroll = delta.toFloat(),
            measureResult = measureResult,
            scrollBackAmount = scrollBackAmount,
            remeasureNeeded = remeasureNeeded,
            coroutineScope = coroutineScope, density = density, slotsPerLine = slotsPerLine,
            prefetchInfoRetriever = prefetchInfoRetriever, lineIndexProvider = lineIndexProvider,
            visibleItemsInfo = i(),
            viewportStartOffset = g(), viewportEndOffset = d(),
            totalItemsCount = e(), reverseLayout = reverseLayout, orientation = a(),
            afterContentPadding = c(),
            mainAxisItemSpacing = h()
        )
    }
}
