/*
 * Converts between a20 values and Android Spanned text by storing each span style as an Annotation
 * under one fixed key. toAnnotatedString reads back only annotations with that key, so spans of
 * other kinds are dropped. toSpannable writes styles with exclusive-exclusive bounds. Clip entry
 * conversion in both directions goes through tq2.
 */
package unnamed

import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned

fun CharSequence?.toAnnotatedString(): a20? {
    if (this == null) return null
    // Text that is not Spanned cannot hold annotations, so only its string is kept.
    if (this !is Spanned) return a20(toString())

    val spans = getSpans(0, length, Annotation::class.java)
    val spanStyles = ArrayList<a20.d<cdi>>()
    for (span in spans) {
        if (span.key == SpanStyleKey) {
            val start = getSpanStart(span)
            val end = getSpanEnd(span)
            val style = oy4(span.value).k()
            spanStyles.add(a20.d(style, start, end))
        }
    }

    return a20(toString(), spanStyles)
}

fun a20.toSpannable(): CharSequence {
    // When g() is empty, the text is returned without building a SpannableString.
    if (g().isEmpty()) {
        return j()
    }

    val spannable = SpannableString(j())
    val converter = nk6()
    g().forEach { spanStyle ->
        converter.q()
        converter.f(spanStyle.a())
        spannable.setSpan(
            Annotation(
                SpanStyleKey,
                converter.p()
            ),
            spanStyle.b(),
            spanStyle.c(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return spannable
}

fun pq2.canSave(): Boolean = true
fun pq2.canRestore(): Boolean = true

suspend fun hq2.restoreAnnotated(): a20? =
    tq2.b(this)

fun a20.toClipEntry(): hq2 =
    tq2.c(this)

private const val SpanStyleKey = "androidx.compose.text.SpanStyle"
