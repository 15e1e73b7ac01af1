/*
 * Registers a Compose screen for a route in a navigation graph being built. The function takes the
 * ComposeNavigator from the builder's navigator provider and wraps the route and content in a
 * ComposableDestination. It then copies the arguments, deep links and transition lambdas onto that
 * destination before adding it to the graph. The pop transitions default to the enter and exit
 * transitions, so a caller who sets only those gets the same animation when navigating back.
 */
package unnamed

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.ComposeNavigator

/**
 * Adds a [ComposableDestination] for [route] to this graph, with the given arguments, deep links,
 * transitions and [content].
 */
fun NavGraphBuilder.addComposableDestination(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    enterTransition: (
        AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition?
    )? = null,
    exitTransition: (
        AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition?
    )? = null,
    popEnterTransition: (
        AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition?
    )? = enterTransition,
    popExitTransition: (
        AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition?
    )? = exitTransition,
    sizeTransform: (
        AnimatedContentTransitionScope<NavBackStackEntry>.() -> SizeTransform?
    )? = null,
    content: @Composable ScopeHolder.(NavBackStackEntry) -> Unit
) {
    val provider = provider
    val composeNavigator = provider.getNavigator(ComposeNavigator::class.java)
    val destination = ComposableDestination(composeNavigator, route, content)
        .apply {
            // Each NamedNavArgument destructures into its name and its NavArgument.
            arguments.forEach { (name, argument) ->
                addArgument(name, argument)
            }
            deepLinks.forEach { deepLink ->
                addDeepLink(deepLink)
            }
            this.enterTransition = enterTransition
            this.exitTransition = exitTransition
            this.popEnterTransition = popEnterTransition
            this.popExitTransition = popExitTransition
            this.sizeTransform = sizeTransform
        }
    // The destination is added only after it is fully configured, so the graph gets it with all
    // its arguments, deep links and transitions in place.
    addDestination(destination)
}
