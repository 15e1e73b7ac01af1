/*
 * Builds one source whose four streams each combine the matching stream of every given ruler,
 * through the innermostPrimary and innermostSecondary factories. The combined streams are created
 * once, at construction.
 */
package unnamed

/**
 * Combines [rulers] into the innermost of their primary and secondary values.
 */
internal class InnermostRulers(
    private val rulers: Array<out DualStateSource>
) : DualStateSource {

    override val primaryEvents: EventStream

    override val secondaryEvents: EventStream

    override val primaryState: StateStream

    override val secondaryState: StateStream

    init {
        primaryState = StateStream.innermostPrimary(Array(rulers.size) { rulers[it].primaryState })
        primaryEvents = EventStream.innermostPrimary(Array(rulers.size) { rulers[it].primaryEvents })
        secondaryState = StateStream.innermostSecondary(Array(rulers.size) { rulers[it].secondaryState })
        secondaryEvents = EventStream.innermostSecondary(Array(rulers.size) { rulers[it].secondaryEvents })
    }

    /**
     * Prints, for example, innermostOf(a, b) for two rulers, using each ruler's own toString.
     */
    override fun toString(): String =
        rulers.joinToString(prefix = "innermostOf(", postfix = ")")
}
