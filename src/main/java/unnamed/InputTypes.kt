/*
 * Exposes the named InputType instances as companion properties. Each getter forwards to the
 * matching member of InputTypes, so the companion stores no state of its own.
 */
package unnamed

/**
 * Int-backed value type whose named instances are provided by [InputTypes].
 */
@kotlin.jvm.JvmInline
value class InputType(internal val value: Int) {
    /**
     * Getters rather than stored vals mean InputTypes is read on every access, not copied once
     * when the companion initializes, so callers always see InputTypes' current values.
     */
    companion object {
        val inputType1: InputType
            get() = InputTypes.inputType1

        val inputType2: InputType
            get() = InputTypes.inputType2

        val inputType3: InputType
            get() = InputTypes.inputType3

        val inputType4: InputType
            get() = InputTypes.inputType4

        val inputType5: InputType
            get() = InputTypes.inputType5

        val inputType6: InputType
            get() = InputTypes.inputType6

        val inputType7: InputType
            get() = InputTypes.inputType7

        val inputType8: InputType
            get() = InputTypes.inputType8

        val inputType9: InputType
            get() = InputTypes.inputType9

        val inputType10: InputType
            get() = InputTypes.inputType10

        val inputType11: InputType
            get() = InputTypes.inputType11

        val inputType12: InputType
            get() = InputTypes.inputType12

        val inputType13: InputType
            get() = InputTypes.inputType13
    }
}
