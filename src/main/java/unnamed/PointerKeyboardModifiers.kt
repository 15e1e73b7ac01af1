/*
 * Holds keyboard modifier state as one packed int in an inline value class, avoiding an object
 * where it is not boxed.
 */
package unnamed

/**
 * Keyboard modifier state of a pointer event, held as a packed int.
 */
@kotlin.jvm.JvmInline
value class PointerKeyboardModifiers(private val packedValue: Int) {

    override fun toString(): String {
        return "PointerKeyboardModifiers(packedValue=$packedValue)"
    }
}
