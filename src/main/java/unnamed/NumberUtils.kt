/*
 * Sign and rounding helpers: a NaN input goes to Check.fail and then rounds to 0. Double-to-Int
 * clamps to the Int range, so 3e9 gives Int.MAX_VALUE, and Float-to-Long rounds through Double.
 */
package unnamed

public fun Int.signum(): Int = Integer.signum(this)

public fun Long.signum(): Int = java.lang.Long.signum(this)

public fun Float.roundToInt(): Int {
  if (isNaN()) {
    Check.fail("Cannot round NaN value.")
    return 0
  }

  return Math.round(this)
}

public fun Double.roundToInt(): Int {
  if (isNaN()) {
    Check.fail("Cannot round NaN value.")
    return 0
  }

  return when {
    this > Int.MAX_VALUE -> Int.MAX_VALUE
    this < Int.MIN_VALUE -> Int.MIN_VALUE
    else -> Math.round(this).toInt()
  }
}

public fun Float.roundToLong(): Long = toDouble().roundToLong()

public fun Double.roundToLong(): Long {
  if (isNaN()) {
    Check.fail("Cannot round NaN value.")
    return 0L
  }

  return Math.round(this)
}
