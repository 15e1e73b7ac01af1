package unnamed

import androidx.navigation.NavAction
import androidx.navigation.NavArgument
import androidx.navigation.NavDeepLink
import androidx.navigation.NavDestination
import androidx.navigation.Navigator

open class NavDestinationBuilder<D : NavDestination>(
    val navigator: Navigator<out D>,
    val destinationId: Int,
    val route: String?
) {
    var arguments: MutableMap<String, NavArgument> = mutableMapOf()
    var deepLinks: MutableList<NavDeepLink> = mutableListOf()
    var actions: MutableMap<Int, NavAction> = mutableMapOf()
    var label: CharSequence? = null

    /**
     * @param navigator The navigator used to create the destination from which this builder will
     * derive.
     * @param route destination route
     */
    public constructor(navigator: Navigator<out D>, route: String?) : this(
        navigator,
        -1,
        route
    )

    /**
     * Add an argument to the destination.
     */
    public fun addArgument(name: String, argument: NavArgument) {
        arguments[name] = argument
    }

    /**
     * Add a [NavDeepLink][NavDeepLink] to this destination.
     */
    public fun addDeepLink(navDeepLink: NavDeepLink) {
        deepLinks.add(navDeepLink)
    }

    /**
     * Creates the destination through the [navigator][Navigator].
     */
    open fun instantiate(): D = navigator.createDestination()

    /**
     * Build the destination and apply the label, arguments, deep links, actions, route and id
     * collected by this builder.
     *
     * @return constructed destination
     */
    public open fun build(): D = instantiate().also { destination ->
        destination.label = label
        arguments.forEach { (name, argument) ->
            destination.addArgument(name, argument)
        }
        deepLinks.forEach { deepLink ->
            destination.addDeepLink(deepLink)
        }
        actions.forEach { (id, action) ->
            destination.putAction(id, action)
        }
        route?.let { destination.route = it }
        if (destinationId != -1) {
            destination.id = destinationId
        }
    }
}
