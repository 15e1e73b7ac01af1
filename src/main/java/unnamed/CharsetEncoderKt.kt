/*
 * Encodes part of a CharSequence into zcd output with this encoder. The result sums, over each jj2
 * call, how much output.g() minus output.k() dropped. encodeRange repeats jj2.e, then flushEncoder
 * repeats jj2.d until it returns true; both get output from bjk.d, passing the previous one, and
 * call b() in a finally block.
 */
package unnamed

import java.nio.charset.CharsetEncoder

fun CharsetEncoder.flushEncoder(dst: zcd): Int {
  var result = 0
  var repeat = 1
  var output = bjk.d(dst, 1, null)
  try {
    while (repeat > 0) {
      val start = output.g() - output.k()
      if (jj2.d(this, output)) {
        repeat = 0
      } else {
        repeat += 1
      }
      result += start - (output.g() - output.k())
      if (repeat > 0) {
        output = bjk.d(dst, 1, output)
      }
    }
  } finally {
    dst.b()
  }
  return result
}

fun CharsetEncoder.encodeRange(
  destination: zcd,
  input: CharSequence,
  fromIndex: Int,
  toIndex: Int
): Int {
  // An empty or reversed range returns 0 without touching the destination or flushing.
  if (fromIndex >= toIndex) {
    return 0
  }
  var result = 0
  var output = bjk.d(destination, 1, null)
  var start = fromIndex
  try {
    while (true) {
      val outputPositionBeforeCall = output.g() - output.k()
      val inputStartIndex = start

      val carry = jj2.e(this, input, inputStartIndex, toIndex, output)
      check(carry >= 0)
      val inputEndIndex = inputStartIndex + carry

      val outputSizeAfterCall = output.g() - output.k()
      result += outputPositionBeforeCall - outputSizeAfterCall
      start = inputEndIndex

      // Request more room when nothing of the input could be encoded.
      val byteCount = when {
        start >= toIndex -> 0
        carry == 0 -> 8
        else -> 1
      }

      if (byteCount <= 0) {
        break
      }
      output = bjk.d(destination, byteCount, output)
    }
  } finally {
    destination.b()
  }
  result += flushEncoder(destination)
  return result
}
