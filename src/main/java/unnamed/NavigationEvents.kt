package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide navigation signals: screens hide the nav bar through [navBarHidden]; each tap on the
 * Search tab while search is open bumps [searchReselect] by one.
 */
class NavigationEvents {
    val navBarHidden = MutableStateFlow(false)
    val searchReselect = MutableStateFlow(0)
}
