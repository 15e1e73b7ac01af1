package unnamed

import java.lang.reflect.InvocationTargetException

/**
 * Named factory for a [Component].
 */
internal interface ComponentFactory {
    val name: String

    /** Creates the component; all known factories are passed in. */
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun createComponent(allFactories: List<ComponentFactory>): Component

    val priority: Int
}
