/*
 * Height from ascent to descent; ascent is negative, so -20 and 5 give 25.
 */
package unnamed

import android.graphics.Paint

val Paint.FontMetricsInt.height: Int
    get() = descent - ascent
