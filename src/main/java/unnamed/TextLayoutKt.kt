/*
 * Forwards text or paragraph layout requests to jw.b and jw.a, reordering their arguments, and
 * adds a round-up helper.
 */
package unnamed

import kotlin.math.ceil

fun createTextLayout(
  text: String,
  style: bnj,
  constraints: Long,
  density: id5,
  fontFamilyResolver: jr7.b,
  spanStyles: List<a20.d<cdi>> = emptyList(),
  placeholders: List<a20.d<sae>> = emptyList(),
  maxLines: Int = Int.MAX_VALUE,
  overflow: Int = rlj.a.a()
): cld {
  return jw.b(text, style, spanStyles, placeholders, maxLines, overflow, constraints, density, fontFamilyResolver)
}

fun createParagraphLayout(
  paragraphIntrinsics: hld,
  constraints: Long,
  maxLines: Int,
  overflow: Int
): cld {
  return jw.a(paragraphIntrinsics, maxLines, overflow, constraints)
}

/**
 * Rounds toward positive infinity: 2.1f gives 3, -2.5f gives -2, and NaN gives 0.
 */
fun Float.ceilToInt(): Int = ceil(this).toInt()
