/*
 * Builds, slices and merges the style ranges of HighlightedCode values. substringWithStyles cuts
 * the text and keeps the non-paragraph annotations by way of filterRangesByPredicate. That
 * function, like sliceRanges, uses intersects to choose ranges and shifts them so the cut start
 * becomes offset zero. resolveParagraphStyles flattens possibly nested paragraph ranges into a
 * gap-free list over the whole text and fills the gaps with the default style. The one-line
 * top-level functions only forward to the longer ones.
 */
package unnamed

import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.core.util.Preconditions

/**
 * A single shared empty-text instance, also returned by getEmpty.
 */
val EMPTY: HighlightedCode = HighlightedCode("")

fun isNotParagraphStyle(annotation: HighlightedCode.Annotation2): Boolean = annotation !is ParagraphStyle

fun mergeStyles(spanStyles: List<HighlightedCode.Range<SpanStyle>>, paragraphStyles: List<HighlightedCode.Range<ParagraphStyle>>): List<HighlightedCode.Range<out HighlightedCode.Annotation2>>? = mergeSpanAndParagraphStyles(spanStyles, paragraphStyles)

fun <T> getRangesBetween(ranges: List<HighlightedCode.Range<out T>>?, start: Int, end: Int): List<HighlightedCode.Range<T>>? = sliceRanges(ranges, start, end)

fun subAnnotatedString(source: HighlightedCode, start: Int, end: Int): HighlightedCode = substringWithStyles(source, start, end)

/**
 * Returns null when both lists are empty. When only one list is empty it returns the other list
 * object itself, so callers should not mutate the result. Otherwise it returns a new list holding
 * all span ranges followed by all paragraph ranges.
 */
fun mergeSpanAndParagraphStyles(spanStyles: List<HighlightedCode.Range<SpanStyle>>, paragraphStyles: List<HighlightedCode.Range<ParagraphStyle>>): List<HighlightedCode.Range<out HighlightedCode.Annotation2>>? {
    if (spanStyles.isEmpty() && paragraphStyles.isEmpty()) {
        return null
    }
    if (paragraphStyles.isEmpty()) {
        return spanStyles
    }
    if (spanStyles.isEmpty()) {
        return paragraphStyles
    }
    val arrayList = ArrayList<HighlightedCode.Range<out HighlightedCode.Annotation2>>(spanStyles.size + paragraphStyles.size)
    for (i in spanStyles.indices) {
        arrayList.add(spanStyles[i])
    }
    for (i in paragraphStyles.indices) {
        arrayList.add(paragraphStyles[i])
    }
    return arrayList
}

fun getEmpty(): HighlightedCode {
    return EMPTY
}

/**
 * Keeps the ranges that intersect the window, clamps each one to it and rebases it on start,
 * keeping item and tag. For example, window 4..10 with range 2..6 gives 0..2. A null input, or no
 * surviving ranges, gives null.
 */
fun <T> sliceRanges(ranges: List<HighlightedCode.Range<out T>>?, start: Int, end: Int): List<HighlightedCode.Range<T>>? {
    if (start > end) {
        Preconditions.fail("start ($start) should be less than or equal to end ($end)")
    }
    return if (ranges == null) {
        null
    } else {
        val arrayList = ArrayList<HighlightedCode.Range<T>>(ranges.size)
        for (i in ranges.indices) {
            val range = ranges[i]
            if (intersects(start, end, range.start, range.end)) {
                arrayList.add(HighlightedCode.Range(range.item, Math.max(start, range.start) - start, Math.min(end, range.end) - start, range.tag))
            }
        }
        if (arrayList.isEmpty()) {
            null
        } else {
            arrayList
        }
    }
}

fun filterRangesByPredicate(source: HighlightedCode, start: Int, end: Int, predicate: ((HighlightedCode.Annotation2) -> Boolean)? = null): List<HighlightedCode.Range<out HighlightedCode.Annotation2>>? {
    // A zero-width window yields null, even for empty annotations at that offset.
    if (start == end) {
        return null
    }
    val annotations = source.annotations ?: return null
    // When the window covers the whole text, ranges are not shifted. Without a predicate the
    // stored list itself is returned.
    if (start == 0 && end >= source.text.length) {
        if (predicate == null) {
            return annotations
        }
        val arrayList = ArrayList<HighlightedCode.Range<out HighlightedCode.Annotation2>>(annotations.size)
        for (o in annotations) {
            if (predicate.invoke(o.item)) {
                arrayList.add(o)
            }
        }
        return arrayList
    }
    // For a partial window, matching ranges that intersect it are clamped and rebased. Range 2..6
    // in window 4..10 becomes 0..2. If nothing matches, the result is an empty list, not null.
    val arrayList2 = ArrayList<HighlightedCode.Range<out HighlightedCode.Annotation2>>(annotations.size)
    for (range in annotations) {
        if ((predicate == null || predicate.invoke(range.item)) && intersects(start, end, range.start, range.end)) {
            arrayList2.add(HighlightedCode.Range(range.item, range.start.coerceIn(start, end) - start, range.end.coerceIn(start, end) - start, range.tag))
        }
    }
    return arrayList2
}

