/*
 * Declares a count and a style, plus an overridable default value.
 */
package unnamed

interface StyleSource {
    fun getCount(): Int
    fun getDefaultValue(): Int {
        return vr7.a.b()
    }

    fun getStyle(): ht7

    @vd5
    interface Marker

    companion object
}