/**
 * Tests half-open overlap, and also counts an empty range that starts where the other starts. So
 * 0..5 and 5..8 do not intersect, 3..3 and 3..7 do, and 5..5 against 0..5 does not, because their
 * starts differ.
 */
fun intersects(lStart: Int, lEnd: Int, rStart: Int, rEnd: Int): Boolean {
    if (lStart < rEnd && rStart < lEnd) {
        return true
    }
    if ((lStart == lEnd || rStart == rEnd) && lStart == rStart) {
        return true
    }
    return false
}

fun resolveParagraphStyles(source: HighlightedCode, defaultParagraphStyle: ParagraphStyle): List<HighlightedCode.Range<ParagraphStyle>>? {
    val list1 = source.paragraphStyles
        ?.sortedWith(Comparator<HighlightedCode.Range<ParagraphStyle>> { a, b -> compareValues(a.start, b.start) })
        ?: emptyList()
    val arrayList2 = ArrayList<HighlightedCode.Range<ParagraphStyle>>()
    val stack = DraftState<HighlightedCode.Range<ParagraphStyle>>()
    var currentPosition = 0
    for (range1 in list1) {
        // Each input item is passed through defaultParagraphStyle.l before use, and every later
        // step sees that result.
        val range = range1.copy(item = defaultParagraphStyle.l(range1.item))
        val start = range.start
        val end = range.end
        // Before opening a range at start, flushes the stacked ranges up to start. If the top
        // range is still open at start, it is emitted up to start. Otherwise it is emitted up to
        // its own end, and every stacked range ending at that same point is popped.
        while (currentPosition < start && !stack.isEmpty()) {
            val peek = stack.last()
            if (start < peek.end) {
                arrayList2.add(HighlightedCode.Range(peek.item, currentPosition, start))
                currentPosition = start
            } else {
                arrayList2.add(HighlightedCode.Range(peek.item, currentPosition, peek.end))
                currentPosition = peek.end
                while (!stack.isEmpty() && currentPosition == stack.last().end) {
                    stack.removeLast()
                }
            }
        }
        // Text not covered by any open range gets the default style.
        if (currentPosition < start) {
            arrayList2.add(HighlightedCode.Range(defaultParagraphStyle, currentPosition, start))
            currentPosition = start
        }
        val peek2 = stack.peek()
        if (peek2 != null) {
            // A range with the same span as the top of the stack replaces it, with its item set to
            // peek2.item.l of the new item, so no duplicate piece is emitted.
            if (peek2.start == start && peek2.end == end) {
                stack.removeLast()
                stack.add(HighlightedCode.Range(peek2.item.l(range.item), start, end))
            } else if (peek2.start == peek2.end) {
                arrayList2.add(HighlightedCode.Range(peek2.item, peek2.start, peek2.end))
                stack.removeLast()
                stack.add(HighlightedCode.Range(range.item, start, end))
            } else if (peek2.end < end) {
                // a nested paragraph must not extend past the one enclosing it
                ParagraphChecks.reportInvalidNesting()
                // The caller gets null instead of a partial list.
                return null
            } else {
                // A range nested inside the top is pushed, with its item taken through
                // peek2.item.l.
                stack.add(HighlightedCode.Range(peek2.item.l(range.item), start, end))
            }
        } else {
            stack.add(HighlightedCode.Range(range.item, start, end))
        }
    }
    // The <= comparison lets ranges that end exactly at the text end, including empty ones there,
    // still be emitted and popped.
    while (currentPosition <= source.text.length && !stack.isEmpty()) {
        val peek3 = stack.last()
        arrayList2.add(HighlightedCode.Range(peek3.item, currentPosition, peek3.end))
        currentPosition = peek3.end
        while (!stack.isEmpty() && currentPosition == stack.last().end) {
            stack.removeLast()
        }
    }
    // Any tail after the last range gets the default style.
    if (currentPosition < source.text.length) {
        arrayList2.add(HighlightedCode.Range(defaultParagraphStyle, currentPosition, source.text.length))
    }
    // Empty text with no ranges yields one default range 0..0, so a successful result is never an
    // empty list.
    if (arrayList2.isEmpty()) {
        arrayList2.add(HighlightedCode.Range(defaultParagraphStyle, 0, 0))
    }
    return arrayList2
}

/**
 * Paragraph styles are dropped from the substring and the other annotations are rebased on start.
 * A zero-width cut gives empty text with no annotations.
 */
fun substringWithStyles(source: HighlightedCode, start: Int, end: Int): HighlightedCode {
    val list1 = filterRangesByPredicate(source, start, end, ::isNotParagraphStyle)
    return HighlightedCode(
        if (start != end) source.text.substring(start, end) else "",
        list1 ?: emptyList(),
    )
}
